/*
 * Signs each outgoing REST request before it runs: preExecute derives a path from the request URI,
 * joins method, current millisecond timestamp and path with underscores, and adds a Base64
 * HMAC-SHA1 of that text, keyed by the secret, plus the timestamp as headers.
 */
package se.talromex.core.client;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.HttpUriRequest;

import se.talromex.restclient.ContentInterceptor;

/**
 * A Java REST client interceptor for security signature
 */
public class AddSignatureInterceptor extends ContentInterceptor {

   private String secret;
   private String baseUri;

   public AddSignatureInterceptor(String externalSecret,
         String externalBaseUri) {
      secret = externalSecret;
      baseUri = externalBaseUri;
   }

   @Override
   public void preExecute(HttpUriRequest request) {
      // Assumes the URI starts with baseUri plus one separator character; a URI shorter than that
      // makes substring throw.
      String path = request.getURI().toString().substring(baseUri.length() + 1); // Exclude the base URI and the
                                                                                 // following '/'
      path = path.indexOf('/') < 0 ? "" : path.substring(path.indexOf('/')); // Exclude the root.
      String timeStamp = Long.toString(System.currentTimeMillis());
      String hash = computeHash(request.getMethod() + "_" + timeStamp + "_" + path, secret);
      request.addHeader("API-Signature", hash);
      request.addHeader("API-Signature-Timestamp", timeStamp);
   }

   protected static String computeHash(String clearText, String secret) {
      try {
         Mac mac = Mac.getInstance("HmacSHA1");
         SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1");
         mac.init(keySpec);
         byte[] signature = mac.doFinal(clearText.getBytes("UTF-8"));
         final byte[] result = Base64.encodeBase64(signature);
         return new String(result, "UTF-8"); // Base64 encoded string
      } catch (Exception e) {
         // Any failure returns null rather than throwing.
         return null;
      }
   }

}
