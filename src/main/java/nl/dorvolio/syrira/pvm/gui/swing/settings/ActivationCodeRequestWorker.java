/*
 * Requests an activation code off the event dispatch thread and reports the outcome back to a
 * NewCertificatePanel. doInBackground first asks the CertificateService whether requests are
 * enabled, then calls requestAC, which fills the output fields from the returned properties or
 * from a ClientErrorException. done runs on the event dispatch thread after the background work
 * ends, and hands the panel either the code or the error code and message.
 */
package nl.dorvolio.syrira.pvm.gui.swing.settings;

import java.util.Properties;

import javax.swing.SwingWorker;

import nl.syrira.client.ClientErrorException;
import nl.dorvolio.syrira.pvm.service.certificate.CertificateService;
import nl.syrira.core.certificate.ActivationcodeRequest;

import org.apache.commons.lang3.StringUtils;

class ActivationCodeRequestWorker extends SwingWorker<Void, Void> {

    private final CertificateService certificateService;
    private final NewCertificatePanel panel;
    private final ActivationcodeRequest acr;
    private final String commonName;

    // Output
    private String activationcode;
    private boolean success = false;
    /**
     * Volatile because isResponseReceived may be polled from another thread. It becomes true only
     * once the service call has returned, even when the server reported failure.
     */
    private volatile boolean responseReceived = false;
    private int errorCode;
    private String errorMessage;

    ActivationCodeRequestWorker(ActivationcodeRequest acr, String name, NewCertificatePanel panel, CertificateService service) {
        this.certificateService = service;
        this.panel = panel;
        this.commonName = name;
        this.acr = acr;
    }

    @Override
    protected Void doInBackground() {
        if (isActivationcodeRequestEnabled()) {
            requestAC();
        } else {
            // Disabled requests skip the service call, so success stays false and done reports
            // this code and message.
            errorCode = 3001;
            errorMessage = "server unable";
        }
        return null;
    }

    @Override
    protected void done() {
        // The success flag alone is not enough. A success response without a non-blank "ac" value
        // also takes the failure path, with errorCode still 0 and errorMessage null.
        if (success && StringUtils.isNoneBlank(activationcode)) {
            panel.lockNewActivationCode(commonName, activationcode, true);
        } else {
            panel.activationcodeRequestFailed(commonName, errorCode, errorMessage);
        }
    }

    private void requestAC() {
        try {
            Properties props = certificateService.requestActivationcode(acr);
            responseReceived = true;
            // A missing "success" property counts as false, and parseBoolean gives false for any
            // text other than "true" in any case.
            success = Boolean.parseBoolean(props.getProperty("success", "false"));
            if (success) {
                activationcode = props.getProperty("ac");
            } else {
                // These defaults apply when the server answers without error details: the given
                // message text and code 3000.
                errorMessage = props.getProperty("errorMessage", "Server did not understand our request.");
                errorCode = Integer.parseInt(props.getProperty("errorCode", "3000"));
            }
        } catch (ClientErrorException e) {
            errorCode = 3002;
            errorMessage = e.getMessage();
        }
    }

    public boolean isResponseReceived() {
        return responseReceived;
    }

    private boolean isActivationcodeRequestEnabled() {
        return certificateService.isActivationcodeRequestEnabled();
    }

}
