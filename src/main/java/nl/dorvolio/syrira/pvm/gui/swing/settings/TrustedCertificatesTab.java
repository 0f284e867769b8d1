/*
 * Shows trusted certificates in a Swing settings tab that is view-only: submit is never enabled,
 * onSubmit does nothing and no properties are marked security sensitive. The translator,
 * certificate cache, repository and panel options are set through setters before createComponent
 * is called. On its first successful call createComponent loads the active cache into the
 * repository, builds the panel once and applies the options. Every later call on a built panel
 * refreshes its model and view before returning it. The main method copies demo data from
 * classpath files into temporary cache files and shows the tab in a frame.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import lombok.Setter;

import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.syrira.core.certificaterepository.CertificateCache;
import nl.syrira.core.certificaterepository.CertificateRepository;
import nl.syrira.core.certificaterepository.CertificateRepositoryImpl;
import nl.syrira.core.certificaterepository.model.CMTCertificate;
import nl.syrira.core.certificaterepository.model.TTPInformation;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;

/**
 * Lombok generates public setters for the non-static, non-final fields that have no hand-written
 * one, such as setTranslator, setCertificateCache and setCertificateRepository used by main;
 * setIncorrectCodeMessage and setOtisUrl below are used instead of generated ones.
 */
@Setter
public class TrustedCertificatesTab extends AbstractSettingsTab implements SystemSettingsTab {

  private static final Logger LOGGER = LoggerFactory.getLogger(TrustedCertificatesTab.class);

  /**
   * Tags the error logs written when certificate data cannot be bound from XML (JAXBException).
   */
  private final Marker FATAL_MARKER = MarkerFactory.getMarker("FATAL");

  private ITranslator translator;
  private TrustedCertificatesPanel panel;
  private CertificateCache certificateCache;
  private CertificateRepository certificateRepository;
  private String gridStyle = "additions";
  /**
   * Passed to the panel through setMinimumBitsRequired each time a panel is built.
   */
  private int minBits = 32;
  /**
   * "_" is a sentinel: while it is still set, the panel keeps its own message and
   * setIncorrectCodeMessage is not called on it.
   */
  private String incorrectCodeMessage = "_";
  private String otisUrl;

  @Override
  public boolean isSubmitButtonEnabled() {
    return false;
  }

  @Override
  public JComponent createComponent(Properties userProperties) {
    // The panel is built lazily and only once; if a JAXBException occurs it is logged, panel stays
    // null and the next call tries again.
    if (panel == null) {
      try {
        // The repository must hold the active cache's TTP information before the panel is
        // constructed on top of it.
        certificateRepository.setTTPInformation(certificateCache.getActiveCache());
        // Only the scheme and host of the configured URL reach the panel.
        panel =
            new TrustedCertificatesPanel(
                translator, certificateRepository, certificateCache, gridStyle, toSchemeAndHost(otisUrl));
        panel.setMinimumBitsRequired(minBits);
        if (!"_".equals(incorrectCodeMessage)) {
          panel.setIncorrectCodeMessage(incorrectCodeMessage);
        }
      } catch (JAXBException e) {
        LOGGER.error(FATAL_MARKER, e.getMessage());
      }
    }

    // A refresh failure is logged, but the existing panel is still returned with whatever data it
    // had.
    if (panel != null) {
      try {
        panel.updateModelAndView();
      } catch (JAXBException e) {
        LOGGER.error(FATAL_MARKER, e.getMessage());
      }
      return panel.asJComponent();
    }

    // Reached only when construction failed, so the caller gets no component.
    return null;
  }

  private String toSchemeAndHost(String otisUrl) {
    try {
      var otis = URI.create(otisUrl);
      var buf = new StringBuilder(otis.getScheme());
      if (!buf.isEmpty()) {buf.append("://");}
      buf.append(otis.getHost());
      return buf.toString();
    } catch (Exception e) {
      return StringUtils.abbreviate(StringUtils.defaultString(otisUrl, "").trim(), 30);
    }
  }

  @Override
  public List<String> validate() {
    return null;
  }

  @Override
  public void onSubmit(Properties userProperties) {
    // not submittable
  }

  @Override
  public Set<String> getSecuritySensitiveProperties() {
    return Collections.emptySet();
  }

  public void setMinimumBitsRequired(int minBits) {
    this.minBits = minBits;
  }

  public void setIncorrectCodeMessage(String incorrectCodeMessage) {
    this.incorrectCodeMessage = incorrectCodeMessage;
  }

  public void setOtisUrl(String otisUrl) {
    this.otisUrl = otisUrl;
  }

  /**
   * Demo entry point run on the Swing event thread: builds a repository with empty TTP
   * information, a cache backed by copies of demo_active.xml and demo_pending.xml, and shows the
   * tab in an 800x600 frame.
   */
  public static void main(String[] args) {
    SwingUtilities.invokeLater(
        () -> {
          var frame = new JFrame();
          frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
          frame.setTitle("Test Trusted Certificates Tab");
          frame.setSize(800, 600);

          var translator = new Translator();
          translator.setTranslationsResource(
              new FileSystemResource(
                  "C:\\work\\otis\\mvp_test\\pvm-sample\\pvm\\translate.properties"));

          var tab = new TrustedCertificatesTab();
          tab.setTranslator(translator);
          var certificateRepository = new CertificateRepositoryImpl();
          var ttpInformation = new TTPInformation();
          ttpInformation.setCmtCertificate(new CMTCertificate());
          ttpInformation.setCaCertificates(new ArrayList<>());
          certificateRepository.setTTPInformation(ttpInformation);
          var pending = new TTPInformation();
          pending.setCmtCertificate(new CMTCertificate());
          pending.setCaCertificates(new ArrayList<>());
          var cache = new CertificateCache();
          // createTempFile puts its files in this same default temp directory, so the cache can
          // find them by bare file name.
          cache.setCertificateCacheDirectory(System.getProperty("java.io.tmpdir"));

          try {
            var activeFile = File.createTempFile(".test_active_", ".xml");
            var pendingFile = File.createTempFile(".test_pending_", ".xml");

            try (InputStream activeStream =
                    new ClassPathResource("demo_active.xml").getInputStream();
                InputStream pendingStream =
                    new ClassPathResource("demo_pending.xml").getInputStream()) {
              FileUtils.copyInputStreamToFile(activeStream, activeFile);
              FileUtils.copyInputStreamToFile(pendingStream, pendingFile);
            }

            cache.setActiveCacheFile(activeFile.getName());
            cache.setPendingCacheFile(pendingFile.getName());
            activeFile.deleteOnExit();
            pendingFile.deleteOnExit();
          } catch (IOException e) {
            LOGGER.error("Tough", e);
          }

          tab.setCertificateCache(cache);

          tab.setCertificateRepository(certificateRepository);

          // initialize translations
          try {
            // Translations are loaded before createComponent builds the panel with this
            // translator.
            translator.initializeTranslations();
          } catch (IOException e) {
            LOGGER.error("Failed to load translations", e);
          }

          // createComponent never reads its Properties argument, so null is passed.
          frame.setContentPane(tab.createComponent(null));
          frame.setVisible(true);
        });
  }
}
