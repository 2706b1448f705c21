/*
 * Holds OAuth 1.0 client settings and builds HMAC-SHA1 request signatures from them. The
 * three-argument computeSignature builds a base string from the method, URL and parameters. It
 * then passes that string to the two-argument overload, using consumerSecret&tokenSecret as the
 * key.
 */
package se.talromex.restclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

public class OAuthProperties {
	public String consumerKey;
	public String consumerSecret;
	public String signatureMethod = "HMAC-SHA1";
	public Long timestamp;
	public String nonce;
	public String version = "1.0";
	public String callback;
	public String token;
	public String tokenSecret;
	public String sessionHandle;
	public String verifier;
	
/**
 * Compute the OAuth signature, by HTTP method, url and parameters
 */
	public String computeSignature(String method, String url, List<NameValuePair> parameters) 
			throws RestClientException {
		String baseString = "";
		
		try {
			// Base string is METHOD&enc(url)&enc(params). Parameters stay in the given order and
			// are not sorted. Example: a=1, b=2 percent-encode to "a=1&b=2", which becomes
			// "a%3D1%26b%3D2".
			baseString = method + "&" + URLEncoder.encode(url, "UTF-8") + "&";
			
			ByteArrayOutputStream escaped = new ByteArrayOutputStream();
			UrlEncodedFormEntity params = new UrlEncodedFormEntity(parameters, "UTF-8");
			params.writeTo(escaped);
			// The form-encoded parameters are converted to percent style, encoded as a whole, then
			// converted again. Example: x=a b is written as x=a+b, becomes x=a%20b, and ends up as
			// x%3Da%2520b.
			baseString += formToPercent(URLEncoder.encode(formToPercent(new String(escaped.toByteArray(),"UTF-8")), "UTF-8"));
			
			// Without a token secret, the key ends in a bare ampersand, as in consumerSecret&.
			return computeSignature(baseString, consumerSecret + "&" + (tokenSecret != null ? tokenSecret : ""));
		} catch (IOException e) {
			throw new RestClientException("oauth: " + e.getMessage());
		}
	}
	
/**
 * Compute an OAuth signature with the configured signature method
 */
	public String computeSignature(String baseString, String secret) throws RestClientException {
		// Any other signatureMethod value is rejected with a RestClientException, and the name is
		// matched case-sensitively.
		if ("HMAC-SHA1".equals(signatureMethod)) {
			try {
				Mac mac = Mac.getInstance("HmacSHA1");
				SecretKeySpec key = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
				mac.init(key);
				// Both key and base string are turned into bytes with the platform default
				// charset, and the HMAC-SHA1 digest is returned as Base64.
				byte[] bytes = mac.doFinal(baseString.getBytes());
				return Base64.encodeBase64String(bytes);
			} catch (Exception e1) {
				throw new RestClientException("Failed oauth signature: " + e1.getMessage());
			}
		} else
			throw new RestClientException("Unknown signature method " + signatureMethod);
	}

	/**
	 * Maps form encoding to percent encoding: + becomes %20, * becomes %2A, and %7E turns back
	 * into ~.
	 */
	private static String formToPercent(String s) {
		return s.replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
