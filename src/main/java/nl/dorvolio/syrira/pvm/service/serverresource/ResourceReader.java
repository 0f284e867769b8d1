package nl.dorvolio.syrira.pvm.service.serverresource;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for composite resource files in which multiple resources (like eg. properties,
 * image, text file) are encoded as a single "resource" element in a dedicated ResourceFile
 * XML file.
 */
public class ResourceReader {

	public interface ResourceHandler {
		void handleResourceBuffer (StringBuilder buffer, String name, String encoding, String charset);
	}

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(ResourceReader.class);

	/** Implementation of desired behavior for each resource accessed in this resource. */
	private final ResourceHandler handler;

	/**
	 *
	 * @param resourceHandler non-null
	 */
	public ResourceReader(ResourceHandler resourceHandler) {
		if (resourceHandler == null) {
			throw new NullPointerException("Must have resource handler");
		}
		handler = resourceHandler;
	}

	/**
	 * For each resource in the resource file, invoke
	 * {@link ResourceHandler#handleResourceBuffer(StringBuilder, String, String, String)}.
	 *
	 * @param reader
	 * @throws XMLStreamException
	 */
	public void readResources(XMLEventReader reader) throws XMLStreamException {
		StartElement resourceElement = null;
		XMLEvent e = null;
		while (reader.hasNext()
				&& (e == null
				|| resourceElement != null)) {
			StringBuilder buffer = new StringBuilder();
			// document root doesn't change (or #endDocument() elsewhere)
			resourceElement = BaseVersionedXMLServerResource.findStart("resource", reader);
			if (resourceElement != null) {
				e = readCharacterBodyInElement(buffer, reader, e);
				// optionals
				String name = getOptionalAttributeValue(resourceElement, "name", null);
				String encoding = getOptionalAttributeValue(resourceElement, "encoding", "text/plain");
				String charset = getOptionalAttributeValue(resourceElement, "charset", "UTF8");
				if (!buffer.isEmpty()) {
					handler.handleResourceBuffer(buffer, name, encoding, charset);
				} else {
					LOGGER.warn("Empty body for resource {}, nothing added", name);
				}
			}
		}
	}

	/**
	 * Value of the attribute with given local name on the resource element.
	 *
	 * @param element
	 * @param localAttributeName
	 * @param defaultValue returned when the attribute is absent
	 * @return the attribute value, or the default
	 */
	private String getOptionalAttributeValue(StartElement element, String localAttributeName, String defaultValue) {
		Attribute a = element.getAttributeByName(new QName(localAttributeName));
		if (a == null) {
			return defaultValue;
		} else {
			return a.getValue();
		}
	}

	/**
	 * Read the characters in the element at the current position of the parser,
	 * place them in the appendable, and place the parser at the end of this element.
	 *
	 * @param to appending all characters
	 * @param from reader
	 * @param lastEvent previous event from reader (optional)
	 * @throws XMLStreamException for any
	 */
	static XMLEvent readCharacterBodyInElement(StringBuilder to, XMLEventReader from,
			XMLEvent lastEvent) throws XMLStreamException {
		XMLEvent e = lastEvent;
		// read until the element or the document ends
		while (from.hasNext()) {
			e = from.nextEvent();
			if (e.isCharacters()) {
				Characters c = e.asCharacters();
				to.append(c.getData());
			}
			if (e.isEndDocument() || e.isEndElement()) {
				break;
			}
		}
		return e;
	}
}
