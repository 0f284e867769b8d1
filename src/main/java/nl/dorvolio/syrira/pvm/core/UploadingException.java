package nl.dorvolio.syrira.pvm.core;

/**
 * Exception related to the uploading of a file.
 *
 *
 *
 */
public class UploadingException extends Exception {
   /**
	 * Creates a new instance of UploadingException
	 */
   public UploadingException() {
   }
}
