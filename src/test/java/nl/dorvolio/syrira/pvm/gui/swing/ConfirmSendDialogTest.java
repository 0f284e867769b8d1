/*
 * Shows a ConfirmSendDialog for one Destination that has only a name, using a Translator loaded
 * from two in-memory keys, then aborts it the way a user would. confirm() blocks while the modal
 * dialog is open, so it runs on a pool thread while the test thread polls for the showing JDialog.
 * On the event dispatch thread the test then gathers every label text and clicks the button whose
 * text is the abort translation. The asserts require confirm() to return false and one label to
 * read the single-destination template with {name} and {cmtURL} filled from the destination's name
 * and the "CMT" argument.
 */
package nl.dorvolio.syrira.pvm.gui.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import nl.dorvolio.syrira.pvm.Destination;
import nl.dorvolio.syrira.pvm.i18n.Translator;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;

/**
 * The confirmation dialog with a CMT destination given as a plain name (needs a display; CI runs
 * under Xvfb).
 */
class ConfirmSendDialogTest {

    @Test
    void plainCmtNameIsPrintedAsItIs() throws Exception {
        // Skipped, not failed, when no display is available.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Translator translator = new Translator();
        // Encoded as ISO-8859-1, the encoding java.util.Properties uses for byte streams.
        translator.setTranslationsResource(new ByteArrayResource(
                "screen.confirm.send.singleDestination=Naar {name} via {cmtURL}\nwizard.abort_text=Afbreken\n"
                        .getBytes(StandardCharsets.ISO_8859_1)));
        translator.initializeTranslations();
        Destination destination = new Destination();
        destination.setName("Zorgkantoor");
        ConfirmSendDialog dialog = new ConfirmSendDialog(translator, List.of(destination), "CMT", false, true, false, null);

        // The dialog is modal, so it runs on its own thread as on the processing thread.
        CompletableFuture<Boolean> confirmed = CompletableFuture.supplyAsync(
                () -> dialog.confirm(false, new File("report.html"), false));
        // Polls up to 200 times at 50 ms, about 10 seconds, and stops early if confirm() has
        // already returned. When several dialogs are showing, the last one in Window.getWindows()
        // order is kept.
        JDialog shown = null;
        for (int i = 0; i < 200 && shown == null && !confirmed.isDone(); i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing()) {
                    shown = d;
                }
            }
        }
        final JDialog found = shown;
        List<String> texts = new ArrayList<>();
        // If no dialog appeared, texts stays empty and nothing is clicked, so the label assertion
        // below reports what was collected.
        if (found != null) {
            SwingUtilities.invokeAndWait(() -> {
                collect(found, texts);
                find(found, "Afbreken").doClick();
            });
        }

        // Waits at most 10 seconds for confirm(); the abort button must make it return false.
        assertFalse(confirmed.get(10, TimeUnit.SECONDS));
        assertEquals(true, texts.contains("Naar Zorgkantoor via CMT"), texts.toString());
    }

    /**
     * Depth-first collection of JLabel texts; because of the else branch, a JLabel's own children
     * are not visited.
     */
    private static void collect(Container container, List<String> texts) {
        for (Component c : container.getComponents()) {
            if (c instanceof JLabel label) {
                texts.add(label.getText());
            } else if (c instanceof Container inner) {
                collect(inner, texts);
            }
        }
    }

    /**
     * Depth-first search for the first AbstractButton whose text matches exactly, returning null
     * when there is none.
     */
    private static AbstractButton find(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton b && text.equals(b.getText())) {
                return b;
            }
            if (c instanceof Container inner) {
                AbstractButton b = find(inner, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
