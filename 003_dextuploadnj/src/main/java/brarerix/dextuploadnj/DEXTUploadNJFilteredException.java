package brarerix.dextuploadnj;

/**
 * Thrown when a file part is refused by a filter and the filter action is Error.
 */
public class DEXTUploadNJFilteredException extends DEXTUploadNJException {

	private static final long serialVersionUID = 1L;

	public DEXTUploadNJFilteredException(String message) {
		super(message);
	}

	public DEXTUploadNJFilteredException(String message, Throwable cause) {
		super(message, cause);
	}
}
