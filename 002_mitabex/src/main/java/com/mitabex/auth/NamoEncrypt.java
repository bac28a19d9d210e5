package com.mitabex.auth;

import java.nio.charset.Charset;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 라이센스 문자열 암호화/복호화 (DES, Base64)
 */
public class NamoEncrypt {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final byte[] KEY = "mtbx2110".getBytes(UTF8);
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

	private static Cipher getCipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(KEY, "DES"));
		return cipher;
	}

	/**
	 * 문자열 암호화
	 * @param aValue - 평문
	 * @return Base64 암호문
	 * @throws Exception
	 */
	public static String encrypt(String aValue) throws Exception {
		return Base64.getEncoder().encodeToString(getCipher(Cipher.ENCRYPT_MODE).doFinal(aValue.getBytes(UTF8)));
	}

	/**
	 * 문자열 복호화
	 * @param aValue - Base64 암호문
	 * @return 평문
	 * @throws Exception 이 클래스가 암호화하지 않은 문자열인 경우
	 */
	public static String decrypt_str(String aValue) throws Exception {
		return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(aValue)), UTF8);
	}

	/**
	 * 문자열 복호화 - 복호화한 값을 돌려준다.
	 * @param aValue - Base64 암호문
	 * @return 평문
	 * @throws Exception 이 클래스가 암호화하지 않은 문자열인 경우
	 */
	public static String decrypt_return(String aValue) throws Exception {
		return decrypt_str(aValue);
	}
}
