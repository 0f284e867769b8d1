/*
 * Turns the message from an online version check into a non-fatal validation description with an
 * optional URL. Each validate call builds a fresh OnlineVersionCheck from the injected client,
 * check URL and current version. When a PropertiesUtil is present, its application data directory
 * is set as the cache dir. The returned message and URL are copied into fields. A blank message
 * means no warning, and the result is stored for getValidationError.
 */
package nl.dorvolio.syrira.pvm.service.validator.impl;

import nl.dorvolio.syrira.core.util.OnlineVersionCheck;
import nl.dorvolio.syrira.pvm.service.validator.CertificateValidator;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.syrira.core.util.http.HttpProxyClient;
import nl.dorvolio.syrira.pvm.core.ValidationDescription;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validator that displays a (dismissible) warning to the user with the message from the online version check.
 * @see OnlineVersionCheck
 */
public class OnlineAlertTrigger implements CertificateValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineAlertTrigger.class);
    private String currentVersion;
    private String serviceVersionCheckUrl;
    private HttpProxyClient httpProxyClient;
    private PropertiesUtil propertiesUtil;
    private String URL;
    private String message;
    /**
     * Forwarded to getMessageAndURLForCurrentVersion and shown as "(prio)" in the log line.
     */
    private boolean priority = false;

    private ValidationDescription validationError = null;
    /**
     * Compared in logMessage to throttle logging; the initial zero lets the first message be
     * logged at once.
     */
    private long lastLogMessage = 0; // time in ms

    @Override
    public ValidationDescription validate(String certificatePath, String password) {
        OnlineVersionCheck onlineVersionCheck = createOnlineVersionChecker();
        // If initializeMessage fails, message and URL keep the values from the last successful
        // call, so an earlier alert is still reported.
        initializeMessage(priority, onlineVersionCheck);
        if (!StringUtils.isBlank(message)) {
            validationError = new ValidationDescription(0, null, message, null, null, false, URL);
        } else {
            validationError = null;
        }

        return validationError;
    }

    @Override
    public ValidationDescription getValidationError() {
        return validationError;
    }

    private OnlineVersionCheck createOnlineVersionChecker() {
        OnlineVersionCheck result = new OnlineVersionCheck();
        result.setHttpProxyClient(httpProxyClient);
        result.setServiceVersionCheckUrl(serviceVersionCheckUrl);
        result.setCurrentAppVersion(currentVersion);
        if(propertiesUtil != null) {
            result.setCacheDir(propertiesUtil.getAppDataDir());
        }
        return result;
    }

    /**
     * Loads the message and URL that should be presented to the user, using the {@link OnlineVersionCheck}.
     */
    protected void initializeMessage(boolean priority, OnlineVersionCheck onlineVersionCheck) {
        try {
            onlineVersionCheck.onApplicationEvent(null);
            String[] array;
            // Element 0 becomes the message and element 1 the URL; logMessage copes with either
            // being null.
            array = onlineVersionCheck.getMessageAndURLForCurrentVersion(priority);
            logMessage(array, priority);
            setMessage(array[0]);
            setURL(array[1]);
        } catch(Exception e) {
            // Any exception is logged at info level and swallowed, so validate still returns a
            // result built from the current fields.
            LOGGER.info("Not letting this exception block the user: {}", e.getMessage());
        }
    }

    protected void logMessage(String[] array, boolean priority) {
        // The validator is called often, so log the message at most once per 5 seconds.
        if (array[0] != null && (System.currentTimeMillis() - lastLogMessage > 5000)) {
            // Example: a message logged at t=0 ms is not logged again at t=3000 ms but is at
            // t=5001 ms. A null URL is left out of the line instead of printing "null".
            LOGGER.warn("Attention please{}: {}{}", priority?" (prio)":"", array[0], (array[1]==null?"":" "+array[1]));
            lastLogMessage = System.currentTimeMillis();
        }
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public void setHttpProxyClient(HttpProxyClient httpProxyClient) {
        this.httpProxyClient = httpProxyClient;
    }

    public void setServiceVersionCheckUrl(String serviceVersionCheckUrl) {
        this.serviceVersionCheckUrl = serviceVersionCheckUrl;
    }

    public void setPropertiesUtil(PropertiesUtil propUtil) {
        this.propertiesUtil = propUtil;
    }

    public void setPriority(boolean priority) {
        this.priority = priority;
    }
}
