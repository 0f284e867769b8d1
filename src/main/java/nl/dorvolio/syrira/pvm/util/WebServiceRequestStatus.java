/*
 * Lists the connection and result states of a web service request.
 */
package nl.dorvolio.syrira.pvm.util;

public enum WebServiceRequestStatus {
	CONNECTED,
	NOT_CONNECTED,
	SUCCESS_RESULT,
	ERROR_RESULT, 
	CONFIGURATION_NOT_EXISTS;
}
