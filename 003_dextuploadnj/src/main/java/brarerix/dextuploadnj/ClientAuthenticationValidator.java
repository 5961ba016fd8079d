/*
 * Validates a client authentication key against the domain of a caller. getValidator maps a
 * provider name, matched case-insensitively, to a validator, and throws for any other name. The
 * validator AES-decrypts the key and reads pipe-separated name=value fields. It accepts local
 * domains, the machine's own IP when the license is an IP license, or a domain matching one of the
 * leading list entries that the license type allows. Every other path throws.
 */
package brarerix.dextuploadnj;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

abstract class ClientAuthenticationValidator {

	public ClientAuthenticationValidator() {
		super();
	}

	/**
	 * provider must be non-null, since compareToIgnoreCase is called on it.
	 */
	public static ClientAuthenticationValidator getValidator(String provider) {
		ClientAuthenticationValidator validator = null;
		
		if (provider.compareToIgnoreCase("dextuploadx5") == 0) {
			validator = new DEXTUploadX5AuthenticationValidator();
		} else {
			throw new DEXTUploadNJClientAuthenticateFailedException("[DEXTNJ: ClientAuthenticationValidator.<init>] It is an unknown provider.");
		}
		return validator;
	}

	abstract public void checkValidation(String clientKey, String clientDomain);

	static class DEXTUploadX5AuthenticationValidator extends ClientAuthenticationValidator {

		private byte[] key = null;
		private byte[] iv = null;
		
		public DEXTUploadX5AuthenticationValidator() {
			super();
			
			key = "CHANGE_ME_KEY_16".getBytes(Charset.forName("ASCII"));
			iv = "0102030405060708".getBytes(Charset.forName("ASCII"));
		}
		
		private String encode(String plainText) {
			return NJSecurityUtil.encodeAES128(plainText, key, iv, Charset.forName("UTF-8"));
		}
		
		private String  decode(String encoded) {
			return NJSecurityUtil.decodeAES128(encoded, key, iv, Charset.forName("UTF-8"));
		}

