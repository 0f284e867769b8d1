/*
 * Base for server-supplied XML resources with a versioned header. The public loadData opens a StAX
 * reader on the stream, reads the header start element named by rootElement, then passes the
 * reader and format to the overridable loadData, which here loads nothing and returns 0.
 * Subclasses override that method and readHeaderElement to read their own content. rootElement
 * must be set before loading, because findStart compares it with equals. The header sets the
 * version, update URL and expiry that the getters expose afterwards.
 */
package nl.dorvolio.syrira.pvm.service.serverresource;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.xml.XMLFactoryCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseVersionedXMLServerResource {

	private static final Logger LOGGER = LoggerFactory.getLogger(BaseVersionedXMLServerResource.class);
	protected String version = null;
	protected String updateUrl = "https://www.vendor.example/pvm/_tbd.bin";
	protected LocalDateTime invalidAfter = LocalDateTime.MAX;

	protected String rootElement;

	public int loadData(InputStream inputStream, String filterName) throws Exception {
		XMLEventReader r = XMLFactoryCache.getXMLInputFactory()
				.createXMLEventReader(inputStream);
		String format = readHeader(r);
		int updates = loadData(r, format);
		r.close();
		LOGGER.info("{}", this);
		return updates;
	}

	protected int loadData(XMLEventReader r, String format) throws Exception {
		return 0;
	}

	protected String readHeader(XMLEventReader r) throws XMLStreamException {
		StartElement cde = findStart(rootElement, r);
		if (cde == null) {
			throw new HeaderNotFoundException(rootElement);
		}
		LOGGER.debug("Header: {}", cde);
		// Only format 1.0 updates the version, update URL and expiry; any other format leaves them
		// unchanged.
		String format = cde.getAttributeByName(new QName("format")).getValue();
		if ("1.0".equals(format)) {
			version = cde.getAttributeByName(new QName("version")).getValue();
			if (cde.getAttributeByName(new QName("updates")) != null) {
				updateUrl = cde.getAttributeByName(new QName("updates")).getValue();
			} else {
				// A 1.0 header without an updates attribute replaces the default URL with null.
				updateUrl = null;
			}
			if (cde.getAttributeByName(new QName("invalidAfter")) != null) {
				// The date is valid until the end of that day
				String date = cde.getAttributeByName(new QName("invalidAfter")).getValue().trim();
				// Text not in yyyyMMdd form makes LocalDateTime.parse throw
				// DateTimeParseException.
				invalidAfter = LocalDateTime.parse(date + " 23:59:59", DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss"));
			} else {
				invalidAfter = LocalDateTime.MAX;
			}

		}

		return readHeaderElement(cde, format);
	}

	protected String readHeaderElement(StartElement cde, String format) {
		return format;
	}

	public static StartElement findStart(String text, XMLEventReader r) throws XMLStreamException {
		// Scans forward for the first start element with this local name, ignoring namespace; it
		// stops and returns null at the first end element or end of document, so the element must
		// appear before any element closes.
		while (r.hasNext()) {
			XMLEvent e = r.nextEvent();
			if (e.isStartElement() && text.equals(e.asStartElement().getName().getLocalPart())) {
				return e.asStartElement();
			} else if (e.isEndDocument() || e.isEndElement()) {
				break;
			}
		}
		return null;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public String getVersion() {
		return version;
	}

	public LocalDateTime getValidFrom() {
		// No lower bound is kept, so every resource counts as valid from the earliest
		// representable time.
		return LocalDateTime.MIN;
	}

	public LocalDateTime getInvalidAfter() {
		return invalidAfter;
	}
}
