/*
 * Gates construction of each subclass on a license check whose outcome is kept as shared state in
 * NJLicenseInformation. The constructor loops over that stored result. While it is NotYet, it
 * picks one source from the Environment and authenticates through it, then re-reads the result on
 * the next pass. Sources are tried in priority order: license file path, then XML config path,
 * then auth key. An Evaluation or Commercial result is then checked against the requested service,
 * ServerOk returns at once, and every failure state throws. Later constructions that find a stored
 * result skip straight to acting on it.
 */
package brarerix.dextuploadnj;

import java.io.File;

public abstract class AuthenticationComponent {

	/**
	 * Upper bound on passes through the switch. The normal path uses two, one to authenticate and
	 * one to act on the stored result, which leaves one spare before the loop-out error.
	 */
	private final static int LOOP_COUNT = 3;

	public AuthenticationComponent(Environment environment, String service) {
		int loop = LOOP_COUNT;
		// Post-decrement: with LOOP_COUNT 3 the body runs for loop values 3, 2 and 1, so exactly
		// three times.
		while (loop-- > 0) {
			switch (NJLicenseInformation.getResult()) {
			case NotYet:// 최초 시도
				{
					String server_licenseFilePath = environment.getLicenseFilePath();
					String server_licenseXmlPath = environment.getLicenseConfigXmlPath();
					String server_autheyKey = environment.getLicenseAuthKey();
	
					// Only the first non-blank setting is used. For example, when both a file path
					// and an auth key are set, the auth key is ignored.
					if (!NJStringUtil.isNullOrWhiteSpace(server_licenseFilePath)) { // 서버의 .lic 파일
						autenticateServerLicense(server_licenseFilePath, service);
					} else if (!NJStringUtil.isNullOrWhiteSpace(server_licenseXmlPath)) { // Server의 .lic 설정을 위한 xml 파일
						autenticateServerXmlLicense(server_licenseXmlPath, service);
					} else if (!NJStringUtil.isNullOrWhiteSpace(server_autheyKey)) { // 도메인 라이센스 혹은 결합 라이센스
						initializeFromAutheKey(server_autheyKey);
					} else {
						// Error is stored before throwing, so later constructions fail in the
						// Error case without reading the environment again.
						NJLicenseInformation.setResult(AuthenticationResult.Error);
						throw new DEXTUploadNJAuthenticateFailedException("[DEXTNJ: AuthenticationComponent.<init>] The license string is not set. (license file, license configruation xml file or AuthKey)");
					}
				}
				// No return here: the next pass re-reads whatever result the chosen method stored
				// and acts on it. If the result is still NotYet, the source is tried again.
				break;
			case Evaluation:
			case Commercial:
				// Domain and combination licenses are re-checked for expiry and service on every
				// construction, not only the first.
				checkServiceValidation(service);
				return;	// 정상 상태 처리 완료 반환.
			case ServerFail:
				throw new DEXTUploadNJAuthenticateFailedException("[DEXTNJ: AuthenticationComponent.<init>] Authentication has failed. Please contact DEXTSolution Inc.");
			case ServerOk:
				// Returns without checkServiceValidation; the server paths pass the service to
				// ServerLicenseManager.authenticate instead.
				return;	// 정상 상태 처리 완료 반환.
			case Expired:
				throw new DEXTUploadNJAuthenticateFailedException("[DEXTNJ: AuthenticationComponent.<init>] Evaluation period of the product has expired.");
			case Error:
				throw new DEXTUploadNJAuthenticateFailedException("[DEXTNJ: AuthenticationComponent.<init>] Some problems occurred during the authentication process.");
			default:
				break;
			}
		}
		// Reached only when three passes end without returning or throwing, for example when every
		// attempt leaves the result at NotYet.
		throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error, "[DEXTNJ: AuthenticationComponent.<init>] Some problems(loop out) occurred during the authentication process.");
	}

	private void autenticateServerLicense(String licenseFilePath, String service) {
		NJLicenseInformation.setType(AuthenticationType.Server);
		// Type and path are recorded before authenticating, so they are stored even when
		// authenticate throws.
		NJLicenseInformation.setLicensePath("[LIC] " + licenseFilePath);

		ServerLicenseManager lic = new ServerLicenseManager();
		// Whitespace is trimmed only for opening the file; the recorded path keeps it.
		lic.authenticate(new File(licenseFilePath.trim()), service);
	}

	private void autenticateServerXmlLicense(String xmlFilePath, String service) {
		NJLicenseInformation.setType(AuthenticationType.ServerXml);

		// The XML only selects which .lic file to use. Authentication then proceeds as in the
		// plain file case, and both paths are recorded.
		String licenseFilePath = ServerLicenseXmlParser.findProperLicenseFile(xmlFilePath);
		NJLicenseInformation.setLicensePath(String.format("[XML] %s [LIC] %s", xmlFilePath, licenseFilePath));

		ServerLicenseManager lic = new ServerLicenseManager();
		lic.authenticate(new File(licenseFilePath.trim()), service);
	}

	/**
	 * Tries the key first as a domain license, then as a combination license. A decoding counts as
	 * a match only when the decoded text contains both pid and sn. On a match it stores the type
	 * and the parsed license, then sets Evaluation or Commercial. An expired evaluation, or a
	 * license that is neither kind, throws.
	 */
	private void initializeFromAutheKey(String authkey) {
		NJLicenseInformation.setLicensePath("[AUTHKEY] " + authkey);

		// authkey가 도메인 라이센스인지 체크한다.
		String decoedLicenseString = null;
		Exception decodeError = null;
		try {
			decoedLicenseString = DomainLicenseTool.decodeLicense(authkey);
		} catch (Exception ex) {
			// 인증키가 아님.
			decoedLicenseString = null;
			// Kept so the final error can carry the cause; a failing combination decode overwrites
			// it.
			decodeError = ex;
		}
		// Text that decodes but lacks pid or sn falls through to the combination attempt, the same
		// as a decode that threw.
		if (decoedLicenseString == null || !NJStringUtil.containsAll(decoedLicenseString, new String[] {"pid", "sn"}, true)) {
			// authkey가 결합 라이센스인지 체크한다.
			try{
				decoedLicenseString = CombinationLicenseTool.decodeLicense(authkey);
			} catch (Exception ex) {
				// 인증키가 아님.
				decoedLicenseString = null;
				decodeError = ex;
			}
			if (decoedLicenseString != null && NJStringUtil.containsAll(decoedLicenseString, new String[] {"pid", "sn"}, true)) 
			{					
				NJLicenseInformation.setType(AuthenticationType.Combination);
				CombinationLicense x5CombinationLic = null;
				try {
					x5CombinationLic = CombinationLicenseTool.loadLicenseInfo(decoedLicenseString);
					NJLicenseInformation.setX5CombinationLicense(x5CombinationLic);
				} catch (DEXTUploadNJAuthenticateFailedException authex) {
					// Rethrown unchanged so its own result code and message survive instead of
					// being wrapped as a generic parse error.
					throw authex;
				}catch (Exception ex) {
					throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error,
							"[DEXTNJ: AuthenticationComponent.initializeFromAutheKey] The error occured during parsing the authKey(authentication key).",
							ex);
				}
				
				// check evaluation or commercial
				if (CombinationLicenseTool.isEvaluation(x5CombinationLic)) {
					// Throws before any result is stored, so the shared result stays as it was and
					// a later construction authenticates from the key again.
					if (CombinationLicenseTool.isExpired(x5CombinationLic) == true) {
						throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Expired,
								"DEXTNJ: AuthenticationComponent.initializeFromAutheKey] Your combination license for evaluating is expired.");
					}
					NJLicenseInformation.setResult(AuthenticationResult.Evaluation);
				} else if (CombinationLicenseTool.isCommercial(x5CombinationLic)) {
					NJLicenseInformation.setResult(AuthenticationResult.Commercial);
				} else {
					throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error,
							String.format("[DEXTNJ: AuthenticationComponent.initializeFromAutheKey] The information(%s, %s, %d, %d) for authentication is not appropriated with the combination license of the DEXTUploadNJ.", 
									x5CombinationLic.getPid(), x5CombinationLic.getSn(), x5CombinationLic.getLicenseType(), x5CombinationLic.getServiceCount()));
				}

				
			} else {
				// Both branches report a decode error; the cause is attached only when a decode
				// attempt threw.
				if (decodeError != null) {
					throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error,
							"[DEXTNJ: AuthenticationComponent.initializeFromAutheKey] The error occurred during decoding the authKey(authentication key).", decodeError);
				} else {
					throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error,
							"[DEXTNJ: AuthenticationComponent.initializeFromAutheKey] The error occurred during decoding the authKey(authentication key).");
				}
			}
		} else {
			NJLicenseInformation.setType(AuthenticationType.Domain);
			DomainLicense dExLic = null;
			try {
				dExLic = DomainLicenseTool.loadLicenseInfo(decoedLicenseString);
				NJLicenseInformation.setDomainLicense(dExLic);
			} catch (DEXTUploadNJAuthenticateFailedException authex) {
				throw authex;
			} catch (Exception ex) {
				throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error,
						"DEXTNJ: AuthenticationComponent.initializeFromAutheKey] The error occured during parsing the authKey(authentication key).",
						ex);
			}
			
			// check evaluation or commercial
			if (DomainLicenseTool.isEvaluation(dExLic)) {
				if (DomainLicenseTool.isExpired(dExLic) == true) {
					throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Expired,
							"DEXTNJ: AuthenticationComponent.initializeFromAutheKey] Your domain license for evaluating is expired.");					
				}
				NJLicenseInformation.setResult(AuthenticationResult.Evaluation);

			} else if (DomainLicenseTool.isCommercial(dExLic)) {
				NJLicenseInformation.setResult(AuthenticationResult.Commercial);

			} else {
				throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error,
						String.format("[DEXTNJ: AuthenticationComponent.initializeFromAutheKey] The information(%s, %s, %d, %d) for authenticating is not appropriated with the domain license of the DEXTUploadNJ.",
								dExLic.getPid(), dExLic.getSn(), dExLic.getLicenseType(), dExLic.getServiceCount()));
			}
		}
	}

	/**
	 * Only domain and combination types are checked; any other type returns with no check. Expiry
	 * is re-tested for evaluations because a key that was valid at first authentication can lapse
	 * while the process runs.
	 */
	private void checkServiceValidation(String service) {
		if (NJLicenseInformation.getType() ==  AuthenticationType.Domain) {
			DomainLicense dExLic = NJLicenseInformation.getDomainLicense();
			if (NJLicenseInformation.getResult() == AuthenticationResult.Evaluation && DomainLicenseTool.isExpired(dExLic) == true) {
				throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Expired,
						"[DEXTNJ: AuthenticationComponent.checkServiceValidation] Your domain license for evaluating is expired.");
			}
			// resource validation
			DomainLicenseTool.authenticate(dExLic, service);

		} else if (NJLicenseInformation.getType() ==  AuthenticationType.Combination) {
			CombinationLicense x5CombinationLic = NJLicenseInformation.getX5CombinationLicense();
			if (NJLicenseInformation.getResult() == AuthenticationResult.Evaluation && CombinationLicenseTool.isExpired(x5CombinationLic) == true) {
				throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Expired,
						"[DEXTNJ: AuthenticationComponent.checkServiceValidation] Your combination license for evaluating is expired.");
			}
			// resource validation
			CombinationLicenseTool.authenticate(x5CombinationLic, service);
		}
	}

}
