/*
 * Turns an encrypted license key into a checked DomainLicense. decodeLicense decrypts with AES-128
 * and a fixed key and IV, and loadLicenseInfo parses and validates the resulting key=value text.
 * The isEvaluation, isExpired and isCommercial predicates classify the license, and authenticate
 * matches a host against its service list. encodeLicense goes the other way and wraps the text in
 * a timestamp salt on both sides.
 */
package brarerix.dextuploadnj;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

class DomainLicenseTool {
	private final static String PID_PREFIX = "DDNJ";
	private final static String EID_PREFIX = "EDNJ";
	
	/** constructor */
	private DomainLicenseTool() {
	}


	/**
	 * Decrypt the license string(authKey) with AES-128 algorithm.
	 * @param authKey
	 * @return decoded string.
	 */
	public static String decodeLicense(String authKey)  {
		// Key and IV bytes are read as ASCII; encodeLicense must use the same pair or decoding
		// fails.
		byte[] key = "REPLACE_WITH_KEY".getBytes(Charset.forName("ASCII"));
		byte[] iv = "0102030405060708".getBytes(Charset.forName("ASCII"));
		return NJSecurityUtil.decodeAES128(authKey, key, iv, Charset.forName("UTF-8"));
	}
	
	/**
	 * Encrypt the string(source) with AES-128 algorithm.
	 * @param source
	 * @return encrypted string
	 */
	public static String encodeLicense(String source) {
		byte[] key = "REPLACE_WITH_KEY".getBytes(Charset.forName("ASCII"));
		byte[] iv = "0102030405060708".getBytes(Charset.forName("ASCII"));
		//generate salt by datetime.(yyyyMMddHHmmss)
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		// The salt timestamp is taken in the Asia/Seoul zone, so it does not depend on the
		// server's default zone.
		df.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		
		String salt = df.format(new Date());
		
		// Salt S and source X encrypt as S|X|S. When decoded, loadLicenseInfo skips both S
		// segments because they match no known key prefix.
		return NJSecurityUtil.encodeAES128(String.format("%1$s|%2$s|%1$s", salt, source), key, iv, Charset.forName("UTF-8"));
	}	
	
	public static DomainLicense loadLicenseInfo(String decoded) {		
		DomainLicense license = new DomainLicense();
		
		String pid = "";
		String sn = "";
		String ml = "";
		String sl = "";
		String strServices = "";
		String strExpiredDate = "";
		
		// Keys match case-insensitively, and split with limit 2 keeps any '=' inside the value. A
		// repeated key overwrites the earlier one, and unknown segments are ignored.
		for(String next : decoded.split("\\|")) {
			if(next.toLowerCase().startsWith("pid=")) {
				pid = next.split("=", 2)[1];
			} else if(next.toLowerCase().startsWith("sn=")) {
				sn = next.split("=", 2)[1];
			} else if(next.toLowerCase().startsWith("ml=")) {
				ml = next.split("=", 2)[1];
			} else if(next.toLowerCase().startsWith("sl=")) {
				sl = next.split("=", 2)[1];
			} else if(next.toLowerCase().startsWith("services=")) {
				strServices = next.split("=", 2)[1];
			} else if(next.toLowerCase().startsWith("expired=")) {
				strExpiredDate = next.split("=", 2)[1];
			}
		}
		
		license.setPid(pid);
		license.setSn(sn);
		// ml and sl are required. If either is missing it stays "" and parseInt throws
		// NumberFormatException rather than the authentication exception.
		license.setLicenseType(Integer.parseInt(ml, 10));
		license.setServiceCount(Integer.parseInt(sl, 10));
		// For example, "a.com;b.com" gives two entries; an absent services field gives a single
		// empty entry.
		license.getServices().addAll(Arrays.asList(strServices.split(";")));
		// Expiry is optional and is parsed as yyyyMMdd only when non-blank; a bad format becomes
		// an authentication failure.
		if (!NJStringUtil.isNullOrWhiteSpace(strExpiredDate))
		{
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
			try {
				license.setExpired(fmt.parse(strExpiredDate));
			} catch (ParseException e) {
				throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error, "[DEXTNJ: DomainLicenseTool.loadLicenseInfo] The expired date format is wrong.");
			}
		}
		
