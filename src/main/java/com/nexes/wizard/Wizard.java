package com.nexes.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.WindowConstants;

import nl.dorvolio.syrira.pvm.AppExit;
import nl.dorvolio.syrira.pvm.AppExitCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A frame that shows one registered screen ({@link WizardPanelDescriptor}) at a time, with Back,
 * Next (Finish on the last screen) and Cancel buttons. Finish ends the program with the run's exit
 * code from {@link AppExit}; Cancel and closing the window end it with the abort code.
 */
public class Wizard implements PropertyChangeListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(Wizard.class);

    /**
     * Property name whose new value becomes the text of the Next/Finish button.
     */
    private static final String NEXT_BUTTON_TEXT_PROPERTY = "nextButtonTextProperty";

    private final JFrame wizardFrame = new JFrame();
    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);
    private final JButton backButton;
    private final JButton nextButton;
    private final JButton cancelButton;
    private final String nextText;
    private final String finishText;
    private final Map<Object, WizardPanelDescriptor> panels = new HashMap<>();
    private WizardPanelDescriptor currentPanel;
    private AppExitCode exitCodeOnAbort = AppExitCode.EXIT_CODE_CANCEL;

    /**
     * Builds the frame with the card area and the three buttons.
     */
    public Wizard(String backText, String nextText, String cancelText, String finishText) {
        this.nextText = nextText;
        this.finishText = finishText;
        backButton = new JButton(backText);
        nextButton = new JButton(nextText);
        cancelButton = new JButton(cancelText);

        backButton.addActionListener(e -> setCurrentPanel(currentPanel.getBackPanelDescriptor()));
        nextButton.addActionListener(e -> next());
        cancelButton.addActionListener(e -> end(exitCodeOnAbort));

        JPanel buttonBox = new JPanel();
        buttonBox.setLayout(new BoxLayout(buttonBox, BoxLayout.X_AXIS));
        buttonBox.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(backButton);
        buttonBox.add(Box.createHorizontalStrut(10));
        buttonBox.add(nextButton);
        buttonBox.add(Box.createHorizontalStrut(30));
        buttonBox.add(cancelButton);

        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(new JSeparator(), BorderLayout.NORTH);
        buttonPanel.add(buttonBox, BorderLayout.CENTER);

        wizardFrame.getContentPane().setLayout(new BorderLayout());
        wizardFrame.getContentPane().add(cardPanel, BorderLayout.CENTER);
        wizardFrame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // Closing the window is the same as Cancel.
        wizardFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        wizardFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                end(exitCodeOnAbort);
            }
        });
    }

    public JFrame getWizardFrame() {
        return wizardFrame;
    }

    /**
     * Adds the descriptor's component as a card under the given identifier and links the
     * descriptor to this wizard.
     */
    public void registerWizardPanel(Object id, WizardPanelDescriptor descriptor) {
        cardPanel.add(descriptor.getPanelComponent(), id.toString());
        panels.put(id, descriptor);
        descriptor.setWizard(this);
    }

    /**
     * Moves to the screen registered under the given identifier: the current screen's
     * aboutToHidePanel, the buttons reset from the new screen's back and next, its
     * aboutToDisplayPanel, the card shown, then its displayingPanel.
     */
    public void setCurrentPanel(Object id) {
        WizardPanelDescriptor panel = panels.get(id);
        if (panel == null) {
            throw new IllegalArgumentException("No wizard panel registered as " + id);
        }
        if (currentPanel != null) {
            currentPanel.aboutToHidePanel();
        }
        currentPanel = panel;
        LOGGER.debug("Showing wizard panel {}", id);

        Object nextId = panel.getNextPanelDescriptor();
        backButton.setEnabled(panel.getBackPanelDescriptor() != null);
        nextButton.setEnabled(nextId != null);
        nextButton.setText(nextId == WizardPanelDescriptor.FINISH ? finishText : nextText);
        cancelButton.setEnabled(true);

        panel.aboutToDisplayPanel();
        cardLayout.show(cardPanel, id.toString());
        panel.displayingPanel();
    }

    /**
     * Makes the frame visible and returns at once.
     */
    public void showFrame() {
        wizardFrame.setVisible(true);
    }

    public void setNextFinishButtonEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    public void setBackButtonEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
    }

    public void setCancelButtonEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }

    /**
     * The exit code for Cancel and for closing the window: the controller's abort code.
     */
    public void setExitCodeOnAbort(AppExitCode exitCodeOnAbort) {
        this.exitCodeOnAbort = exitCodeOnAbort;
    }

    /**
     * Handles "nextButtonTextProperty": its new value becomes the Next/Finish button's text.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (NEXT_BUTTON_TEXT_PROPERTY.equals(evt.getPropertyName())) {
            nextButton.setText(String.valueOf(evt.getNewValue()));
        }
    }

    private void next() {
        Object nextId = currentPanel.getNextPanelDescriptor();
        if (nextId == WizardPanelDescriptor.FINISH) {
            // The processing screen has stored the run's exit code.
            end(AppExit.instance().getExitCode());
        } else {
            setCurrentPanel(nextId);
        }
    }

    /**
     * The current screen's aboutToHidePanel (the summary screen cleans the working folder there),
     * then the frame is closed and the program ends.
     */
    private void end(AppExitCode exitCode) {
        if (currentPanel != null) {
            currentPanel.aboutToHidePanel();
        }
        wizardFrame.dispose();
        exit(exitCode);
    }

    /**
     * Ends the program with the given code.
     */
    protected void exit(AppExitCode exitCode) {
        LOGGER.info("Wizard ends the program with exit code {} ({})", exitCode.value(), exitCode.description());
        System.exit(exitCode.value());
    }
}
