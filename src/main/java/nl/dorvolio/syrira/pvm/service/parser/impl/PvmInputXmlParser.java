/*
 * Builds a DOM from the whole stream and checks that the root is SyriRa with a PVM child. It then
 * copies three Header attributes into the result and turns each Record child of PVM into a client
 * record. Malformed XML or a wrong root adds one fatal finding and ends the run with no records. A
 * failed BSN or a missing Data element adds a non-fatal finding, and the record is still added.
 * Parser setup, I/O and serialization failures become TechErrorException.
 */
package nl.dorvolio.syrira.pvm.service.parser.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.core.ClientRecordImpl;
import nl.dorvolio.syrira.pvm.core.ParserResult;
import nl.dorvolio.syrira.pvm.core.ParserResultImpl;
import nl.dorvolio.syrira.pvm.core.ProgressTracker;
import nl.dorvolio.syrira.xml.XMLFactoryCache;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the PVM input XML that PVMInputXMLFile writes:
 * {@code <SyriRa><PVM><Header .../><Record>(<sourceValue label="...">value</sourceValue>)*<Data>...</Data></Record>*</PVM></SyriRa>}.
 * The whole file must come as one chunk. Every sourceValue is an identifying value under its label;
 * {@value #BUILT_IN_BSN} must be a valid BSN. The content of Data is the record's medical data,
 * kept as XML text under the name "Data", and the record's type attribute, if any, under "type".
 * The Header's attributes become header properties of the result.
 */
public class PvmInputXmlParser extends AbstractParser {

	public static final String BUILT_IN_BSN = "built-in:BSN";

	public static final int CODE_NOT_WELL_FORMED = 1201;
	public static final int CODE_NOT_PVM_INPUT = 1202;
	public static final int CODE_NO_DATA = 1203;

	@Override
	public void parse(InputStream inputStream, ParserResult parserResult, ProgressTracker progressTracker)
			throws TechErrorException {
		ParserResultImpl result = (ParserResultImpl) parserResult;
		Document document;
		try {
			DocumentBuilder builder = XMLFactoryCache.getDocumentBuilderFactory().newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so
			// only fatal errors reach the SAXParseException catch below.
			builder.setErrorHandler(new DefaultHandler());
			document = builder.parse(inputStream);
		} catch (SAXParseException e) {
			// The parser's line number of the fault is the source reference; "-" stands for no
			// field.
			addError(result, CODE_NOT_WELL_FORMED, "-", e.getMessage(), String.valueOf(e.getLineNumber()), true);
			return;
		} catch (SAXException | ParserConfigurationException | IOException e) {
			throw new TechErrorException("Could not read the input file: " + e.getMessage(), e);
		}

		Element root = document.getDocumentElement();
		Element pvm = firstChild(root, "PVM");
		// A wrong root tag and a missing PVM child give the same finding, with the root tag as
		// field and content.
		if (!"SyriRa".equals(root.getTagName()) || pvm == null) {
			addError(result, CODE_NOT_PVM_INPUT, root.getTagName(), root.getTagName(), null, true);
			return;
		}
		Element header = firstChild(pvm, "Header");
		if (header != null) {
			for (String attribute : new String[] { "version", "inputType", "timestamp" }) {
				// getAttribute gives an empty string for a missing attribute, so all three
				// properties are added whenever a Header exists.
				result.addHeaderProperty(attribute, header.getAttribute(attribute));
			}
		}
		// Only direct children of PVM named Record count; other elements and text nodes are
		// skipped.
		for (Node node = pvm.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element record && "Record".equals(record.getTagName())) {
				// The counter advances once per Record, so the reference is a record ordinal, not
				// a line of the file.
				result.addClientRecord(parseRecord(record, String.valueOf(result.nextLineNumber()), result));
			}
		}
	}

	private ClientRecordImpl parseRecord(Element element, String recordNumber, ParserResultImpl result)
			throws TechErrorException {
		ClientRecordImpl record = new ClientRecordImpl(recordNumber);
		// hasAttribute keeps "type" out of the data when the attribute is absent, but an empty
		// attribute is still stored.
		if (element.hasAttribute("type")) {
			record.putData("type", element.getAttribute("type"));
		}
		Element data = null;
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element child)) {
				continue;
			}
			if ("sourceValue".equals(child.getTagName())) {
				String label = child.getAttribute("label");
				String value = child.getTextContent();
				// A built-in BSN that fails the check gets a non-fatal finding and is not used as
				// an identity. Other labels are stored only when not blank, untrimmed as read,
				// because isValidBsn trims only for its check.
				if (BUILT_IN_BSN.equals(label) && !isValidBsn(value)) {
					addError(result, CODE_BSN, label, value, recordNumber, false);
				} else if (StringUtils.isNotBlank(value)) {
					record.putIdentity(label, value);
				}
			} else if ("Data".equals(child.getTagName())) {
				// With several Data children, the last one is kept.
				data = child;
			}
		}
		if (data == null) {
			addError(result, CODE_NO_DATA, "Data", "", recordNumber, false);
		} else {
			record.putData("Data", contentAsText(data));
		}
		return record;
	}

	/**
	 * Searches direct children only and returns the first match in document order, or null.
	 */
	private static Element firstChild(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element element && name.equals(element.getTagName())) {
				return element;
			}
		}
		return null;
	}

	private static String contentAsText(Element element) throws TechErrorException {
		try {
			Transformer transformer = XMLFactoryCache.getTransformerFactory().newTransformer();
			// Without this, each serialized node would get its own XML declaration.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
				// Each child is serialized in turn into one writer, so the result is the inner
				// markup of Data without the Data tags. For example, "<Data> <a>1</a> </Data>"
				// becomes "<a>1</a>" after the trim below.
				transformer.transform(new DOMSource(node), new StreamResult(writer));
			}
			return writer.toString().trim();
		} catch (TransformerException e) {
			throw new TechErrorException("Could not copy the Data of a record: " + e.getMessage(), e);
		}
	}
}
