package nl.dorvolio.syrira.pvm.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Implementation for translation of key to user friendly text (in current default locale).
 */
public class Translator implements ITranslator {

  private static final Logger LOGGER = LoggerFactory.getLogger(Translator.class);

  /**
   * Placeholders can be specified in the text value of a key/value pair in the translation.properties file. The
   * placeholders with their values are to be separated with this String.
   * <br/>Eg translation key is: "my test key", searchString would be: "{value_1}" and replaceString is: "Earthlings".
   * <br/>
   * The complete key to supply to work with placeholders would be: "my test key%sEarthlings", where %s should be
   * replaced with the KEY_AND_PLACEHOLDER_SEPARATOR_DOUBLE_PERCENT String.
   * <br/>Note: to have multiple replacements, append KEY_AND_PLACEHOLDER_SEPARATOR_DOUBLE_PERCENT to the key again
   * each time to separate the replaceString from the next key/value pair.
   */
  public static final String KEY_AND_PLACEHOLDER_SEPARATOR_DOUBLE_PERCENT = "%%";

  private Resource translationsResource;
  private Properties translations;

  /**
   * On the fly search-replace values. Strings to search and their replacements. If a match is found said match
   * is replaced with its replacement. Possible for values found in translation files. Key = String to search,
   * value = String to replace.
   */
  private Map<String, String> placeholders = new HashMap<>();

  /**
   * Set location to resource file that contains translations.
   */
  public void setTranslationsResource(Resource translationsResource) {
    this.translationsResource = translationsResource;
  }

  /**
   * Replaces all previously loaded translations. Until this runs, lookups fail because
   * translations is null.
   */
  public void initializeTranslations() throws IOException {
    LOGGER.info("Loading translations from {}", translationsResource.getDescription());

    translations = new Properties();

    try (InputStream in = translationsResource.getInputStream()) {
      translations.load(in);
    }
  }

  @Override
  public String getText(final String keySpec) {
    // The key is the part of keySpec before the first "%%". Later parts are positional placeholder
    // values.
    final var key = keyFromKeySpec(keySpec);

    if (!isTranslationAvailable(key)) {
      LOGGER.warn("Could not find translation for key [{}].", key);
      return "[" + key + "]";
    }

    var translation = translations.getProperty(key);

    // A placeholder is "{name}" with no "}" inside. For example, with "Hello {value_1}" and
    // keySpec "greet%%World", the result is "Hello World".
    final var placeholderRegExp = "\\{[^}]*+}";
    final Pattern p = Pattern.compile(placeholderRegExp);
    final Matcher matcher = p.matcher(translation);
    final var keySpecPlaceholders = placeholdersFromKeySpec(keySpec);

    // Matching runs over the original text, so inserted values are never scanned again.
    // String.replace changes every occurrence of a placeholder at once. Placeholders without a
    // value stay as they are.
    while (matcher.find()) {
      final MatchResult match = matcher.toMatchResult();
      final var placeholderName = match.group().replace("{", "").replace("}", "");
      var placeholderValue = getPlaceholderValue(placeholderName);
      // A value from keySpec takes precedence over one set through setPlaceholderValue.
      if (!keySpecPlaceholders.isEmpty() && keySpecPlaceholders.containsKey(placeholderName)) {
        placeholderValue = keySpecPlaceholders.get(placeholderName);
      }
      if (placeholderValue != null) {
        translation = translation.replace(match.group(), placeholderValue);
      }
    }

    return translation;
  }

  /**
   * Throws on a null keySpec. "a%%x%%y" gives "a", and a keySpec starting with "%%" gives an empty
   * key.
   */
  public static String keyFromKeySpec(final String keySpec) {
    if (keySpec.contains(KEY_AND_PLACEHOLDER_SEPARATOR_DOUBLE_PERCENT)) {
      return keySpec.split(KEY_AND_PLACEHOLDER_SEPARATOR_DOUBLE_PERCENT)[0];
    } else {
      return keySpec;
    }
  }

  private Map<String, String> placeholdersFromKeySpec(final String keySpec) {
    var result = new HashMap<String, String>();
    if (keySpec.contains(KEY_AND_PLACEHOLDER_SEPARATOR_DOUBLE_PERCENT)) {
      final var values = keySpec.split(KEY_AND_PLACEHOLDER_SEPARATOR_DOUBLE_PERCENT);
      // Numbering starts at 1, so "k%%A%%B" gives value_1=A and value_2=B. split drops trailing
      // empty values, while an empty value in the middle maps to "".
      for (var i = 1; i < values.length; i++) {
        result.put("value_" + i, values[i]);
      }

    }
    return result;
  }

  @Override
  public boolean isTranslationAvailable(String key) {
    final var translation = translations.getProperty(key);
    return (translation != null) && !translation.trim().isEmpty();
  }

  @Override
  public String getTextOrDefault(String key, String defaultText) {
    // Accepts either a full keySpec or a plain key, and only falls back to the default when
    // neither is translated.
    if (!isTranslationAvailable(key) && !isTranslationAvailable(keyFromKeySpec(key))) {
      LOGGER.debug("Key {} not found, returning default text", key);
      return defaultText;
    } else {
      return getText(key);
    }
  }

  @Override
  public void setPlaceholderValue(String placeholderName, String placeholderValue) {
    // Applies to every later getText call unless keySpec supplies a value of the same name.
    placeholders.put(placeholderName, placeholderValue);
  }

  public String getPlaceholderValue(String placeholderName) {
    return placeholders.get(placeholderName);
  }
}
