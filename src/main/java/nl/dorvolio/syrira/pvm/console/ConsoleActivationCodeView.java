package nl.dorvolio.syrira.pvm.console;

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


    /**
     * Blocks in the constructor until both codes are read from standard input. If input ends
     * early, nextLine throws NoSuchElementException.
     */
    public ConsoleActivationCodeView(final Translator translator) {
        this.translator = translator;

        // Closing this Scanner would also close System.in.
        Scanner in = new Scanner(System.in);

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
