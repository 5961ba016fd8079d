/*
 * Encrypts and decrypts strings with AES-128 through NJSecurityUtil, using a fixed 16-byte ASCII
 * key and IV and UTF-8 for the text; decode reverses encode because both methods build the
 * identical key and IV.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.NJSecurityUtil;

import java.nio.charset.Charset;

public class ExtensionCryptor {
	private ExtensionCryptor()	{}			

	// AES-128 키와 IV는 각각 16바이트입니다.
	public static String decode(String authKey) {
		byte[]	key	= "AES_KEY_16_BYTES".getBytes( Charset.forName("ASCII") );
		byte[]	iv	= "1928374655647382".getBytes( Charset.forName("ASCII") );
		
		return NJSecurityUtil.decodeAES128(authKey, key, iv, Charset.forName("UTF-8"));
	}
	
	public static String encode(String source) {
		byte[]	key	= "AES_KEY_16_BYTES".getBytes( Charset.forName("ASCII") );
		byte[]	iv	= "1928374655647382".getBytes( Charset.forName("ASCII") );
		
		return NJSecurityUtil.encodeAES128(source, key, iv, Charset.forName("UTF-8"));		
	}	
}
