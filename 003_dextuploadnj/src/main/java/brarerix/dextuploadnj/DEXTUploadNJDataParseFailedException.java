/*
 * Unchecked exception for request data that cannot be parsed. Each constructor only passes its
 * message and/or cause to DEXTUploadNJException.
 */
package brarerix.dextuploadnj;

/**
 * Thrown when the request data cannot be parsed.
 */
public class DEXTUploadNJDataParseFailedException extends DEXTUploadNJException {

	private static final long serialVersionUID = 1L;

	public DEXTUploadNJDataParseFailedException(String message) {
		super(message);
	}

	public DEXTUploadNJDataParseFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * With only a cause, the message is the cause's toString.
	 */
	public DEXTUploadNJDataParseFailedException(Throwable cause) {
		super(cause);
	}
}
