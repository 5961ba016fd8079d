package brabevio;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 보안 알고리즘 구현체 모음 처리 클래스
 */
public final class JKSecurityUtil {
	
    /**
     * @brief MD5 알고리즘을 이용하여 문자열의 해시를 구하고 각 바이트를 'A'~'Z' 문자로 변환합니다.
     * @param source 변환할 문자열
     * @return 해시 결과 문자열
     */
    public static String makeMd5Digest(String source) {
        try{
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            final byte UTF_16_BOM_HEADER1 = -1;

            // "UNICODE" encodes UTF-16 with a 2-byte byte order mark. Both branches produce
            // UTF-16LE without the mark. For "AB", FE FF 00 41 00 42 is copied from index 3 as 41
            // 00 42 and padded with 0, giving 41 00 42 00.
            byte [] srcBinary = source.getBytes("UNICODE");
            byte [] desBinary = new byte[srcBinary.length - 2];

            // BOM 첫 바이트에 따라 BOM을 제거하는 위치를 달리함
            if(UTF_16_BOM_HEADER1 == srcBinary[0]){
                // A first byte of 0xFF marks little-endian order, so dropping the 2 mark bytes is
                // enough.
                System.arraycopy(srcBinary, 2, desBinary, 0, desBinary.length);
            }else{
                System.arraycopy(srcBinary, 3, desBinary, 0, desBinary.length - 1);
                desBinary[desBinary.length - 1] = 0;
            }

            byte [] hashed = md5.digest(desBinary);          // hashing 값<byte>이 저장될 변수

            int j=0, k=0;

            for(int i=0; i<hashed.length; i++){
                // 바이트값 취급을 위해 0xff와 and한다
                j=0xff&((char)hashed[i]);

                //65=A, 66=B, 67=C, 68=D, 69=E, 70=F,
                k=j%26;
                // The mask undoes sign extension, giving 0..255, and mod 26 maps that onto
                // 'A'..'Z'. For example, 0xFF is 255, 255 % 26 = 21, and 65 + 21 = 86 is 'V'. MD5
                // yields 16 bytes, so the result is always 16 capital letters.
                hashed[i]= (byte)(65+k);
            }

            // Every byte is an ASCII letter, so the platform default charset does not change the
            // result.
            return new String(hashed);			// binary형태의 바이트값을 문자열로 변환하여 반환
        }catch (NoSuchAlgorithmException | UnsupportedEncodingException e){
            throw new JKException(e);
        }
    }
    
	/**
	 * 입력 바이트 배열을 base64 알고리즘을 이용해 인코딩하여 그 값을 문자열 형태로 반환합니다.
	 * @param source 인코딩할 바이트 배열(null 이면 안됩니다!)
	 * @return 인코딩된 문자열을 반환
	 */
    public static String encodeBase64(byte [] source){
    	// Produces a single line with no chunking line breaks.
    	return new String(Base64.encodeBase64(source));
    }
    
    /**
	 * base64 형태로 인코딩한 문자열을 디코딩하여 바이트배열 형태로 반환합니다.
	 * @param source 디코딩할 base64 문자열
	 * @return 인코딩되기 전의 바이트 배열(binary data)을 반환
	 */
    public static byte [] decodeBase64(String source){
    	return Base64.decodeBase64(source);
    }
    
    /**
     * AES 128 암호화(CBC, PKCS5Padding) 후 base64 인코딩
     * @param source 암호화대상 문자열
     * @param key 암호화키
     * @param iv 초기화 벡터
     * @param sourceCharset 원문인코딩
     * @return base64로 인코딩된 암호문
     */
    public static String encodeAES128(String source, byte[] key, byte[] iv, Charset sourceCharset){
    			
        Cipher c;
		try {
			c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The key length selects the AES size, 16 bytes for AES-128, and the IV must be 16
			// bytes. Any other length ends as JKException.
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));        
	        // PKCS5 padding rounds up to whole 16-byte blocks. For example, 5 input bytes become
	        // 16 cipher bytes, which is 24 Base64 characters.
	        byte[] encrypted = c.doFinal(source.getBytes(sourceCharset));        
	    	return encodeBase64(encrypted); 
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
			throw new JKException(e);
		}    	
    }
    
    /**
     * AES 128 복호화(CBC, PKCS5Padding)
     * @param base64ed base64 알고리즘을 이용해서 인코딩한 암호문
     * @param key 암호화키
     * @param iv 초기화 벡터(암호화에 사용한 값을 넘겨받아야 합니다.)
     * @param sourceCharset 원문인코딩
     * @return 복호화된 문자열
     */
    public static String decodeAES128(String base64ed, byte[] key, byte[] iv, Charset sourceCharset){			
        Cipher c;
		try {
			c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));        
	        // The IV used to encode must be passed here. A wrong key or IV usually fails the
	        // padding check and surfaces as JKException.
	        byte[] decrypted = c.doFinal(decodeBase64(base64ed));        
	        return new String(decrypted, sourceCharset);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
			throw new JKException(e);
		}    	
    }
	
}
