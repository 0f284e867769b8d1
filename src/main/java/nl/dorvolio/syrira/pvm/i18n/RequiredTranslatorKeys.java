/*
 * Loads a properties resource listing translation keys that must exist, and serves their texts and
 * key set. initializeRequiredTranslatorKeys must run after the resource is set and before getText
 * or keys, which both read the loaded Properties.
 */
package nl.dorvolio.syrira.pvm.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/** Load properties file with keys that have to be in the translation file. */
public class RequiredTranslatorKeys {

  private Logger logger = LoggerFactory.getLogger(getClass());
  private Resource requiredTranslatorKeysResource;
  private Properties requiredTranslatorKeys;

  /** Get required key that identifies user friendly text or return error text. */
  public String getText(String key) {
    String translation = requiredTranslatorKeys.getProperty(key);

    // A missing or whitespace-only value is logged and returned as the key in brackets, e.g. key
    // "a.b" gives "[a.b]".
    if ((translation == null) || (translation.trim().length() == 0)) {
      logger.warn("Could not find required translator key for [" + key + "].");
      return "[" + key + "]";
    }

    return translation;
  }

  public void initializeRequiredTranslatorKeys() throws IOException {
    logger.info(
        "Loading required translator keys from "
            + requiredTranslatorKeysResource.getDescription());
    // Each call replaces the earlier Properties; the finally block closes the stream even when
    // load throws.
    requiredTranslatorKeys = new Properties();
    InputStream in = null;

    try {
      in = requiredTranslatorKeysResource.getInputStream();
      requiredTranslatorKeys.load(in);
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }

  public Enumeration<Object> keys() {
    return requiredTranslatorKeys.keys();
  }

  public void setRequiredTranslatorKeysResource(Resource requiredTranslatorKeysResource) {
    this.requiredTranslatorKeysResource = requiredTranslatorKeysResource;
  }
}
