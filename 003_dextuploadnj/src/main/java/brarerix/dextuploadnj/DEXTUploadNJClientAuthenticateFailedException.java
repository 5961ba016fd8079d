package brarerix.dextuploadnj;

/**
 * Thrown when the authentication of a client product fails.
 */
public class DEXTUploadNJClientAuthenticateFailedException extends DEXTUploadNJException {

	private static final long serialVersionUID = 1L;

	public DEXTUploadNJClientAuthenticateFailedException(String message) {
		super(message);
	}

	public DEXTUploadNJClientAuthenticateFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
