package nl.dorvolio.syrira.pvm.service.configvalidator;

public class ConfigValidationException extends Exception {
	private String invalidMethodName;
	
	/**
	 * The method name doubles as the exception message.
	 */
	public ConfigValidationException(String invalidMethodName) {
		super(invalidMethodName);
		this.invalidMethodName = invalidMethodName;
	}

	/**
	 * @param invalidMethodName The name of the method that has an invalid value
	 * @param e cause
	 */
	public ConfigValidationException(String invalidMethodName, Exception e) {
		super(invalidMethodName, e);
		this.invalidMethodName = invalidMethodName;
	}

	public String getInvalidMethodName() {
		return invalidMethodName;
	}

	/**
	 * Changes only the stored name; getMessage() keeps the value given to the constructor.
	 */
	public void setInvalidMethodName(String invalidMethodName) {
		this.invalidMethodName = invalidMethodName;
	}

}
