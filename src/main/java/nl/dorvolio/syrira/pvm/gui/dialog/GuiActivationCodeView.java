package nl.dorvolio.syrira.pvm.gui.dialog;

import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nl.dorvolio.syrira.pvm.ClientActivationInfo;
import nl.dorvolio.syrira.pvm.i18n.Translator;

/**
 * Registratie window voor de GUI PVM: the twin of the console view. A modal dialog asks the client
 * code and the activation code.
 */
public class GuiActivationCodeView implements ClientActivationInfo {
    private final Translator translator;
    private String clientCode = "";
    private String activationCode = "";

    /**
     * Blocks in the constructor until the dialog is closed. May be called on any thread; the
     * dialog itself runs on the Swing event thread.
     */
    public GuiActivationCodeView(final Translator translator) {
        this.translator = translator;

        if (SwingUtilities.isEventDispatchThread()) {
            askCodes();
        } else {
            try {
                SwingUtilities.invokeAndWait(this::askCodes);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Activation code dialog failed", e.getCause());
            }
        }
    }

    private void askCodes() {
        final JTextField clientCodeField = new JTextField(20);
        final JTextField activationCodeField = new JTextField(20);

        final JPanel panel = new JPanel(new GridLayout(0, 2, 10, 5));
        panel.add(new JLabel(translator.getText("activationCodeView.label.clientCode")));
        panel.add(clientCodeField);
        panel.add(new JLabel(translator.getText("activationCodeView.label.activationCode")));
        panel.add(activationCodeField);

        // Like the console view, whatever was typed is taken, also when the window is closed.
        JOptionPane.showOptionDialog(null, panel, translator.getText("activationCodeView.title"),
                JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, null, null);

        clientCode = clientCodeField.getText();
        activationCode = activationCodeField.getText();
    }

    /**
     * Gets the activationcode
     */
    @Override
    public String getActivationCode() {
        return activationCode;
    }

    /**
     * Gets the client code
     */
    @Override
    public String getClientCode() {
        return clientCode;
    }
}