		// Checks run in order: pid non-blank, sn non-blank, then pid exactly 12 characters.
		if(NJStringUtil.isNullOrWhiteSpace(license.getPid())) {
			throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error, "[DEXTNJ: DomainLicenseTool.loadLicenseInfo] The PID(Product ID) does not exist.");
		} else if(NJStringUtil.isNullOrWhiteSpace(license.getSn())) {
			throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error, "[DEXTNJ: DomainLicenseTool.loadLicenseInfo] The SN(Serial Number) doese not exist.");
		} else if(license.getPid().length() != 12) {
			throw new DEXTUploadNJAuthenticateFailedException(AuthenticationResult.Error, String.format("[DEXTNJ: DomainLicenseTool.loadLicenseInfo] The PID(%s) is not correct.", license.getPid()));
		}
		
		
		return license;
	}


	
	public static boolean isEvaluation(DomainLicense license) {
		// An evaluation license needs the EDNJ prefix, type 0 and a set expiry date.
		return license.getPid().startsWith(EID_PREFIX) && license.getLicenseType()==0 && license.getExpired() != null;
	}
	public static boolean isExpired(DomainLicense license) {
		Calendar exp = Calendar.getInstance();
		exp.setTime(license.getExpired());
		// Adding one day keeps the license valid through its whole expiry day. Expired=D gives the
		// start of D+1, and the result is true only once the current time passes that point.
		exp.add(Calendar.DATE, 1);
		Calendar now = Calendar.getInstance();
		return exp.compareTo(now) < 0;
	}
	public static boolean isCommercial(DomainLicense license) {
		// A commercial license needs the DDNJ prefix, type 1 or 2, and at least one service.
		return license.getPid().startsWith(PID_PREFIX) && license.getLicenseType() >= 1 && license.getLicenseType() <= 2 && license.getServiceCount() >= 1;
	}
	
	
	
	/*
	 * host는 IP 혹은 url(포트 포함 가능)
	 */
	public static void authenticate(DomainLicense license, String host) {
		// Tries to take element 2 of resolveFromURL as the host; any exception leaves the argument
		// as given.
		try {
			host = NJStringUtil.resolveFromURL(host).get(2);
		} catch(Exception e) { 
			//nothing to do		
		} 
		host = host.toUpperCase();
		
		String cservice = null;
		int mi = -1;
		int max = -1;
		boolean isULT = false;
		
		
		// Loopback hosts pass without checking services.
		if(host.equals("LOCALHOST") || host.equals("127.0.0.1")) {
			return;
		}
		
		// Only the first min(count, list size) services are checked; a count of 1 with [a, b]
		// checks only a.
		max = Math.min(license.getServiceCount(), license.getServices().size());
		// Type 2 matches domain suffixes; every other type requires an exact, case-insensitive
		// match.
		isULT = license.getLicenseType() == 2;//ULT
		for(int i=0; i<max; i++) {
			cservice = license.getServices().get(i).toUpperCase();
			if(isULT==false) {
				if(cservice.equals(host) == true) {
					return;
				}
			}
			else {
				if(cservice.startsWith("*."))
					cservice = cservice.substring(2);
				
				mi = host.indexOf(cservice);
				if(mi==0 && host.length() == cservice.length())
					return;
				if(mi>0 && host.charAt(mi-1) == '.'  && host.length() == mi + cservice.length())
					return;
			}	
		}
		
		// Reached when no listed service matched the host.
		throw new DEXTUploadNJAuthenticateFailedException(String.format("[DEXTNJ: DomainLicenseTool.authenticate] The service(%1$s) is not available domain(IP).", host));
	}
}