		@Override
		public void checkValidation(String clientKey, String clientDomain) {
			// Only the key is checked for blank; clientDomain must be non-null for toUpperCase.
			if (NJStringUtil.isNullOrWhiteSpace(clientKey)) {
				throw new DEXTUploadNJClientAuthenticateFailedException("[DEXTNJ: ClientAuthenticationValidator$DEXTUploadX5AuthenticationValidator.checkValidation] The AuthKey(client) does not exist.");
			}

			String pid = "";
			String sn = "";
			String ver = "";
			String ltype = "";
			String domainList = "";
			String expiredate = "";

			String strLocalDomain = clientDomain.toUpperCase();
			String plainAuthingKey = decode(clientKey);
			// Fields are split on |, names match case-insensitively, and values keep any = after
			// the first. For example, "Domains=a.com;b.com" gives domainList "a.com;b.com".
			// Unknown fields are ignored, a repeated name keeps its last value, and absent fields
			// stay empty.
			String [] splits = plainAuthingKey.split("\\|");
			for (String el : splits) {
				if (el.toLowerCase().startsWith("pid=")) {
					pid = el.split("=", 2)[1];
				} else if (el.toLowerCase().startsWith("sn=")) {
					sn = el.split("=", 2)[1];
				} else if (el.toLowerCase().startsWith("version=")) {
					ver  = el.split("=", 2)[1];
				} else if (el.toLowerCase().startsWith("licensetype=")) {
					ltype  = el.split("=", 2)[1];
				} else if (el.toLowerCase().startsWith("domains=")) {
					domainList  = el.split("=", 2)[1];
				} else if (el.toLowerCase().startsWith("expiredate=")) {
					expiredate  = el.split("=", 2)[1];
				}
			}

			// Local callers are accepted after decoding but before any type or expiry check.
			if (strLocalDomain.equals("LOCALHOST") || strLocalDomain.equals("127.0.0.1"))
				return;

			// verify remote domain
			String [] domainsOrIps = domainList.split(";");

			int remainedDomainCount = 0;
			String curDomain = null;
			boolean wildcardIssued = false;

			// IP licenses compare the machine's own address from InetAddress.getLocalHost, not
			// clientDomain, and only the first 10 listed entries count.
			if (ltype.equals("4")) {	// is ip license
				// get local IP
				String ip = null;
				try {
					InetAddress inet = InetAddress.getLocalHost();
					ip = inet.getHostAddress();
					remainedDomainCount = 10;
				} catch (UnknownHostException e) {
					throw new DEXTUploadNJClientAuthenticateFailedException("[DEXTNJ: ClientAuthenticationValidator$DEXTUploadX5AuthenticationValidator.checkValidation] The host ip is unknown.", e);
				}

				for (int i = 0; i < domainsOrIps.length; i++)
				{
					if (i >= remainedDomainCount)
						break;

					if (domainsOrIps[i].equals(ip))	
						return;
				}
				throw new DEXTUploadNJClientAuthenticateFailedException("[DEXTNJ: ClientAuthenticationValidator$DEXTUploadX5AuthenticationValidator.checkValidation] Your IP license is not valid.");
			}

			// The license type fixes how many leading list entries are honored: type 0 allows one,
			// type 1 two, type 2 eight, and type 3 two with wildcard matching. For example, type 1
			// with "A;B;C" never accepts C.
			String pmsg = null;
			if (ltype.equals("0")) {	// 평가판
				remainedDomainCount = 1;
				pmsg = "Evaluation";
			} else if (ltype.equals("1")) { // 1~2
				remainedDomainCount = 2;
				pmsg = "1~2 Domains";
			} else if (ltype.equals("2")) { // 1~8
				remainedDomainCount = 8;
				pmsg = "1~8 Domains";
			} else if (ltype.equals("3")) {
				remainedDomainCount = 2;
				pmsg = "Ultimate";
				wildcardIssued = true;
			} else {
				throw new DEXTUploadNJClientAuthenticateFailedException(String.format("[DEXTNJ: ClientAuthenticationValidator$DEXTUploadX5AuthenticationValidator.checkValidation] It is unknown license type[%1$s].", ltype));
			}

			if (ltype.equals("0")) {
				try {
					SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
					Calendar expireCal = Calendar.getInstance();
					expireCal.setTime(df.parse(expiredate));
					// One day is added so the evaluation stays valid until the start of the day
					// after the expiry date, in the default time zone.
					expireCal.add(Calendar.DAY_OF_MONTH, 1);

					Calendar nowCal = Calendar.getInstance();
					if (expireCal.compareTo(nowCal) < 0) {
						throw new DEXTUploadNJClientAuthenticateFailedException("[DEXTNJ: ClientAuthenticationValidator$DEXTUploadX5AuthenticationValidator.checkValidation] Your evaluation license of client product is expired.");
					}
				} catch (ParseException e) {
					throw new DEXTUploadNJClientAuthenticateFailedException("[DEXTNJ: ClientAuthenticationValidator$DEXTUploadX5AuthenticationValidator.checkValidation] Expired date format is wrong.");
				}
				catch (DEXTUploadNJClientAuthenticateFailedException eea) {
					throw eea;
				}
			}

			int mi = -1;
			for (int i = 0; i < domainsOrIps.length; i++)
			{
				if (i >= remainedDomainCount)
					break;

				curDomain = domainsOrIps[i].toUpperCase();

				if (wildcardIssued)
				{
					if (curDomain.startsWith("."))
						curDomain = curDomain.substring(1);
					else if (curDomain.startsWith("*."))
						curDomain = curDomain.substring(2);

					mi = strLocalDomain.indexOf(curDomain);
					if (mi == 0 && strLocalDomain.length() == curDomain.length()) {
						return;
					} else if (mi > 0 && strLocalDomain.charAt(mi - 1) == '.' && strLocalDomain.length() == (mi + curDomain.length())) {
						return;
					}
				}
				else
				{
					// Without wildcards an exact match is required; both sides are already
					// uppercase, so the comparison ignores case.
					if (curDomain.equals(strLocalDomain))	
						return;
				}
			}

			throw new DEXTUploadNJClientAuthenticateFailedException(String.format("[DEXTNJ: ClientAuthenticationValidator$DEXTUploadX5AuthenticationValidator.checkValidation] The %1$s is not valid in your %2$s license.", strLocalDomain, pmsg));
		}
	}

}
