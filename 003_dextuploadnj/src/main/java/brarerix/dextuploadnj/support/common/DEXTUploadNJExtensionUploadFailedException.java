/*
 * Unchecked failure raised by the extension upload filter and by ExtensionStatus file reading and
 * writing; process wraps it in a ServletException.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.DEXTUploadNJException;

/**
 * Thrown when the extension file upload filter fails.
 */
public class DEXTUploadNJExtensionUploadFailedException extends DEXTUploadNJException {

	private static final long serialVersionUID = 1L;

	public DEXTUploadNJExtensionUploadFailedException(String message) {
		super(message);
	}

	public DEXTUploadNJExtensionUploadFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
