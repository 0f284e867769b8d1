/*
 * Client error type that only carries a message and an optional cause up to ClientErrorException.
 */
package nl.dorvolio.syrira.pvm;

import nl.syrira.client.ClientErrorException;

public class TechErrorException extends ClientErrorException {

  public TechErrorException(String message) {
    super(message);
  }

  public TechErrorException(String message, Throwable cause) {
    super(message, cause);
  }
}
