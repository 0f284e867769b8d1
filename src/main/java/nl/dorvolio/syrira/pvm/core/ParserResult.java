package nl.dorvolio.syrira.pvm.core;

import java.util.Iterator;
import java.util.List;


///
/// This interface is used as follows:
/// ClientRecord \|/
///                       **** >ClientRecordType ********* ParserResult
/// ClientRecord /|\

/**
 * Interface that represent the result of parsing the input file.
 * Implementation of this interface contains start record, all client
 * records and end record. It also holds all errors (summarized as well)
 *
 *
 *
 * @param <ClientRecordType>
 */
public interface ParserResult<ClientRecordType extends ClientRecord> {
    /**
     * Get the startRecord of the parsed file.
     *
     * @return the start record or null if there is no start record
     */
    Object getStartRecord();

    /**
     * Set the startRecord of the parsed file.
     *
     * @param record
     *        the start record or null if there is no start record
     */
    void setStartRecord(Object record);

    /**
     * Get the endRecord of the parsed file.
     *
     * @return the end record or null if there is no end record
     */
    Object getEndRecord();

    /**
     * Set the endRecord of the parsed file.
     *
     * @param record
     *        the end record or null if there is no end record
     */
    void setEndRecord(Object record);

    /**
     * Get a List of clientRecords of the parsed file.
     *
     * @return List of clientRecords
     */
    List<ClientRecordType> getClientRecords();

    /**
     * Set a List of clientRecords of the parsed file.
     *
     * @param records
     *        a List of client records
     */
    void setClientRecords(List<ClientRecordType> records);

    /**
     * Add a clientRecord of the parsed file.
     *
     * @param record
     *        a client record
     */
    void addClientRecord(ClientRecordType record);

    /**
     * Add an error to existing errors
     *
     * @param errorDesc
     */
    void addErrorDesc(ValidationDescription errorDesc);

    /**
     * Add pseudonym description (pseudonym is generated during parsing)
     *
     * @param pseudonym
     *        pseudonym description
     */
    void addPseudonym(PseudomizationDescription pseudonym);

    /**
     * Method returns true if there were any errors (fatal or not)
     *
     * @return mixed (fatal and non-fatal) and intermixed errors produced by lexer and parser
     */
    boolean isThereAnyError();

    /**
     * Method should return true when there were any fatal errors
     *
     * @return fatal errors produced by lexer and parser
     */
    boolean isThereAnyFatalError();

    /**
     * Method returns iterator to collection pseudomized descriptions (produced when parsing client records)
     */
    Iterator iterPseudonyms();

    /**
     * Method returns iterator to collection of errors produced by lexer and parser
     */
    Iterator iterErrors();

    /**
     * Method returns iterator to collection of summarized errors produced by lexer and parser
     */
    Iterator iterErrorsSummary();

    /**
     * Add a fatal error to existing errors
     */
    void addFatalErrorDesc(ValidationDescription validDesc);

    /**
     * Set code of the Zorgkantoor
     *
     * @param code
     *        the code of Zorgkantoor
     */
    void setCodeZorgkantoor(String code);

    /**
     * Returns Zorgkantoor
     */
    String getCodeZorgkantoor();

    /**
     * Method removes all data from data structures
     */
    void dispose();

    /**
     * After fatal error we would like not to store parsed data (?)
     */
    void fatalDispose();
}
