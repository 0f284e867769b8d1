/*
 * Contract for any input source that can hand itself over as a file.
 */
package nl.dorvolio.syrira.pvm.gdpr;

import java.io.File;

public interface PVMInputFile {

   File asFile();
}
