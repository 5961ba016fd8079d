/*
 * Turns an encoded licence key into checked licence data and tests hosts against it. decodeLicense
 * decrypts the key with AES-128 and a fixed key and IV. loadLicenseInfo parses the decrypted text
 * into a CombinationLicense and rejects one without a valid PID or SN. isEvaluation, isCommercial
 * and isExpired classify the result. authenticate accepts a host or throws.
 */
package brarerix.dextuploadnj;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Static helpers that decode, parse and check a combination license; never instantiated.
 */
class CombinationLicenseTool {

	private CombinationLicenseTool() {
	}

	public static String decodeLicense(String authKey) {
		final byte[] KEY = "PLACEHOLDER_KEY2".getBytes(Charset.forName("ASCII"));
		final byte[] IV = "0102030405060708".getBytes(Charset.forName("ASCII"));

		return NJSecurityUtil.decodeAES128(authKey, KEY, IV, Charset.forName("UTF-8"));
	}

	public static CombinationLicense loadLicenseInfo(String source) {
		CombinationLicense info = new CombinationLicense();
		// hd defaults to "0", so a missing hd means no HD. A missing ml or sl stays empty, and
		// Integer.parseInt then throws NumberFormatException.
		String pid = "";
		String sn = "";
		String hd = "0";
		String ml = "";
		String sl = "";
		String services = "";
		String expireddate = "";

		// pid=...|sn=...|hd=...|ml=...|sl=...|services=...;...|expired=yyyyMMdd
		for (String itemStr : source.split("\\|")) {
			// Keys are matched ignoring case, and the split limit of 2 keeps any later '=' in the
			// value. If a key repeats, the last value wins.
			if (itemStr.toLowerCase().startsWith("pid=")) {
				pid = itemStr.split("=", 2)[1];
			} else if (itemStr.toLowerCase().startsWith("sn=")) {
				sn = itemStr.split("=", 2)[1];
			} else if (itemStr.toLowerCase().startsWith("hd=")) {
				hd = itemStr.split("=", 2)[1];
			} else if (itemStr.toLowerCase().startsWith("ml=")) {
				ml = itemStr.split("=", 2)[1];
			} else if (itemStr.toLowerCase().startsWith("sl=")) {
				sl = itemStr.split("=", 2)[1];
			} else if (itemStr.toLowerCase().startsWith("services=")) {
				services = itemStr.split("=", 2)[1];
			} else if (itemStr.toLowerCase().startsWith("expired=")) {
				expireddate = itemStr.split("=", 2)[1];
			}
		}

		info.setPid(pid);
		info.setSn(sn);
		info.setLicenseType(Integer.parseInt(ml, 10));
		info.setServiceCount(Integer.parseInt(sl, 10));
		// For example, "a.com;*.b.com" gives two services; an empty services value gives one empty
		// entry.
		info.getServices().addAll(Arrays.asList(services.split(";")));
		info.setUsingHD(hd.equals("1"));

		// The expiry date is optional and is parsed only when present.
		if (NJStringUtil.isNullOrWhiteSpace(expireddate) == false) {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			try {
				info.setExpired(format.parse(expireddate));
			} catch (ParseException ex) {
				throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error,
						"[DEXTNJ: CombinationLicenseTool.loadLicenseInfo] The expired date format is wrong.");
			}
		}

		if (NJStringUtil.isNullOrWhiteSpace(info.getPid())) {
			throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error,
					"[DEXTNJ: CombinationLicenseTool.loadLicenseInfo] The PID(Product ID) does not exist.");
		}

		if (NJStringUtil.isNullOrWhiteSpace(info.getSn())) {
			throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error,
					"[DEXTNJ: CombinationLicenseTool.loadLicenseInfo] The SN(Serial Number) doese not exist.");
		}

		if (info.getPid().length() != 12) {
			throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error,
					String.format("[DEXTNJ: CombinationLicenseTool.loadLicenseInfo] The PID(%s) is not correct.", info.getPid()));
		}

		return info;
	}

	/**
	 * Check license is evaluation.
	 */
	public static boolean isEvaluation(CombinationLicense license) {
		String pid = license.getPid();

		// A licence counts as evaluation only with a 12-character PID starting "EACP", licence
		// type 0 and an expiry date.
		if (pid == null || pid.length() != 12) { // product id is 12 characters
			return false;
		} else {
			if (pid.startsWith("EACP") == false) {
				return false;
			}

			if (license.getLicenseType() != 0) {
				return false;
			}

			if (license.getExpired() == null) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Check License is expired.
	 */
	public static boolean isExpired(CombinationLicense license) {
		// Adding one day keeps the expiry day itself valid: a licence expiring on day D passes
		// until the midnight that starts day D+1.
		Calendar target = Calendar.getInstance();
		target.setTime(license.getExpired());
		target.add(Calendar.DATE, 1);

		Calendar now = Calendar.getInstance();
		return target.compareTo(now) < 0;
	}

	/**
	 * Check License is commercial.
	 */
	public static boolean isCommercial(CombinationLicense license) {
		String pid = license.getPid();

		if (pid == null || pid.length() != 12) { // product id is 12 characters
			return false;
		} else {
			// Index 1 of the PID is not checked. The type must be 1 or 2 and at least one service
			// must be allowed.
			if (pid.charAt(0) != 'D' || pid.charAt(2) != 'C' || pid.charAt(3) != 'K') {
				return false;
			}

			if (license.getLicenseType() < 1 || license.getLicenseType() > 2) {
				return false;
			}

			if (license.getServiceCount() < 1) {
				return false;
			}

			return true;
		}
	}

	/**
	 * Checking the host(url) is allowed by the license system.
	 */
	public static void authenticate(CombinationLicense license, String host) {

		// extract the host from the url.
		try {
			// Element 2 of the parsed URL is taken as the host. If parsing throws, the argument is
			// used as it stands, so a bare host name also works.
			host = NJStringUtil.resolveFromURL(host).get(2);
		} catch (Exception ex) {
		}

		// localhost is always allowed
		host = host.toUpperCase();
		if ((host.equals("LOCALHOST") == true)
				|| (host.equals("127.0.0.1") == true)) {
			return;
		}

		String cservice = null;
		int mi = -1;

		// Only the first serviceCount entries are checked, capped at the list's length.
		int size = Math.min(license.getServiceCount(), license.getServices().size());
		boolean isULT = (license.getLicenseType() == 2); // ultimate
		for (int i = 0; i < size; ++i) {
			cservice = license.getServices().get(i).toUpperCase();

			// For type 2, a leading "*." is dropped and the host matches if it equals the service
			// or ends with "." plus the service. For example, "*.example.com" accepts EXAMPLE.COM
			// and A.EXAMPLE.COM but not BADEXAMPLE.COM.
			if (isULT) {
				if (cservice.startsWith("*.")) {
					cservice = cservice.substring(2);
				}

				mi = host.indexOf(cservice);
				if (mi == 0 && host.length() == cservice.length()) {
					return;
				} else if (mi > 0 && host.charAt(mi - 1) == '.'
						&& host.length() == mi + cservice.length()) {
					return;
				}
			} else {
				// Other licence types need an exact match; both sides are upper-cased, so case
				// does not matter.
				if (cservice.equals(host)) {
					return;
				}
			}
		}

		throw new DEXTUploadNJAuthenticateFailedException(String.format(
				"[DEXTNJ: CombinationLicenseTool.authenticate] The service(%1$s) is not available domain(IP).", host));
	}
}
