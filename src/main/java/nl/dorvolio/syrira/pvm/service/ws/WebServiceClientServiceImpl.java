package nl.dorvolio.syrira.pvm.service.ws;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import nl.dorvolio.syrira.pvm.ClientActivationInfo;
import nl.dorvolio.syrira.pvm.console.ConsoleActivationCodeView;
import nl.dorvolio.syrira.pvm.core.PvmConfiguration;
import nl.dorvolio.syrira.pvm.gui.dialog.GuiActivationCodeView;
import nl.dorvolio.syrira.pvm.i18n.Translator;
import nl.dorvolio.syrira.pvm.service.binary.BinaryConfigurationService;
import nl.dorvolio.syrira.pvm.util.ApplicationStatus;
import nl.dorvolio.syrira.pvm.util.WebServiceRequestStatus;
import nl.dorvolio.syrira.pvm.util.XmlUtilities;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ws.client.WebServiceIOException;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebServiceClientServiceImpl implements WebServiceClientService {

	// ----------------- xml tag and attribute names  ----------------- //
	private static final String NAMESPACE_PREFIX = "chess";
	private static final String TAG_FILES = "files";
	private static final String TAG_ERRORS = "errors";
	private static final String TAG_CONTENT = "content";
	private static final String TAG_CLIENT_CODE = "clientCode";
	private static final String TAG_ACTIVATION_CODE = "activationCode";
	private static final String ATTRIBUTE_VERSION = "version";
	private static final String ATTRIBUTE_FILENAME = "filename";
	private static final String ATTRIBUTE_ERROR_NO = "errorNo";
	private static final String ATTRIBUTE_ERROR_DESCRIPTION = "errorDescription";

	// ----------------- translation keys ----------------- //
	private static final String KEY_WS_ERROR_TITLE = "ws.error.title";
	private static final String KEY_WS_APP_BLOCKED = "ws.url.app.blocked";
	private static final String KEY_WS_NO_CONNECTION = "ws.url.no.connection";
	private static final String KEY_WS_NO_CONFIG = "ws.url.no.configuration";
	private static final String KEY_WS_NR_TRIES_MSG = "ws.url.nr.tries";

	private static final int MAX_TRIES = 1000;

	private static final Logger LOGGER = LoggerFactory.getLogger(WebServiceClientServiceImpl.class);
	private Translator translator;
	private WebServiceTemplate webServiceTemplate;
	private BinaryConfigurationService binaryConfigurationService;
	private String clientCodeRequestXml; // INJECTED
	private String activationCodeRequestXml; // INJECTED
	private File updateZip; // INJECTED
	private boolean consoleApp = false;

	@Override
	public void startup() {
		int nrOfFailures = 0;
		String clientCode = null;
		String activationCode = null;
		ClientActivationInfo view = null;

		checkIfApplicationIsBlocked();
		if (consoleApp) {
			view = new ConsoleActivationCodeView(translator);
		} else {
			view = new GuiActivationCodeView(translator);
		}
		// get activation code info from user
		clientCode = view.getClientCode();
		activationCode = view.getActivationCode();

		WebServiceRequestStatus status = WebServiceRequestStatus.ERROR_RESULT;
		while (nrOfFailures < MAX_TRIES && !status.equals(WebServiceRequestStatus.SUCCESS_RESULT)
				&& !status.equals(WebServiceRequestStatus.NOT_CONNECTED)) {

			try {
				status = connect(clientCode, activationCode);
			} catch (WebServiceIOException e) {
				LOGGER.error(e.getMessage(), e);
				status = WebServiceRequestStatus.NOT_CONNECTED; // no connection
			} catch (org.w3c.dom.DOMException e) {
				LOGGER.error(e.getMessage(), e);
			} catch (DecoderException e) {
				LOGGER.error(e.getMessage(), e);
			}

			if (status.equals(WebServiceRequestStatus.NOT_CONNECTED)) {
				LOGGER.warn("No connection to RMS server could be established and pvm is not initialised: pvm stops");
				showNoConnectionMessage();
				closeApplication();
			}

			if (status.equals(WebServiceRequestStatus.CONFIGURATION_NOT_EXISTS)) {
				LOGGER.error("No route configuration found or route not active: pvm stopped");
				showNoConfigurationNoActiveMessage();
			}

			if (status.equals(WebServiceRequestStatus.ERROR_RESULT)) {
				LOGGER.warn("Error route update geconstateerd");
				++nrOfFailures;
				if (nrOfFailures >= MAX_TRIES) {
					showBlockApplicationMessage();
				} else {
					showRouteUpdateServicesTriesMessage(nrOfFailures);
					if (consoleApp) {
						view = new ConsoleActivationCodeView(translator);
					} else {
						view = new GuiActivationCodeView(translator);
					}
					clientCode = view.getClientCode();
					activationCode = view.getActivationCode();
				}
			}
		}
	}

	/**
	 * Checks whether the application is not blocked. If not, it retrieves the configuration from the binary file, and
	 * sends this to the server. If the result has no errors and differs from the current configuration, the content
	 * of the result is saved to the update zip file and the new configuration is put in the binary file. The files in
	 * the result are returned to the caller.
	 * 
	 * If no connection could be established, a message is shown and the method just stops. For each failed try a
	 * message with the number of tries left is shown. If no tries left, the application is blocked.
	 * 
	 * @return a list of files to be updated
	 */
	@Override
	public List<String> checkClientCode() {
		int nrOfFailures = 0;
		DOMResult result = null;
		List<String> filenames = new ArrayList<String>();

		checkIfApplicationIsBlocked();
		PvmConfiguration config = binaryConfigurationService.readConfigurationFromBinary();
		if (config == null) {
			return null;
		}

		WebServiceRequestStatus status = WebServiceRequestStatus.ERROR_RESULT;
		while (nrOfFailures < MAX_TRIES && !status.equals(WebServiceRequestStatus.SUCCESS_RESULT)
				&& !status.equals(WebServiceRequestStatus.NOT_CONNECTED)) {
			try {
				result = executeClientCodeRequest(config);
				if (result != null) {
					status = WebServiceRequestStatus.SUCCESS_RESULT;
				} else {
					status = WebServiceRequestStatus.ERROR_RESULT;
				}
			} catch (WebServiceIOException e) {
				LOGGER.error(e.getMessage(), e);
				status = WebServiceRequestStatus.NOT_CONNECTED;
			}

			if (status.equals(WebServiceRequestStatus.NOT_CONNECTED)) {
				LOGGER.warn("No connection to RMS server could be established: route update service stopped.");
				showNoConnectionMessage();
				return filenames;
			}

			if (status.equals(WebServiceRequestStatus.CONFIGURATION_NOT_EXISTS)) {
				LOGGER.error("No route configuration found or route not active: pvm stopped");
				showNoConfigurationNoActiveMessage();
			}

			if (status.equals(WebServiceRequestStatus.ERROR_RESULT)) {
				LOGGER.warn("Error route update geconstateerd");
				++nrOfFailures;
				if (nrOfFailures >= MAX_TRIES) {
					showBlockApplicationMessage();
				} else {
					showRouteUpdateServicesTriesMessage(nrOfFailures);
				}
			}
		}

		if (result != null) {
			Element root = ((Document) result.getNode()).getDocumentElement();
			NodeList errors = root.getElementsByTagName(getFullTagName(TAG_ERRORS));
			if (errors.getLength() == 0) {
				PvmConfiguration newConfig = buildConfiguration(config.getClientCode(), root);
				if (!configurationEquals(config, newConfig)) {
					saveResultContent(root);
					saveConfiguration(root, newConfig.getClientCode());
				}
				filenames = retrieveFilesFromXml(root);
			} else {
				showErrorMessages(errors);
			}
		}

		return filenames;
	}

	/**
	 * Builds the configuration with the client code and the information from the result of the update request. The
	 * version and file are used from the result.
	 */
	private PvmConfiguration buildConfiguration(String clientCode, Element root) {
		NodeList files = root.getElementsByTagName(getFullTagName(TAG_FILES));
		Element file = (Element) files.item(0).getFirstChild();
		return new PvmConfiguration(clientCode, file.getAttribute(ATTRIBUTE_FILENAME), root
				.getAttribute(ATTRIBUTE_VERSION), webServiceTemplate.getDefaultUri());
	}

	/**
	 * Checks whether a configuration equals another.
	 */
	private boolean configurationEquals(PvmConfiguration cfg1, PvmConfiguration cfg2) {
		return cfg1.getClientCode().equals(cfg2.getClientCode())
				&& cfg1.getVersion().equals(cfg2.getVersion())
				&& cfg1.getFilename().equals(cfg2.getFilename());
	}

	/**
	 * Connects with a server by sending a web request with the clientcode and activationcode. This result is parsed.
	 * In case of an error, for each error a message is shown. Else, the result content zip file is saved and the
	 * configuration in the binary file.
	 */
	private WebServiceRequestStatus connect(final String clientCode, final String activationCode)
			throws WebServiceIOException,
			org.w3c.dom.DOMException, DecoderException {
		DOMResult result = executeActivatationCodeRequest(clientCode, activationCode);
		if (result != null) {
			Element root = ((Document) result.getNode()).getDocumentElement();
			NodeList errors = root.getElementsByTagName(getFullTagName(TAG_ERRORS));
			if (errors.getLength() == 0) {
				saveResultContent(root);
				saveConfiguration(root, clientCode);
				return WebServiceRequestStatus.SUCCESS_RESULT;
			}
			showErrorMessages(errors);
			return WebServiceRequestStatus.ERROR_RESULT;
		}

		return WebServiceRequestStatus.ERROR_RESULT;
	}

	// ---------------------- Web service actions -----------------
	/**
	 * Sends a client code request to the server. First the client code, filename and version are put in the request.
	 * Then it is posted on the server, and the result is retrieved and returned.
	 * 
	 * @param config
	 * @return the result from the server
	 */
	private DOMResult executeClientCodeRequest(final PvmConfiguration config) {
		Document document = XmlUtilities.loadXml(clientCodeRequestXml);
		populateClientRequest(document, config);
		StringBuffer request = XmlUtilities.transformXml(document);
		StreamSource source = new StreamSource(new StringReader(request.toString()));
		DOMResult result = new DOMResult();
		webServiceTemplate.sendSourceAndReceiveToResult(source, result);

		return result;
	}

	/**
	 * Sends a activation code request to the server. First the client code and activation code are put in the request.
	 * Then it is posted on the server, and the result is retrieved and returned.
	 */
	private DOMResult executeActivatationCodeRequest(final String clientCode, final String activationCode) {
		Document document = XmlUtilities.loadXml(activationCodeRequestXml);
		populateActivationRequest(document, clientCode, activationCode);
		DOMResult result = new DOMResult();
		StringBuffer request = XmlUtilities.transformXml(document);
		StreamSource source = new StreamSource(new StringReader(request.toString()));
		webServiceTemplate.sendSourceAndReceiveToResult(source, result);

		return result;
	}

	private void populateActivationRequest(final Document document, final String clientCode,
			final String activationCode) {
		NodeList nodeList = document.getElementsByTagName(getFullTagName(TAG_CLIENT_CODE));
		Node node = nodeList.item(0);
		Node nv = node.getFirstChild();
		nv.setNodeValue(clientCode);

		nodeList = document.getElementsByTagName(getFullTagName(TAG_ACTIVATION_CODE));
		node = nodeList.item(0);
		nv = node.getFirstChild();
		nv.setNodeValue(activationCode);

	}

	private void populateClientRequest(final Document document, final PvmConfiguration config) {
		NodeList nodeList = document.getElementsByTagName(getFullTagName(TAG_CLIENT_CODE));
		Node node = nodeList.item(0);
		Node nv = node.getFirstChild();
		nv.setNodeValue(config.getClientCode());

		nodeList = document.getElementsByTagName(getFullTagName(ATTRIBUTE_FILENAME));
		node = nodeList.item(0);
		nv = node.getFirstChild();
		nv.setNodeValue(config.getFilename());

		nodeList = document.getElementsByTagName(getFullTagName(ATTRIBUTE_VERSION));
		node = nodeList.item(0);
		nv = node.getFirstChild();
		nv.setNodeValue(config.getVersion());

	}

	/**
	 * Saves the content of the result. The content is decoded to a byte array, and written to a file. The file is the
	 * zip file with the updates.
	 */
	private void saveResultContent(final Element root) {
		NodeList files = root.getElementsByTagName(getFullTagName(TAG_FILES));
		if (files != null && files.getLength() > 0) {
			Element file = (Element) files.item(0).getFirstChild();
			Element content = (Element) file.getElementsByTagName(getFullTagName(TAG_CONTENT)).item(0);
			try (FileOutputStream fos = new FileOutputStream(updateZip);) {
				byte[] zipContent = new Base64().decode(content.getFirstChild().getNodeValue().getBytes());
				fos.write(zipContent);
			} catch (FileNotFoundException fnf) {
				LOGGER.error(fnf.getMessage(), fnf);
			} catch (IOException ioe) {
				LOGGER.error(ioe.getMessage(), ioe);
			} catch (DOMException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Retrieves the files associated with the updates, and returns it.
	 */
	private List<String> retrieveFilesFromXml(final Element root) {
		List<String> filenames = new ArrayList<String>();
		NodeList files = root.getElementsByTagName(getFullTagName(TAG_FILES));
		for (int i = 0; i < files.getLength(); i++) {
			Element file = (Element) files.item(i).getFirstChild();
			filenames.add(file.getAttribute(ATTRIBUTE_FILENAME));
		}

		return filenames;
	}

	/**
	 * Saves the configuration in the binary file. The filename is retrieved from the file, the version is retrieved
	 * from the root. The client code is known, the default URL is retrieved from the webservicetemplate. 
	 */
	private void saveConfiguration(final Element root, final String clientCode) {
		NodeList files = root.getElementsByTagName(getFullTagName(TAG_FILES));
		Element file = (Element) files.item(0).getFirstChild();

		binaryConfigurationService.saveConfigurationToBinary(new PvmConfiguration(clientCode, file
				.getAttribute(ATTRIBUTE_FILENAME), root.getAttribute(ATTRIBUTE_VERSION), webServiceTemplate
				.getDefaultUri()));
	}

	// ------------------------ Messages  -------------------- //
	
	private void showBlockApplicationMessage() {
		if (!consoleApp) {
			JOptionPane.showMessageDialog(null, translator.getText(KEY_WS_APP_BLOCKED), translator
					.getText(KEY_WS_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);

		}else {
			System.out.println(translator.getText(KEY_WS_ERROR_TITLE) + ": " + translator.getText(KEY_WS_APP_BLOCKED));
		}
		blockApplication();
		closeApplication();
	}

	private void showNoConfigurationNoActiveMessage() {
		if (!consoleApp) {
			JOptionPane.showMessageDialog(null, translator.getText(KEY_WS_NO_CONFIG), translator
					.getText(KEY_WS_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
		} else {
			System.out.println(translator.getText(KEY_WS_ERROR_TITLE) + ": " + translator.getText(KEY_WS_NO_CONFIG));
		}
		closeApplication();
	}

	private void showRouteUpdateServicesTriesMessage(int tries) {
		String message = translator.getText(KEY_WS_NR_TRIES_MSG) + String.valueOf(MAX_TRIES - tries);

		if (!consoleApp) {
			JOptionPane.showMessageDialog(null, message, translator.getText(KEY_WS_ERROR_TITLE),
					JOptionPane.ERROR_MESSAGE);
		} else {
			System.out.println(translator.getText(KEY_WS_ERROR_TITLE) + ": " + message);
		}
	}

	private void showNoConnectionMessage() {
		if (!consoleApp) {
			JOptionPane.showMessageDialog(null, translator.getText(KEY_WS_NO_CONNECTION), translator
					.getText(KEY_WS_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
		} else {
			System.out.println(translator.getText(KEY_WS_ERROR_TITLE) + ": " + translator.getText(KEY_WS_NO_CONNECTION));
		}
	}

	private void showErrorMessages(final NodeList errors) {
		for (int i = 0; i < errors.getLength(); i++) {
			Element e = (Element) errors.item(i).getFirstChild();
			String message = translator.getTextOrDefault(e.getAttribute(ATTRIBUTE_ERROR_NO), e
					.getAttribute(ATTRIBUTE_ERROR_DESCRIPTION));
			if (!consoleApp) {
				JOptionPane.showMessageDialog(null, message,
						translator.getText(KEY_WS_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
			} else {
				System.out.println(translator.getText(KEY_WS_ERROR_TITLE) + ": " + message);
			}
		}
	}

	/**
	 * Checks if the application is blocked. If so, it shows a message. After that, it stops the application.
	 */
	private void checkIfApplicationIsBlocked() {
		if (ApplicationStatus.BLOCKED.equals(binaryConfigurationService.readApplicationStatusFromBinary())) {
			if (!consoleApp) {
				JOptionPane.showMessageDialog(null, translator.getText(KEY_WS_APP_BLOCKED), translator
						.getText(KEY_WS_ERROR_TITLE), JOptionPane.ERROR_MESSAGE);
			} else {
				System.out.println(translator.getText(KEY_WS_ERROR_TITLE) + ": " + translator.getText(KEY_WS_APP_BLOCKED));
			}
			closeApplication();
		}
	}

	// --------------- Helper methods --------------- //
	private void blockApplication() {
		binaryConfigurationService.saveApplicationStatusToBinary(ApplicationStatus.BLOCKED);
	}

	private void closeApplication() {
		System.exit(0);
	}

	private String getFullTagName(final String tagName) {
		return NAMESPACE_PREFIX + ":" + tagName;
	}

	// --------------- injections --------------- //

	public void setTranslator(final Translator translator) {
		this.translator = translator;
	}

	public void setWebServiceTemplate(final WebServiceTemplate webServiceTemplate) {
		this.webServiceTemplate = webServiceTemplate;
	}

	public void setClientCodeRequestXml(final String clientCodeRequestXml) {
		this.clientCodeRequestXml = clientCodeRequestXml;
	}

	public void setActivationCodeRequestXml(final String activationCodeRequestXml) {
		this.activationCodeRequestXml = activationCodeRequestXml;
	}

	public void setBinaryConfigurationService(final BinaryConfigurationService binaryConfigurationService) {
		this.binaryConfigurationService = binaryConfigurationService;
	}

	@Override
	public void setUpdateZip(File updateZip) {
		this.updateZip = updateZip;

	}

	@Override
	public void setDefaultUri(String defaultUri) {
		webServiceTemplate.setDefaultUri(defaultUri);
	}

	@Override
	public void setConsoleApp(boolean consoleApp) {
		this.consoleApp = consoleApp;
	}
}
