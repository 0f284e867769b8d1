/*
 * Asks an online version service whether this build is current, turns the answer into a result for
 * the pre-execution processor, and exposes the last check to reports. A skipped check or an
 * up-to-date version yields null, and a connection failure yields a non-fatal warning. A newer
 * version yields a warning that becomes fatal, with the new-version exit code, when the update is
 * mandatory or the service is stopped or suspended. In exit-always mode every outcome becomes
 * fatal, so the processor halts after this check. The checker created by execute is kept in
 * lastCheck and reused by addContribution.
 */
package nl.dorvolio.syrira.pvm.preexecution.impl;

import java.net.URI;
import java.util.Map;

import nl.dorvolio.syrira.core.util.OnlineVersionCheck;
import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.preexecution.PreExecutionProcess;
import nl.dorvolio.syrira.pvm.preexecution.PreExecutionProcessor;
import nl.dorvolio.syrira.pvm.preexecution.ProcessResult;
import nl.dorvolio.syrira.pvm.reporting.ReportContributor;
import nl.dorvolio.syrira.pvm.util.PropertiesUtil;
import nl.dorvolio.syrira.pvm.i18n.ITranslator;
import nl.syrira.core.util.http.HttpProxyClient;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionCheck implements PreExecutionProcess, ReportContributor {

    private final static Logger LOGGER = LoggerFactory.getLogger(VersionCheck.class);

    private ITranslator translator;
    private String currentPvmVersion;
    private String serviceVersionCheckUrl;
    private HttpProxyClient httpProxyClient;
    /**
     * Set by execute, or created by addContribution when execute has not run, so a report has a
     * check to show.
     */
    private OnlineVersionCheck lastCheck;
    private PropertiesUtil propertiesUtil;
    /**
     * Kept as a field because createVersionCheckMessage writes the url and link text into it; it
     * is only set on the new-version path.
     */
    private ProcessResult processResult;

    /**
     * When true, every outcome becomes a fatal result so processing stops after this check.
     */
    private boolean exitAlwaysMode = false;

    @Override
    public ProcessResult execute() {
        LOGGER.info("Executing pre-execution process: version check (this is version {})", currentPvmVersion);
        // Each execute creates a fresh checker, which has already queried the service by the time
        // it is returned.
        OnlineVersionCheck onlineVersionChecker = createOnlineVersionChecker();
        lastCheck = onlineVersionChecker;
        if (onlineVersionChecker.isVersionCheckSkipped()) {
            LOGGER.info("Skipping version check.");
            return nullOrExitZero();
        }

        if (onlineVersionChecker.isConnectionError()) {
            LOGGER.warn("Error while checking version: {}", onlineVersionChecker.getErrorMessage(), onlineVersionChecker.getError());
            ProcessResult stubResult = new ProcessResult();
            setResultTitle(stubResult);
            // The message template gets only the host part of the configured url, plus the error
            // text; a TLS failure selects its own template.
            stubResult.setMessage(String.format(translator.getText(onlineVersionChecker.isTlsError() ? "version.check.connectionerror.tls" : "version.check.connectionerror"),
                    URI.create(serviceVersionCheckUrl).getHost(), onlineVersionChecker.getError().toString()));
            // Marked non-fatal explicitly so that exit-always mode can still promote it below.
            stubResult.setFatal(false);
            return nonFatalOrExitZero(stubResult);
        }

        if (onlineVersionChecker.isNewVersionAvailable()) {
            final String newestAvailableAppVersion = onlineVersionChecker.getNewestAvailableAppVersion();
            LOGGER.info("PVM version {} does not match version {}", currentPvmVersion, newestAvailableAppVersion);

            processResult = new ProcessResult();
            setResultTitle(processResult);

            // A mandatory update, a suspended service or a stopped service makes the result fatal
            // with the new-version exit code.
            if (isFatal(onlineVersionChecker)) {
                processResult.setMessage(createVersionCheckMessage(onlineVersionChecker));
                processResult.setFatal(true);
                processResult.setReturnCode(AppExitCode.EXIT_CODE_NEW_VERSION.value());
            } else {
                // An optional update gets a generic message with no url and stays non-fatal unless
                // exit-always mode applies.
                processResult.setMessage(translator.getText("version.check.nomatch"));
            }
            return nonZeroExit(processResult);
        }
        return nullOrExitZero();
    }

    private void setResultTitle(ProcessResult stubResult) {
        stubResult.setTitle(translator.getText("version.check.title"));
    }

    private ProcessResult nonZeroExit(ProcessResult processResult) {
        // Exit-always mode promotes a non-fatal new-version warning to fatal with the new-version
        // exit code; a result that is already fatal keeps its code.
        if (exitAlwaysMode && !processResult.isFatal()) {
            processResult.setFatal(true);
            processResult.setReturnCode(AppExitCode.EXIT_CODE_NEW_VERSION.value());
        }
        return processResult;
    }

    private ProcessResult nonFatalOrExitZero(ProcessResult processResult) {
        if (!processResult.isFatal() && exitAlwaysMode) {
            processResult.setFatal(true);
            // In exit-always mode a connection error stops with PROCESSING_ERROR_EXIT_ZERO rather
            // than the new-version code.
            processResult.setReturnCode(PreExecutionProcessor.PROCESSING_ERROR_EXIT_ZERO);
        }
        return processResult;
    }

    private ProcessResult nullOrExitZero() {
        // Without exit-always mode there is nothing to report; with it, a fatal result still stops
        // the run, using the exit-zero code.
        if (exitAlwaysMode) {
            ProcessResult result = new ProcessResult();
            setResultTitle(result);
            result.setReturnCode(PreExecutionProcessor.PROCESSING_ERROR_EXIT_ZERO);
            result.setMessage("version checked: at " + currentPvmVersion + ", up to date (exit without processing)");
            result.setFatal(true);
            return result;
        }
        return null;
    }

    private String createVersionCheckMessage(OnlineVersionCheck onlineVersionChecker) {
        // The default key covers a plain mandatory update, whose url stays null; stopped takes
        // precedence over suspended when both hold.
        String key = "version.check.nomatch.mandatory";
        String text = null;
        String url = null;

        if (onlineVersionChecker.isStopped() || onlineVersionChecker.isSuspended()) {
            key = onlineVersionChecker.isStopped() ? "version.check.stopped" : "version.check.suspended";
            // The service returns a pair: the message at index 0 and the url at index 1.
            text = onlineVersionChecker.getMessageAndURLForStoppedOrSuspended()[0];
            url = onlineVersionChecker.getMessageAndURLForStoppedOrSuspended()[1];
        }

        // return url for pop-up
        processResult.setUrl(url);
        processResult.setUrlText(getAnchorText());
        // Service-provided text wins over the translated key unless it is blank.
        return StringUtils.defaultIfBlank(text, translator.getText(key));
    }

    private String getAnchorText() {
        // The dedicated anchor translation is used when present, otherwise the generic anchor key.
        String keyForAnchorText = translator.isTranslationAvailable("version.check.suspendedOrStopped.anchor") ?
                "version.check.suspendedOrStopped.anchor" : "wizard.screen1.genericAnchor";
        return translator.getText(keyForAnchorText);
    }

    private boolean isFatal(OnlineVersionCheck onlineVersionCheck) {
        return onlineVersionCheck.isNewVersionMandatory() || onlineVersionCheck.isSuspended() || onlineVersionCheck.isStopped();
    }

    private OnlineVersionCheck createOnlineVersionChecker() {
        OnlineVersionCheck onlineVersionCheck = new OnlineVersionCheck();
        onlineVersionCheck.setHttpProxyClient(httpProxyClient);
        onlineVersionCheck.setServiceVersionCheckUrl(serviceVersionCheckUrl);
        onlineVersionCheck.setCurrentAppVersion(currentPvmVersion);
        // Without a properties helper, no cache directory is set on the checker.
        if (propertiesUtil != null)
            onlineVersionCheck.setCacheDir(propertiesUtil.getAppDataDir());
        // The results are read right after creation, so this call comes last, once every setting
        // is in place.
        onlineVersionCheck.onApplicationEvent(null);
        return onlineVersionCheck;
    }

    public void setTranslator(ITranslator translator) {
        this.translator = translator;
    }

    public void setCurrentPvmVersion(String currentPvmVersion) {
        this.currentPvmVersion = currentPvmVersion;
    }

    public void setServiceVersionCheckUrl(String serviceVersionCheckUrl) {
        this.serviceVersionCheckUrl = serviceVersionCheckUrl;
    }

    public void setHttpProxyClient(HttpProxyClient httpProxyClient) {
        this.httpProxyClient = httpProxyClient;
    }

    @Override
    public String addContribution(Map<String, Object> reportContext) {
        // Falls back to a fresh check when execute has not run before the report is built.
        if (lastCheck == null) {
            lastCheck = createOnlineVersionChecker();
        }
        reportContext.put("versionCheck", lastCheck);
        // Returns the key under which the checker was stored in the report context.
        return "versionCheck";
    }

    public void setPropertiesUtil(PropertiesUtil propUtil) {
        this.propertiesUtil = propUtil;
    }

    public void setExitAlwaysMode(boolean exitAlwaysMode) {
        this.exitAlwaysMode = exitAlwaysMode;
    }
}
