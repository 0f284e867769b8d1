package nl.dorvolio.syrira.pvm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.syrira.pvm.gui.swing.ResourceCryptorPanel;
import nl.dorvolio.syrira.xml.XMLFactoryCache;
import nl.syrira.core.certificate.CertificateInfo;
import nl.syrira.core.crypto.Keystore;
import nl.syrira.core.crypto.impl.CmsSecuredOutputStream;
import nl.syrira.core.crypto.impl.CmsSignedOutputStream;
import nl.syrira.core.crypto.impl.JavaKeystore;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Class for converting the server call parms to a secured file. This file can then be saved and sent
 * to the server.
 *
 */
public class ResourceCryptor {
	/**
	 * The look and feel for the GUI. Use getInstalledLookAndFeels for the actual names.
	 */
	public static String preferredLookAndFeel = "Nimbus";

	File datafile; // the XML Call Parms
	File keystorefile; // the key and cert
	List<File> pubkeys = new ArrayList<>(); // optional extra pub certs
	File outfile; // the bin file
	String prefix = "data";
	
	/**
	 * Scans the folder for exactly one .xml, exactly one .p12/.pfx and any number of .cer/.crt
	 * files. A path that is not an existing directory leaves every field unset and throws nothing.
	 * An output file that cannot be created in the folder throws its IOException.
	 */
	public ResourceCryptor(String folder) throws IOException {
		File dir = new File(folder);
		if (dir.isDirectory() && dir.exists()) {
			scanDirectory(dir);
			if (!isConfigurationValid()) {
				throw createMissingRequiredFilesException();
			}

			// Must run before the temp file is created, because the root element name becomes
			// the output file name.
			readPrefix();
			// The output is created in the input folder; a root element <declaratie> gives a
			// name like "declaratie-<random>.bin".
			outfile = File.createTempFile(prefix + "-", ".bin", dir);
		}
	}

	private void scanDirectory(File dir) {
		// Only files directly in the folder count. Two or more matches leave the field null, so
		// the constructor then reports that file type as missing.
		Collection<File> c = FileUtils.listFiles(dir, new String[] { "xml" }, false);
		if (c.size() == 1) {
			datafile = c.iterator().next();
		}
		c = FileUtils.listFiles(dir, new String[] { "p12", "pfx" }, false);
		if (c.size() == 1) {
			keystorefile = c.iterator().next();
		}
		// Every certificate file found becomes an extra recipient in createBin.
		c = FileUtils.listFiles(dir, new String[] { "cer", "crt" }, false);
		if (!c.isEmpty()) {
			pubkeys.addAll(c);
		}
	}

	private boolean isConfigurationValid() {
		// datafile, keystorefile are required, 0 or more pubkeys are ok...
		return datafile != null && keystorefile != null;
	}

	private FileNotFoundException createMissingRequiredFilesException() {
		return new FileNotFoundException("Missing required files:"
				+ (datafile == null ? " .xml" : "")
				+ (keystorefile == null ? " .p12" : "")
				+ (pubkeys.isEmpty() ? " .cer" : ""));

	}

	/**
	 * Takes the local name of the first start element, the root, without its namespace prefix. On
	 * unreadable or malformed XML the default "data" is kept.
	 */
	private void readPrefix() {
		try (Reader reader = new FileReader(datafile)) {
			XMLEventReader r = XMLFactoryCache.getXMLInputFactory().createXMLEventReader(reader);
			while (r.hasNext()) {
				XMLEvent e = r.nextEvent();
				if (e.isStartElement()) {
					prefix = e.asStartElement().getName().getLocalPart();
					break;
				}
			}
			r.close();
		} catch (IOException | XMLStreamException ignored) {}
	}

	/**
	 * Run this from the command line.
	 * 
	 */
	public static void main(String[] args) throws CertificateException, IOException, InterruptedException, InvocationTargetException {
		// With fewer than two arguments the GUI starts, using args[0] as the starting folder if it
		// is given.
		if (args.length < 2) {
			// add bouncy castle
			Security.addProvider(new BouncyCastleProvider());
			// try to load a UI and run it
			startGUI(args);
		} else {
			if (args.length < 2) {
				System.err.print("Usage:\n\t ResourceCryptor [folder] [password]\n\n"
						+ "The folder should contain 1 p12, 1 xml and 0 or more cer file. "
						+ "The p12 password is the second argument.\n");
				System.exit(27);
			}
			// add bouncy castle
			Security.addProvider(new BouncyCastleProvider());
			ResourceCryptor builder = new ResourceCryptor(args[0]);
			File bin = builder.createBin(args[1], System.out);
			System.out.println("Wrote " + bin.getPath());
		}
	}

	private static void startGUI(String[] args) {
		// use the preferred look and feel if it is installed
		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				// Matches on the display name; if nothing matches, the default look and feel stays
				// active.
				if (preferredLookAndFeel.equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (Exception e) {
			// fall back to the default look and feel
		}
		String start = null;
		if (args.length > 0) {
			start = args[0];
		}
		JPanel main = new ResourceCryptorPanel(start);
		
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame();
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setTitle("Serverbestanden versleutelen");
			frame.setSize(800, 500);
			frame.setContentPane(main);
			frame.setVisible(true);
		});
	}

	/**
	 * Writes CMS output to outfile and returns that file. Without certificate files the data is
	 * only signed; with them it is signed and encrypted for all recipients.
	 */
	public File createBin(String password, PrintStream outLog) throws IOException, CertificateException {

		Keystore signerKeystore = new JavaKeystore(keystorefile.getPath(), password);
		CertificateFactory factory = CertificateFactory.getInstance("X509");
		try (OutputStream sink = new FileOutputStream(outfile);
				InputStream in = new FileInputStream(datafile)) {
			if (pubkeys.isEmpty()) {
				// only signing
				CertificateInfo info = new CertificateInfo((X509Certificate) signerKeystore.getCertificate());
				outLog.println("Bestand " + datafile.getName() + " wordt ondertekend door: " + info.getSubjectCN() + ".");
				try (CmsSecuredOutputStream out = new CmsSignedOutputStream(sink, signerKeystore)) {
					IOUtils.copy(in, out);
				}
			} else {
				// One extra slot holds the signer's own certificate, so two .cer files give three
				// recipients.
				Certificate[] recipients = new Certificate[pubkeys.size() + 1];
				for (int i=0; i<pubkeys.size(); i++) {
					try (InputStream inStream = new FileInputStream(pubkeys.get(i))) {
						// recipient certificate
						recipients[i] = factory.generateCertificate(inStream);
						CertificateInfo info = new CertificateInfo((X509Certificate) recipients[i]);
						outLog.println(pubkeys.get(i).getName() + ": " + info.getSubjectCN());
					}
				}
				// the signer's own certificate is also a recipient
				recipients[pubkeys.size()] = signerKeystore.getCertificate();
				outLog.println("Bestand " + datafile.getName() + " wordt beveiligd.");
				// The inner try closes the CMS stream before the outer one closes sink, so the CMS
				// trailer is written to the file before it is closed.
				try (CmsSecuredOutputStream out = new CmsSecuredOutputStream(sink, signerKeystore, recipients)) {
					IOUtils.copy(in, out);
				}
			}
		}
		return outfile;
	}
}
