/*
 * Exception for license failures. The constructors that take an AuthenticationResult also store it
 * in the shared static JKLicenseInformation state, while the others leave that stored result as it
 * was. The message joins product, version, host, authentication type, result and license path with
 * the undecorated message.
 */
package brabevio.license;

import brabevio.JKException;

/**
 * 라이선스 오류가 발생했을 때 사용하는 예외입니다.
 * 
 */
public class JKAuthFailedException extends JKException {

	private static final long serialVersionUID = -6140865402670326403L;

	/**
	 * 라이선스 오류를 표시하는 JKAuthFailedException를 생성합니다.
	 */
	public JKAuthFailedException() {
		super();
	}

	public JKAuthFailedException(String message) {
		super(message);
	}

	public JKAuthFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public JKAuthFailedException(Throwable cause) {
		super(cause);
	}

	/**
	 * No message is passed, so only the implicit super() runs, but the result is still recorded
	 * globally for later messages to report.
	 */
	public JKAuthFailedException(AuthenticationResult result) {
		JKLicenseInformation.setResult(result);
	}

	public JKAuthFailedException(AuthenticationResult result, String message) {
		super(message);
		JKLicenseInformation.setResult(result);
	}

	public JKAuthFailedException(AuthenticationResult result, String message, Throwable cause) {
		super(message, cause);
		JKLicenseInformation.setResult(result);
	}

	public JKAuthFailedException(AuthenticationResult result, Throwable cause) {
		super(cause);
		JKLicenseInformation.setResult(result);
	}

	/**
	 * The shared state is read on each call, so a result recorded after this exception was built
	 * changes what it prints.
	 */
	@Override
	public String getMessage() {
		String ls = System.getProperty("line.separator");

		return String.format(
				"PRODUCT = %1$s%2$sVERSION = %3$s%4$sTARGET HOST = %5$s[%6$s]%7$sAUTHENTICATION TYPE = %8$s%9$sAUTHENTICATION RESULT = %10$s%11$sLICENSE CONFIGURATION = %12$s%13$s%14$s",
				"BrabeVio", ls, "1.1.0", ls, JKException.hostName, JKException.ip, ls,
				JKLicenseInformation.getType(), ls, JKLicenseInformation.getResult(), ls,
				JKLicenseInformation.getLicensePath(), ls, super.getNotDecoratedMessage());
	}

}
