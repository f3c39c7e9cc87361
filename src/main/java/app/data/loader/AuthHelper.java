package app.data.loader;

import app.util.Base64Encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds signed request parameters for the API server. The signature is an HMAC-SHA256, with the
 * app's key, of all other parameters sorted by name and joined as "k1=v1&k2=v2", Base64 encoded.
 * The server rejects a request whose signature is wrong or whose time is more than five minutes
 * off.
 */
public final class AuthHelper {
  /** Request time parameter, milliseconds since the epoch. */
  private static final String PARAM_TIME = "ts";
  /** Signature parameter. */
  private static final String PARAM_SIGNATURE = "sig";
  private static final String ALGORITHM = "HmacSHA256";
  private static final String APP_KEY = "jallara-news-app-key-7c41e9d2b6";

  private AuthHelper() {
  }

  /** Returns new parameters, sorted by name, holding the request time. */
  public static Map<String, String> newRequestParams() {
    Map<String, String> params = new TreeMap<>();
    params.put(PARAM_TIME, Long.toString(System.currentTimeMillis()));
    return params;
  }

  /** Adds the signature of all other parameters to the parameters. */
  public static void addSignature(Map<String, String> params) throws InvalidKeyException {
    StringBuilder canonical = new StringBuilder();
    for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
      if (PARAM_SIGNATURE.equals(entry.getKey())) {
        continue;
      }
      if (canonical.length() > 0) {
        canonical.append('&');
      }
      String value = entry.getValue();
      canonical.append(entry.getKey()).append('=').append(value != null ? value : "");
    }

    Mac mac;
    try {
      mac = Mac.getInstance(ALGORITHM);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(ALGORITHM + " is not available", e);
    }
    mac.init(new SecretKeySpec(APP_KEY.getBytes(StandardCharsets.UTF_8), ALGORITHM));
    byte[] digest = mac.doFinal(canonical.toString().getBytes(StandardCharsets.UTF_8));
    params.put(PARAM_SIGNATURE, new String(Base64Encoder.encode(digest),
        StandardCharsets.US_ASCII));
  }

  /** Returns the parameters as a URL-encoded query string, without the leading '?'. */
  public static String toQueryString(Map<String, String> params) {
    StringBuilder query = new StringBuilder();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      if (query.length() > 0) {
        query.append('&');
      }
      query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
    }
    return query.toString();
  }

  private static String encode(String s) {
    try {
      return URLEncoder.encode(s != null ? s : "", "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
