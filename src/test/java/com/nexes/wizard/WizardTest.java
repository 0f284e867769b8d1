/*
 * Builds a wizard of three screens, A, B and C, whose hooks write entries to a shared log, clicks
 * its buttons on the Swing event thread, and compares the log with the expected order of hooks,
 * button states and exit codes. The overridden exit logs the code instead of running the wizard's
 * own exit. The Back, Next and Cancel buttons are found by their captions inside the wizard frame,
 * so newWizard must finish before any screen logs. AppExit is a singleton shared by both tests, so
 * its exit code is reset after each test.
 */
package com.nexes.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import nl.dorvolio.syrira.pvm.AppExit;
import nl.dorvolio.syrira.pvm.AppExitCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Drives a wizard of three screens the way the PVM's screens use it (needs a display; CI runs
 * under Xvfb).
 */
class WizardTest {

    /**
     * Filled by the screens and by the overridden exit; the assertions compare its entries in
     * order.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * Set in newWizard before any screen is registered, because Screen.log reads all three buttons
     * and would fail while they are still null.
     */
    private JButton back;
    private JButton next;
    private JButton cancel;

    /** A screen that logs its hooks with the button states and whether its card is showing. */
    private class Screen extends WizardPanelDescriptor {
        /**
         * Returned as this screen's back and next targets; null means no back target, as screen A
         * has.
         */
        private final Object backId;
        private final Object nextId;

        Screen(String id, Object backId, Object nextId) {
            this.backId = backId;
            this.nextId = nextId;
            setPanelDescriptorIdentifier(id);
            setPanelComponent(new JPanel());
        }

        /**
         * Gives entries such as "B.display shown=false back=true next=true:Volgende cancel=true",
         * taken at the moment the hook runs.
         */
        private void log(String hook) {
            log.add(getPanelDescriptorIdentifier() + "." + hook + " shown=" + getPanelComponent().isVisible()
                    + " back=" + back.isEnabled() + " next=" + next.isEnabled() + ":" + next.getText()
                    + " cancel=" + cancel.isEnabled());
        }

        @Override
        public Object getBackPanelDescriptor() {
            return backId;
        }

        @Override
        public Object getNextPanelDescriptor() {
            return nextId;
        }

        @Override
        public void aboutToDisplayPanel() {
            log("display");
        }

        @Override
        public void displayingPanel() {
            log("displaying");
        }

        /**
         * Logs no button states, only that the screen is being left.
         */
        @Override
        public void aboutToHidePanel() {
            log.add(getPanelDescriptorIdentifier() + ".hide");
        }
    }

    private Wizard newWizard() {
        // The four captions are also the texts button() searches for; the tests expect Next to
        // read "Voltooien" on screen C, whose next target is FINISH.
        Wizard wizard = new Wizard("Vorige", "Volgende", "Annuleren", "Voltooien") {
            @Override
            protected void exit(AppExitCode exitCode) {
                log.add("exit " + exitCode.value());
            }
        };
        // The second test expects this code, logged as "exit 1", for both Cancel and closing the
        // window.
        wizard.setExitCodeOnAbort(AppExitCode.EXIT_CODE_CANCEL);
        back = button(wizard.getWizardFrame(), "Vorige");
        next = button(wizard.getWizardFrame(), "Volgende");
        cancel = button(wizard.getWizardFrame(), "Annuleren");

        wizard.registerWizardPanel("A", new Screen("A", null, "B"));
        // B disables Cancel only after its display entry is logged, so the log shows cancel=true
        // at display and cancel=false at displaying; back on A, Cancel is enabled again.
        wizard.registerWizardPanel("B", new Screen("B", "A", "C") {
            @Override
            public void aboutToDisplayPanel() {
                super.aboutToDisplayPanel();
                // like the processing screen
                getWizard().setCancelButtonEnabled(false);
            }
        });
        // C renames Next through the wizard's property listener after logging, so display shows
        // "Voltooien" and displaying shows "Afbreken".
        wizard.registerWizardPanel("C", new Screen("C", "B", WizardPanelDescriptor.FINISH) {
            @Override
            public void aboutToDisplayPanel() {
                super.aboutToDisplayPanel();
                // like the summary screen after a failed run
                getWizard().propertyChange(new PropertyChangeEvent(this, "nextButtonTextProperty", null, "Afbreken"));
            }
        });
        return wizard;
    }

    /**
     * Searches the component tree depth first and returns the first button whose text matches, or
     * null when there is none.
     */
    private static JButton button(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof JButton b && text.equals(b.getText())) {
                return b;
            }
            if (c instanceof Container inner) {
                JButton found = button(inner, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @AfterEach
    void resetExitCode() {
        // Keeps a code set by one test from being seen by the next.
        AppExit.instance().setExitCode(AppExitCode.EXIT_CODE_UNDEFINED);
    }

    @Test
    void nextBackAndFinishFollowTheScreensAndFinishEndsWithTheRunsExitCode() throws Exception {
        // Skips the test rather than failing it where no display is available.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // invokeAndWait runs every click on the event thread and returns only after all of them
        // are done, so the log is complete when the assertion runs.
        SwingUtilities.invokeAndWait(() -> {
            Wizard wizard = newWizard();
            wizard.setCurrentPanel("A");
            // A to B, back to A, then A to B to C.
            next.doClick();
            back.doClick();
            next.doClick();
            next.doClick();
            // Set just before Finish; the expected "exit 25" shows that Finish ends with the code
            // of the run, not the abort code.
            AppExit.instance().setExitCode(AppExitCode.EXIT_CODE_NON_FATAL_VALIDATION_ERR);
            next.doClick();
        });

        // The first card added starts visible; every later one is shown between display and displaying.
        assertEquals(List.of(
                "A.display shown=true back=false next=true:Volgende cancel=true",
                "A.displaying shown=true back=false next=true:Volgende cancel=true",
                "A.hide",
                "B.display shown=false back=true next=true:Volgende cancel=true",
                "B.displaying shown=true back=true next=true:Volgende cancel=false",
                "B.hide",
                "A.display shown=false back=false next=true:Volgende cancel=true",
                "A.displaying shown=true back=false next=true:Volgende cancel=true",
                "A.hide",
                "B.display shown=false back=true next=true:Volgende cancel=true",
                "B.displaying shown=true back=true next=true:Volgende cancel=false",
                "B.hide",
                "C.display shown=false back=true next=true:Voltooien cancel=true",
                "C.displaying shown=true back=true next=true:Afbreken cancel=true",
                "C.hide",
                "exit 25"), log);
    }

    @Test
    void cancelAndClosingTheWindowEndWithTheAbortCode() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        AppExit.instance().setExitCode(AppExitCode.EXIT_CODE_SUCCESS);
        SwingUtilities.invokeAndWait(() -> {
            Wizard wizard = newWizard();
            wizard.setCurrentPanel("A");
            // Drops the entries from showing A, so only the cancel and close entries remain.
            log.clear();
            // Each of the two actions is expected to log A.hide followed by the abort code.
            cancel.doClick();
            wizard.getWizardFrame().dispatchEvent(new WindowEvent(wizard.getWizardFrame(), WindowEvent.WINDOW_CLOSING));
        });

        assertEquals(List.of("A.hide", "exit 1", "A.hide", "exit 1"), log);
    }
}
