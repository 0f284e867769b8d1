/*
 * Contract for saving and loading a client configuration and an application status in binary
 * files.
 */
package nl.dorvolio.syrira.pvm.service.binary;

import nl.dorvolio.syrira.pvm.core.PvmConfiguration;
import nl.dorvolio.syrira.pvm.util.ApplicationStatus;

public interface BinaryConfigurationService {

    PvmConfiguration readConfigurationFromBinary();

    void saveConfigurationToBinary(final PvmConfiguration configuration);

    void saveApplicationStatusToBinary(final ApplicationStatus status);

    ApplicationStatus readApplicationStatusFromBinary();

}
