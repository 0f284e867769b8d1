/*
 * Carries a message and, when given, the ParserResult of the failed parse; getMessage returns the
 * stored field, and setParsingResult can attach a result later.
 */
package nl.dorvolio.syrira.pvm.core;

/**
 * Exception related to the parsing, validation of a input or output file's content
 */
public class ValidationFatalErrorException extends Exception{

	private ParserResult parsingResult;
	private String message;

	public ValidationFatalErrorException(ParserResult parsingResult){
		// super.getMessage() reads the detail message from the implicit no-argument super
		// constructor, which is null, so getMessage returns null here.
		this.message = super.getMessage();
		this.parsingResult = parsingResult;
	}

	public ValidationFatalErrorException(ParserResult parsingResult, String message){
		this.parsingResult = parsingResult;
		this.message = message;
	}
	
	/**
	 * parsingResult stays null until setParsingResult is called.
	 */
	public ValidationFatalErrorException(String message){
		this.message = message;
	}
	
	@Override
	public String getMessage(){
		return this.message;
	}
	
	public ParserResult getParsingResult(){
		return this.parsingResult;
	}

	public void setParsingResult(ParserResult parsingResult){
		this.parsingResult = parsingResult;
	}
}
