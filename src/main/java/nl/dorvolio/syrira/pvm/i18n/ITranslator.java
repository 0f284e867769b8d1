package nl.dorvolio.syrira.pvm.i18n;

/**
 * Looks up language texts by key and fills in placeholder values set with setPlaceholderValue. On
 * a missing key, getText returns an error text, while getTextOrDefault returns the given default.
 */
public interface ITranslator {
	
		/**
		 * Returns a string for the given key.
		 * 
		 * @param key
		 */
		public String getText(final String key);

		/**
		 * Set the value for a placeholder that can be used in the language files to replace a part of
		 * the text with a value. For example, set a name or some date that changes from one execution
		 * to the other. Use the keys defined in PlaceholderKeys.
		 * 
		 * @param key
		 * @param value
		 */
		public void setPlaceholderValue(final String key, final String value);
		
		/**
		 * Checks if the text for the given key is available in the currently selected language.
		 * 
		 * @param key
		 */
		public boolean isTranslationAvailable(final String key);
		
		/**
		 * Gets the text for the key. 
		 * 
		 * In contrast to getText(), this does not return an error message when the text is not 
		 * available, but the defaulttext is returned instead. 
		 * 
		 * @param key
		 * @param defaultText
		 */
		public String getTextOrDefault(final String key, final String defaultText);	

}
