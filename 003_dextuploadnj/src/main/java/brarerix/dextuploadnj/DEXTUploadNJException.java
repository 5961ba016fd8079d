/*
 * Unchecked base of the package's exceptions. Catching it also catches the parse and
 * authentication failures.
 */
package brarerix.dextuploadnj;

/**
 * Common unchecked exception of DEXTUploadNJ.
 */
public class DEXTUploadNJException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DEXTUploadNJException(String message) {
		super(message);
	}

	public DEXTUploadNJException(String message, Throwable cause) {
		super(message, cause);
	}

	public DEXTUploadNJException(Throwable cause) {
		super(cause);
	}
}
