/*
 * Parses XML into DOM Documents, from a file path or from a string, and serializes a Document back
 * to indented text. Each call takes a fresh builder or transformer from the shared factories in
 * XMLFactoryCache. Failures are logged instead of thrown, so callers must check the parsers for
 * null and accept possibly empty text from the serializer.
 */
package nl.dorvolio.syrira.pvm.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nl.dorvolio.syrira.xml.XMLFactoryCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtilities {

  private static final Logger LOGGER = LoggerFactory.getLogger(XmlUtilities.class);

  public static Document loadXml(final String filename) {
    try {
      DocumentBuilder docBuilder = XMLFactoryCache.getDocumentBuilderFactory().newDocumentBuilder();
      return docBuilder.parse(new File(filename));
    } catch (ParserConfigurationException | SAXException | IOException e) {
      LOGGER.error("Problem loading XML from '{}': {}", filename, e.getMessage(), e);
    }
    // Reached only after a logged configuration, parse or read error.
    return null;
  }
  
  public static Document createDocument(final String content) {
    try {
      DocumentBuilder docBuilder = XMLFactoryCache.getDocumentBuilderFactory().newDocumentBuilder();
      return docBuilder.parse(new InputSource(new StringReader(content)));
    } catch (ParserConfigurationException | SAXException | IOException e) {
      // On a parse failure the whole input string goes into the log.
      LOGGER.error("Problem creating XML from '{}': {}", content, e.getMessage(), e);
    }
    return null;
  }

  public static StringBuffer transformXml(final Document document) {
    StringWriter writer = new StringWriter();
    try {
      Transformer idTransform = XMLFactoryCache.getTransformerFactory().newTransformer();
      // No stylesheet is given, so this is an identity copy of the DOM with indentation added to
      // the output.
      idTransform.setOutputProperty(OutputKeys.INDENT, "yes");
      idTransform.transform(new DOMSource(document), new StreamResult(writer));
    } catch (TransformerConfigurationException e) {
      LOGGER.error("Could not create Transformer object", e);
    } catch (TransformerException e) {
      LOGGER.error("Could not serialize DOM document", e);
    }
    // After a transformer error the buffer holds whatever was written before the failure, possibly
    // nothing.
    return writer.getBuffer();
  }

}
