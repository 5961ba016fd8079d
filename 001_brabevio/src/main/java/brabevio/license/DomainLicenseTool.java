package brabevio.license;

import brabevio.JKSecurityUtil;
import brabevio.JKStringUtil;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 웹 도메인 인증 정보를 계산하는 클래스입니다.
 * 
 */
class DomainLicenseTool {

	private static final String PID_PREFIX = "DDJK";

	private static final String EID_PREFIX = "EDJK";

	private DomainLicenseTool() {
	}

	public static String decodeLicense(String authKey) {
		byte[] bkey = "<AES128_KEY_16B>".getBytes(Charset.forName("ASCII"));
		byte[] biv = "0102030405060708".getBytes(Charset.forName("ASCII"));

		return JKSecurityUtil.decodeAES128(authKey, bkey, biv, Charset.forName("UTF-8"));
	}

	public static String encodeLicense(String source) {
		byte[] bkey = "<AES128_KEY_16B>".getBytes(Charset.forName("ASCII"));
		byte[] biv = "0102030405060708".getBytes(Charset.forName("ASCII"));

		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		df.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		String salt = df.format(new Date());

		return JKSecurityUtil.encodeAES128(String.format("%1$s|%2$s|%1$s", salt, source), bkey, biv,
				Charset.forName("UTF-8"));
	}

	/**
	 * 디코드 된 시리얼 키 문자열로부터 인증 정보를 로드합니다.
	 * 
	 * @param decoded
	 *            디코드 된 시리얼 키 문자열
	 * @return 인증 정보
	 */
	public static DomainLicense loadLicenseInfo(String decoded) {
		DomainLicense license = new DomainLicense();

		String pid = "";
		String sn = "";
		String ml = "";
		String sl = "";
		String strServices = "";
		String strExpiredDate = "";

		for (String next : decoded.split("\\|")) {
			if (next.toLowerCase().startsWith("pid=")) {
				pid = next.split("=", 2)[1];
			} else if (next.toLowerCase().startsWith("sn=")) {
				sn = next.split("=", 2)[1];
			} else if (next.toLowerCase().startsWith("ml=")) {
				ml = next.split("=", 2)[1];
			} else if (next.toLowerCase().startsWith("sl=")) {
				sl = next.split("=", 2)[1];
			} else if (next.toLowerCase().startsWith("services=")) {
				strServices = next.split("=", 2)[1];
			} else if (next.toLowerCase().startsWith("expired=")) {
				strExpiredDate = next.split("=", 2)[1];
			}
		}

		license.setPid(pid);
		license.setSn(sn);
		license.setLicenseType(Integer.parseInt(ml, 10));
		license.setServiceCount(Integer.parseInt(sl, 10));
		license.getServices().addAll(Arrays.asList(strServices.split(";")));

		if (!JKStringUtil.isNullOrWhiteSpace(strExpiredDate)) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");

			try {
				license.setExpired(fmt.parse(strExpiredDate));
			} catch (ParseException e) {
				throw new JKAuthFailedException(AuthenticationResult.Error, "[JK] The expired date format is wrong.");
			}
		}

		if (JKStringUtil.isNullOrWhiteSpace(license.getPid())) {
			throw new JKAuthFailedException(AuthenticationResult.Error, "[JK] The PID(Product ID) does not exist.");
		} else if (JKStringUtil.isNullOrWhiteSpace(license.getSn())) {
			throw new JKAuthFailedException(AuthenticationResult.Error, "[JK] The SN(Serial Number) doese not exist.");
		} else if (license.getPid().length() != 12) {
			throw new JKAuthFailedException(AuthenticationResult.Error,
					String.format("[JK] The PID(%s) is not correct.", license.getPid()));
		}

		return license;
	}

	/**
	 * 인증 정보가 임시 라이선스인지의 여부를 반환합니다.
	 * 
	 * @param license
	 *            인증 정보
	 * @return 임시 라이선스 여부
	 */
	public static boolean isEvaluation(DomainLicense license) {
		boolean flag = true;

		flag = flag && license.getPid().startsWith(EID_PREFIX);
		flag = flag && license.getLicenseType() == 0;
		flag = flag && license.getExpired() != null;

		return flag;
	}

	/**
	 * 인증 정보의 만료 여부를 반환합니다.
	 * 
	 * @param license
	 *            인증 정보
	 * @return 만료 여부
	 */
	public static boolean isExpired(DomainLicense license) {
		Calendar exp = Calendar.getInstance();
		exp.setTime(license.getExpired());
		exp.add(Calendar.DAY_OF_MONTH, 1);

		Calendar now = Calendar.getInstance();

		return exp.compareTo(now) < 0;
	}

	/**
	 * 인증 정보가 정식 라이선스인지의 여부를 반환합니다.
	 * 
	 * @param license
	 *            인증 정보
	 * @return 정식 라이선스 여부
	 */
	public static boolean isCommercial(DomainLicense license) {
		boolean flag = true;

		flag = flag && license.getPid().startsWith(PID_PREFIX);
		flag = flag && license.getLicenseType() >= 1 && license.getLicenseType() <= 2;
		flag = flag && license.getServiceCount() >= 1;

		return flag;
	}

	/**
	 * 인증 정보와 현재 접속한 호스트 정보를 비교하여 인증을 수행합니다.
	 * 
	 * @param license
	 *            인증 정보
	 * @param host
	 *            호스트 정보(IP나 도메인)
	 * @throws JKAuthFailedException
	 *             호스트가 주어진 인증 정보에 사용할 수 없는 경우.
	 */
	public static void authenticate(DomainLicense license, String host) {
		// 포트가 포함된 형태로 host 변수가 들어오는 경우 포트를 제거합니다.
		try {
			host = JKStringUtil.resolveFromURL(host).get(2);
		} catch (Exception e) {
		}
		host = host.toUpperCase();

		// 로컬 호스트는 도메인/아이피 비교 로직을 건너뜁니다.
		if (host.equals("LOCALHOST") || host.equals("127.0.0.1")) {
			return;
		}

		String cservice = null;
		int mi = -1;
		int max = Math.min(license.getServiceCount(), license.getServices().size());
		boolean isULT = license.getLicenseType() == 2;

		for (int i = 0; i < max; i++) {
			cservice = license.getServices().get(i).toUpperCase();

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

			} else if (cservice.equals(host)) {
				return;
			}
		}

		throw new JKAuthFailedException(
				String.format("[JK] The service(%1$s) is not available domain(IP).", host));
	}

}
