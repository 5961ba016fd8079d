/*
 * Unchecked licence failure. Three constructors only pass their arguments to
 * DEXTUploadNJException; the other two also record an AuthenticationResult.
 */
package brarerix.dextuploadnj;

/**
 * Thrown when the license authentication fails. The constructors taking an AuthenticationResult
 * record it in NJLicenseInformation.
 */
public class DEXTUploadNJAuthenticateFailedException extends DEXTUploadNJException {

	private static final long serialVersionUID = 1L;

	public DEXTUploadNJAuthenticateFailedException(String message) {
		super(message);
	}

	public DEXTUploadNJAuthenticateFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public DEXTUploadNJAuthenticateFailedException(Throwable cause) {
		super(cause);
	}

	public DEXTUploadNJAuthenticateFailedException(AuthenticationResult result, String message) {
		super(message);
		// The result is stored when the exception is built, even if it is never thrown.
		NJLicenseInformation.setResult(result);
	}

	public DEXTUploadNJAuthenticateFailedException(AuthenticationResult result, String message, Throwable cause) {
		super(message, cause);
		NJLicenseInformation.setResult(result);
	}
}
