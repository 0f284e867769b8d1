/*
 * Lazily builds four JAXP factories (DOM parsing, transformation, StAX reading and W3C XML Schema)
 * and returns the same instance on every later call. All four getters are static synchronized and
 * so share one class lock. Each getter configures a local factory fully before storing it in its
 * static field, so a failed setup leaves the field null and the next call tries again. Because one
 * instance is handed to every caller, any setting a caller changes on a returned factory is seen
 * by all later callers.
 */
package nl.dorvolio.syrira.xml;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Shared JAXP factories, created once and configured so that no DTD or external entity is read.
 */
public final class XMLFactoryCache {

	/**
	 * Null until the first call of its getter; after that it holds the configured parser factory.
	 */
	private static DocumentBuilderFactory documentBuilderFactory;
	private static TransformerFactory transformerFactory;
	private static XMLInputFactory xmlInputFactory;
	private static SchemaFactory schemaFactory;

	private XMLFactoryCache() {
	}

	public static synchronized DocumentBuilderFactory getDocumentBuilderFactory() {
		if (documentBuilderFactory == null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				// With this feature on, a document that contains a DOCTYPE declaration fails to
				// parse. An implementation that does not recognise the feature throws here, and
				// that becomes an IllegalStateException.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				throw new IllegalStateException("XML parser can not be secured", e);
			}
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			// Namespace awareness is set once here, so every builder made from the shared factory
			// resolves prefixed element and attribute names.
			factory.setNamespaceAware(true);
			documentBuilderFactory = factory;
		}
		return documentBuilderFactory;
	}

	public static synchronized TransformerFactory getTransformerFactory() {
		if (transformerFactory == null) {
			TransformerFactory factory = TransformerFactory.newInstance();
			try {
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			} catch (TransformerConfigurationException e) {
				throw new IllegalStateException("XML transformer can not be secured", e);
			}
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			transformerFactory = factory;
		}
		return transformerFactory;
	}

	public static synchronized XMLInputFactory getXMLInputFactory() {
		if (xmlInputFactory == null) {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// Unlike the other factories, this one uses setProperty without a try block, so an
			// unsupported property propagates as a runtime exception and leaves the field null.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xmlInputFactory = factory;
		}
		return xmlInputFactory;
	}

	public static synchronized SchemaFactory getSchemaFactory() {
		if (schemaFactory == null) {
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			try {
				// Both setFeature and setProperty can throw a SAXException when unsupported, so
				// one catch covers all three settings.
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				// Schemas may include or import their neighbours from the local file system.
				factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "file");
			} catch (SAXException e) {
				throw new IllegalStateException("Schema factory can not be secured", e);
			}
			schemaFactory = factory;
		}
		return schemaFactory;
	}
}
