package brabevio.license;

/**
 * 현재 프로젝트의 라이선스 정보를 나타냅니다.
 * 
 */
public final class JKLicenseInformation {

	private static AuthenticationResult result = AuthenticationResult.NotYet;

	private static AuthenticationType type = AuthenticationType.Unknown;

	private static String licensePath = "The license path(licenseFilePath, xmlFilePath or authKey) is not set.";

	private static DomainLicense domainLicense = null;

	private static CombinationLicense x5combLicense = null;

	/**
	 * 인증 결과를 반환합니다.
	 * 
	 * @return 인증 결과 개체
	 */
	public static synchronized AuthenticationResult getResult() {
		return result;
	}

	static synchronized void setResult(AuthenticationResult result) {
		JKLicenseInformation.result = result;
	}

	/**
	 * 인증 방식 정보를 반환합니다.
	 * 
	 * @see AuthenticationType
	 * @return 인증 방식 정보
	 */
	public static synchronized AuthenticationType getType() {
		return type;
	}

	static synchronized void setType(AuthenticationType type) {
		JKLicenseInformation.type = type;
	}

	/**
	 * 라이선스 파일, XML 파일의 경로 또는 인증 키 정보를 반환합니다.
	 * 
	 * @return 라이선스 정보 문자열
	 */
	public static synchronized String getLicensePath() {
		return licensePath;
	}

	static synchronized void setLicensePath(String path) {
		licensePath = path;
	}

	static synchronized DomainLicense getDomainLicense() {
		return domainLicense;
	}

	static synchronized void setDomainLicense(DomainLicense domainLicense) {
		JKLicenseInformation.domainLicense = domainLicense;
	}

	static CombinationLicense getX5CombinationLicense() {
		return x5combLicense;
	}

	/**
	 * 결합 라이선스 정책을 설정합니다.
	 * 
	 * @param x5combLicense
	 *            결합 라이선스 정책
	 */
	static synchronized void setX5CombinationLicense(CombinationLicense x5combLicense) {
		JKLicenseInformation.x5combLicense = x5combLicense;
	}

}
