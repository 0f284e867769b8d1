/*
 * Adds nothing of its own; behaviour comes from the inherited setters.
 */
package nl.dorvolio.syrira.pvm.service.outgoingfilepacker.impl;

public class DISOutgoingFilePackerImpl extends AdditionalPayloadOutgoingFilePacker {

    public DISOutgoingFilePackerImpl() {

    }
}
