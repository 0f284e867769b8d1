/*
 * Loads the trusted-certificate list bundled with the program and parses and schema-checks it
 * through TTPInformationXml. A schema failure is rethrown as JAXBException, so callers handle a
 * broken shipped list like any other binding error.
 */
package nl.syrira.core.certificaterepository;

import java.io.IOException;
import java.io.InputStream;

import jakarta.xml.bind.JAXBException;

import nl.syrira.core.certificaterepository.exception.XMLValidationException;
import nl.syrira.core.certificaterepository.model.TTPInformation;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * The trusted-certificate list shipped with the program (by default the classpath resource
 * otis/trusted-certificates.xml).
 */
public class ShippedCertificates {

	private Resource resource = new ClassPathResource("otis/trusted-certificates.xml");

	public TTPInformation getShippedTTPInformation() throws JAXBException, IOException {
		try (InputStream in = resource.getInputStream()) {
			// The whole resource is read into memory before parsing, and the stream is closed even
			// when parsing fails.
			return TTPInformationXml.parse(in.readAllBytes());
		} catch (XMLValidationException e) {
			throw new JAXBException(e.getMessage(), e);
		}
	}

	public void setResource(Resource resource) {
		this.resource = resource;
	}
}
