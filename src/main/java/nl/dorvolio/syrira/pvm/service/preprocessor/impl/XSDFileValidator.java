/*
 * Checks an XML file against an XML Schema read from a configured path. It returns null on success
 * and a configurable error key on any failure, after logging the failure and, when a display
 * controller is set, showing the exception message.
 */
package nl.dorvolio.syrira.pvm.service.preprocessor.impl;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import nl.dorvolio.syrira.pvm.DisplayController;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.dorvolio.syrira.pvm.service.preprocessor.FileValidator;

import org.apache.log4j.Logger;

public class XSDFileValidator implements FileValidator {
	private static final Logger logger = Logger.getLogger(XSDFileValidator.class);

	/**
	 * Must be set before validate; if it stays null, new File(null) throws, and the catch turns
	 * that into the failure key.
	 */
	private String pathToXSD = null;
	private String errorKeyXsdFailure="preprocess.validation.xsd.failed";
	private DisplayController guiController = null;
	private Translator translator;

	@Override
	public String validate(File file) throws IOException,TechErrorException {
		try {
			// The schema is compiled again on every call, so a change to the file at pathToXSD
			// takes effect on the next validation.
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Source schemaFile = new StreamSource(new File(pathToXSD));
			Schema schema = factory.newSchema(schemaFile);
			Validator validator = schema.newValidator();
			Source source = new StreamSource(file);
			validator.validate(source);
			// Null means the file passed; parse, schema and I/O problems all land in the catch, so
			// no IOException actually leaves this method.
			return null;
		}
		catch(Exception e){
			logger.error("XSD validation error: "+e.getMessage(),e);
			if(guiController!=null) {
				guiController.showError(e.getMessage());
			}
			return errorKeyXsdFailure;
		}		
	}
	
	public void setPathToXSD(String pathToXSD) {
		this.pathToXSD = pathToXSD;
	}
	
	public void setErrorKeyXsdFailure(String errorKeyXsdFailure) {
		this.errorKeyXsdFailure = errorKeyXsdFailure;
	}

	public void setGuiController(DisplayController guiController) {
		this.guiController = guiController;
	}

	public void setTranslator(Translator translator) {
		this.translator = translator;
	}

	
}
