/*
 * Runs the configured pre-execution processes in list order and turns their results into an exit
 * code. A null result means nothing to report. Any other result is shown either as a console line
 * or as a modal Swing warning dialog with an optional clickable link. The first fatal result stops
 * the loop and its return code becomes the outcome; otherwise PROCESSING_OK is returned.
 */
package nl.dorvolio.syrira.pvm.preexecution.impl;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;

import nl.dorvolio.syrira.pvm.preexecution.PreExecutionProcess;
import nl.dorvolio.syrira.pvm.preexecution.PreExecutionProcessor;
import nl.dorvolio.syrira.pvm.preexecution.ProcessResult;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreExecutionProcessorImpl implements PreExecutionProcessor {

    private final static Logger LOGGER = LoggerFactory.getLogger(PreExecutionProcessorImpl.class);

    /**
     * Processes run in this order; setPreExecutionProcess appends to the list, while
     * setPreExecutionProcesses replaces it, dropping anything appended before.
     */
    private List<PreExecutionProcess> preExecutionProcesses = new ArrayList<>();

    @Override
    public int execute(boolean runsInConsole) {

        int returncode = PROCESSING_OK;
        for (PreExecutionProcess preExecutionProcess : preExecutionProcesses) {
            ProcessResult processResult = preExecutionProcess.execute();
            if (processResult == null) {
                continue;
            }

            // The result is shown before the fatal test, so a fatal result is still displayed.
            if (!runsInConsole) {
                showGUIWarning(processResult.getTitle(), processResult.getMessage(), processResult.getUrl(), processResult.getUrlText());
            } else {
                showConsoleWarningAndHandleMessage(processResult.getMessage(), processResult.getUrl());
            }

            // Example: if the second of three processes returns a fatal result with code -1234,
            // the third never runs and -1234 is returned; non-fatal results leave the code
            // unchanged.
            if (processResult.isFatal()) {
                returncode = processResult.getReturnCode();
                break;
            }
        }
        return returncode;
    }

    private void showGUIWarning(String title, String message, String url, String urlText) {
        handleMessage(JOptionPane.WARNING_MESSAGE, title, message, url, urlText);
        LOGGER.warn("{} {}", message, url);
    }

    private void showConsoleWarningAndHandleMessage(String message, String url) {
        // A blank url prints only the message; otherwise the url follows after a space.
        System.out.println(StringUtils.isBlank(url) ? message : message + " " + url);
        LOGGER.warn("{} {}", message, url);
    }

    private void handleMessage(final int type, String windowTitle, String message, String url, String urlText) {
        JEditorPane jEditorPane;

        if (StringUtils.isBlank(url)) {
            // Newlines become br tags because the pane renders HTML; the message is inserted
            // as-is, so any markup in it is interpreted.
            jEditorPane = new JEditorPane("text/html", "<html><body>" + message.replaceAll("\n", "<br/>") + "</body></html>");
        } else {
            // With a url, a link is appended whose text falls back to "link" when urlText is
            // blank.
            jEditorPane = new JEditorPane("text/html", "<html><body>" + message.replaceAll("\n", "<br/>") + "<br><a href=\"" + url + "\">" + StringUtils.defaultIfBlank(urlText, "link") + "</a></body></html>");
        }

        // handle link events
        jEditorPane.addHyperlinkListener(e -> {
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                // Activating the link opens its URL in the system browser; failures are only
                // logged at info level, with the configured url.
                try {
                    // open url in browser
                    Desktop.getDesktop().browse(e.getURL().toURI());
                } catch (IOException | URISyntaxException ex) {
                    LOGGER.info("Failed to handle hyperlink: {}", url, ex);
                }
            }
        });
        jEditorPane.setEditable(false);
        // A null background lets the pane take on its parent's background.
        jEditorPane.setBackground(null);
        // required for font
        jEditorPane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);

        // handle font
        jEditorPane.setFont(new JLabel().getFont());

        // The dialog has no parent window and blocks until the user closes it.
        JOptionPane.showMessageDialog(null, jEditorPane, windowTitle, type);
    }

    public void setPreExecutionProcess(PreExecutionProcess preExecutionProcess) {
        preExecutionProcesses.add(preExecutionProcess);
    }

    public void setPreExecutionProcesses(List<PreExecutionProcess> preExecutionProcesses) {
        this.preExecutionProcesses = preExecutionProcesses;
    }
}
