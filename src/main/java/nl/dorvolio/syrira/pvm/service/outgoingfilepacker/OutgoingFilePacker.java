/*
 * Declares one packing operation taking a report file and output name, returning a string.
 */
package nl.dorvolio.syrira.pvm.service.outgoingfilepacker;

import java.io.File;

import nl.dorvolio.syrira.pvm.TechErrorException;

public interface OutgoingFilePacker {

    String pack(final File reportFile, final String outputFilename) throws TechErrorException;
}
