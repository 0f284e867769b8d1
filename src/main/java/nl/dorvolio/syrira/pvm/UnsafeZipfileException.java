package nl.dorvolio.syrira.pvm;

import java.io.IOException;

/**
 * Exception for a zip file that is considered unsafe.
 */
public class UnsafeZipfileException extends IOException {

    /**
     * Constructs an <code>UnsafeZipfileException</code> with the given message.
     * @param message the reason for the exception
     */
    public UnsafeZipfileException(String message) {
        // Because this is an IOException, it can pass through callers that only declare
        // IOException.
        super(message);
    }
}
