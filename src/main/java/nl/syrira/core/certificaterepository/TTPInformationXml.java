/*
 * Converts between the XML bytes of the trusted-certificate list and the TTPInformation bean.
 * parse builds a DOM, validates that DOM against the classpath schema and only then unmarshals the
 * same DOM, so the bytes are parsed once and nothing that breaks the schema reaches the bean.
 * toBytes marshals a bean to indented XML. The JAXB context and the compiled schema are created
 * lazily on first use and cached in static fields behind synchronized getters.
 */
package nl.syrira.core.certificaterepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import nl.dorvolio.syrira.xml.XMLFactoryCache;
import nl.syrira.core.certificaterepository.exception.XMLValidationException;
import nl.syrira.core.certificaterepository.model.TTPInformation;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads and writes the trusted-certificate list. Every list read is checked against the schema
 * {@value #SCHEMA_RESOURCE} (a classpath resource) first.
 */
public final class TTPInformationXml {

	public static final String SCHEMA_RESOURCE = "otis/ttp-information.xsd";

	/**
	 * Both caches stay null until their getter first succeeds; if creating one fails, the next
	 * call tries again.
	 */
	private static JAXBContext context;
	private static Schema schema;

	private TTPInformationXml() {
	}

	/**
	 * Parses a list.
	 *
	 * @throws XMLValidationException when the bytes are not XML or break the schema
	 */
	public static TTPInformation parse(byte[] xml) throws XMLValidationException, JAXBException {
		Document document;
		try {
			document = XMLFactoryCache.getDocumentBuilderFactory().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml));
			// A schema violation throws SAXException, which is caught below together with parse
			// errors.
			getSchema().newValidator().validate(new DOMSource(document));
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new XMLValidationException("Trusted-certificate list does not conform to "
					+ SCHEMA_RESOURCE + ": " + e.getMessage(), e);
		}
		// Binding errors after successful validation surface as JAXBException, not as
		// XMLValidationException.
		return getContext().createUnmarshaller().unmarshal(document, TTPInformation.class).getValue();
	}

	/**
	 * Writes a list as XML (UTF-8).
	 */
	public static byte[] toBytes(TTPInformation information) throws JAXBException {
		Marshaller marshaller = getContext().createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		marshaller.marshal(information, out);
		return out.toByteArray();
	}

	private static synchronized JAXBContext getContext() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(TTPInformation.class);
		}
		return context;
	}

	private static synchronized Schema getSchema() throws SAXException, IOException {
		if (schema == null) {
			URL url = TTPInformationXml.class.getClassLoader().getResource(SCHEMA_RESOURCE);
			// A missing schema is reported as IOException, which parse turns into an
			// XMLValidationException.
			if (url == null) {
				throw new IOException("Schema " + SCHEMA_RESOURCE + " not found on the classpath");
			}
			try (InputStream in = url.openStream()) {
				// Passing the resource URL as the system id lets relative imports or includes in
				// the schema resolve next to it.
				schema = XMLFactoryCache.getSchemaFactory().newSchema(new StreamSource(in, url.toExternalForm()));
			}
		}
		return schema;
	}
}
