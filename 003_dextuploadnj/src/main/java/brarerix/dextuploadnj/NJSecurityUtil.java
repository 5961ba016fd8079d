package brarerix.dextuploadnj;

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
 * The NJSecurityUtil is the security utility class.
 */
public final class NJSecurityUtil {

    /**
     * Makes an one-way hash using MD5 and modulo 26.
     *
     * @param  source the source.
     * @return one-way hashed string.
     * @throws DEXTUploadNJException if an error occurs while creating a hashed string.
     */
    public static String makeMd5Digest (String source) {

        try {
            // MD5 must be available on every Java platform, so the NoSuchAlgorithmException branch
            // is not expected to run in practice.
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            byte[] srcBinary = source.getBytes("UNICODE"); // Ensure byte order 'BE'.
            byte[] desBinary = new byte[srcBinary.length - 2];

            // Check whether byte order is Big endian or Little endian. (Ensure byte order 'BE'.)
            if (-1 == srcBinary[0]) {

                // Skip the first byte order indicator of the Unicode.
                System.arraycopy(srcBinary, 2, desBinary, 0, desBinary.length);
            }
            else {

                // -2 is Little endian, Skip the first byte order indicator of the Unicode & convert Little endian into Big endian.
                System.arraycopy(srcBinary, 3 , desBinary, 0, desBinary.length - 1);

                desBinary[desBinary.length - 1] = 0;
            }

            byte[] hashed = md5.digest(desBinary);

            int j = 0;
            int k = 0;
            // Each of the 16 MD5 bytes becomes one letter from A to Z. For example, byte 0xC8 is
            // 200, 200 % 26 = 18, and 65 + 18 gives 'S'. The result is always 16 uppercase letters
            // and cannot be turned back into the source.
            for (int i = 0; i < hashed.length; i++) {
                j = 0xFF & (char) hashed[i]; // Prevent becoming a minus value.
                k = j % 26; // Gets the remainders.
                hashed[i] = (byte) (65 + k); // A - Z
            }

            return new String(hashed);
        }
        catch (NoSuchAlgorithmException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.makeMd5Digest]", e);
        }
        catch (UnsupportedEncodingException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.makeMd5Digest]", e);
        }
    }



    /**
     * Encode the binary data to base64 string. (eg, final base64 = NJSecurityUtil.encodeBase64(data.getBytes("UTF-8"));)
     *
     * @param src The binary data.
     * @return The base64 string.
     */
    public static String encodeBase64 (byte[] src) {

        return new String(Base64.encodeBase64(src));
    }



    /**
     * Decode the base64 string to binary data.
     *
     * @param src The base64 string.
     * @return The binary data.
     */
    public static byte[] decodeBase64 (String src) {

        return Base64.decodeBase64(src);
    }



    /**
     * Encode(AES, CBC, PKCS5Padding) the data & Convert encoded data to base64 string.
     *
     * @param src The source data to encode.
     * @param key The key 16 bytes
     * @param iv The iv 16 bytes
     * @param srcCharset The source charset.
     * @return The base64 endcoded string.
     */
    public static String encodeAES128 (String src, byte[] key, byte[] iv, Charset srcCharset) {

        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key length selects the AES variant, and a 16-byte key gives AES-128. A key that
            // is not 16, 24 or 32 bytes fails as InvalidKeyException, and an iv that is not 16
            // bytes fails as InvalidAlgorithmParameterException.
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // PKCS5 padding always adds 1 to 16 bytes. So 20 input bytes encrypt to 32, which
            // encode to 44 Base64 characters, and exactly 16 input bytes also become 32.
            final byte[] encrypted = c.doFinal(src.getBytes(srcCharset));
            return encodeBase64(encrypted);
        }
        catch (NoSuchAlgorithmException e) {
            // Every checked crypto failure is wrapped in DEXTUploadNJException, prefixed with the
            // method name.
            throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.encodeAES128]", e);
        }
        catch (NoSuchPaddingException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.encodeAES128]", e);
        }
        catch (InvalidKeyException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.encodeAES128]", e);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.encodeAES128]", e);
        }
        catch (IllegalBlockSizeException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.encodeAES128]", e);
        }
        catch (BadPaddingException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.encodeAES128]", e);
        }
    }



    /**
     * Convert base64 string to binary data & decode(AES, CBC, PKCS5Padding) the data.
     *
     * @param base64ed The base64 endcoded string.
     * @param key The key 16 bytes
     * @param iv The iv 16 bytes
     * @param srcCharset The source charset.
     * @return The decoded data.
     */
    public static String decodeAES128 (String base64ed, byte[] key, byte[] iv, Charset srcCharset) {

        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Decryption needs the same key, iv and charset that encodeAES128 used. A wrong key or
            // damaged text usually fails as BadPaddingException.
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            final byte[] decrypted = c.doFinal(decodeBase64(base64ed));
            return new String(decrypted, srcCharset);
        }
        catch (NoSuchAlgorithmException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.decodeAES128]", e);
        }
        catch (NoSuchPaddingException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.decodeAES128]", e);
        }
        catch (InvalidKeyException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.decodeAES128]", e);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.decodeAES128]", e);
        }
        catch (IllegalBlockSizeException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.decodeAES128]", e);
        }
        catch (BadPaddingException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJSecurityUtil.decodeAES128]", e);
        }
    }
}
