package nl.dorvolio.syrira.pvm.service.pvg;

import nl.dorvolio.syrira.pvm.AppExitCode;
import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.dorvolio.syrira.pvm.gui.WizardState;

/**
 * Contract for sending an outgoing message file through a PVG server and for showing the user
 * where it would go.
 */
public interface PVGService {

    /**
     * Sends the given filename (outgoing message file) to the destinations
     * mentioned in the configuration. So the actual destinations depend on the
     * fact what is mentioned in the configuration. A corresponding
     * AppExitCode is returned according to the result of the sending.
     * <p>
     * The various servers that handle the sending of outgoing messages, the
     * collecting of those outgoing messages and the collecting and unpacking
     * of incoming messages are labeled as PVG servers. The actual sending is
     * done by sending the message as zipped file with filename extension ZIP to
     * the certain PVG server.
     * </p>
     * The given WizardState instance should be initialized with the file to
     * send. It is also used to record intermediate results.
     *
     * @param filename
     *            The name of the file under which the outgoing message is
     *            listed.
     * @param wizardState
     *            The wizard state containing the information to store.
     * @return  The exit code of the sending of the message. EXIT_CODE_SUCCESS if
     *          successful. Otherwise an error code.
     * @throws  TechErrorException In case of technical error, especially during
     *          the sending of the message.
     */
    AppExitCode sendToDestinations(final String filename, final WizardState wizardState) throws TechErrorException;

    /**
     * List the destinations to which an outgoing message is to be sent. Only
     * sending to the configured certificates is relevant to the user, so not
     * the intermediate routes.
     *
     * @return List of destinations
     */
    RouteCertificates listDestinations();
}
