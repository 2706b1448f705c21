/*
 * Both digest methods encode the input string as UTF-8, digest it and pass the bytes to
 * makeHexString for lowercase hex. A null input gives null.
 */
package se.talromex.common;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash creating utilities.
 *
 */
public class Hash {
	public static String makeHexString(byte[] bytes) {
		char[] hexConst = {'0', '1', '2', '3', '4', '5','6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};	
		char[] hexChars = new char[bytes.length * 2];
		int v;
		int j = 0;
		for( int i = 0; i < bytes.length; i++ ) {
			// Masking turns the signed byte into 0–255, so -1 becomes 255 and writes 'f','f'
			// instead of indexing with a negative value.
			v = bytes[i] & 0xFF;
			hexChars[j++] = hexConst[v/16];
			hexChars[j++] = hexConst[v%16];
		}
		return new String(hexChars, 0, j);	
	}
	
	public static String makeShaHexString(String snippet) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		if (snippet == null) return null;
		// In the JDK's standard providers "SHA" means SHA-1, giving 20 bytes and 40 hex
		// characters.
		MessageDigest m = MessageDigest.getInstance("SHA");
        m.update(snippet.getBytes("UTF-8"));
        byte s[] = m.digest();
        return makeHexString(s);
	}

	public static String makeMD5HexString(String snippet) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		if (snippet == null) return null;
		MessageDigest m = MessageDigest.getInstance("MD5");
        m.update(snippet.getBytes("UTF-8"));
        byte s[] = m.digest();
        return makeHexString(s);
	}
}
