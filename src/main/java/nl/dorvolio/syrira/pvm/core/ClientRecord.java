package nl.dorvolio.syrira.pvm.core;

import java.util.Iterator;

///
/// This interface is used as follows:
/// ClientRecord \|/
///                       **** >ClientRecordType ********* ParserResult
/// ClientRecord /|\

/**
 * Interface for client specific data.
 * Client data should contain unique identification number (e.g. BSN) and
 * possibly some other data belonging to this client.
 *
 * Implementation of this interface must also be able to iterate over client-specific data items.
 *
 *
 *
 */
public interface ClientRecord {

    /**
     * return Iterator of the attributes
     * @return Iterator of the attributes
     */
    Iterator iterator();
}
