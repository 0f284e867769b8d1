package nl.dorvolio.syrira.pvm.console;

import java.io.InputStream;
import java.util.Scanner;

import nl.dorvolio.syrira.pvm.ClientActivationInfo;
import nl.dorvolio.syrira.pvm.i18n.Translator;

/**
 * Registratie window voor het console PVM.
 */
public class ConsoleActivationCodeView implements ClientActivationInfo {
    private final String clientCode;
    private final String activationCode;
    private final Translator translator;
    private static Scanner in;
    private static InputStream inSource;


    /**
     * Blocks in the constructor until both codes are read from standard input. If input ends
     * early, nextLine throws NoSuchElementException.
     */
    public ConsoleActivationCodeView(final Translator translator) {
        this.translator = translator;

        // One Scanner for every view on the same System.in: a Scanner reads ahead, so a new one would
        // lose the lines that the previous one buffered from piped input. Closing it would close System.in.
        if (in == null || inSource != System.in) {
            inSource = System.in;
            in = new Scanner(System.in);
        }

        System.out.println(translator.getText("activationCodeView.title"));
        System.out.println(translator.getText("activationCodeView.label.clientCode") + ": ");
        clientCode = in.nextLine();

        System.out.println(translator.getText("activationCodeView.label.activationCode") + ": ");
        activationCode = in.nextLine();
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
