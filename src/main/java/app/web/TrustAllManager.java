/*
 * Implements X509TrustManager with client and server checks that have empty bodies and never
 * throw. Because they never throw, any certificate chain passes.
 */
package app.web;

import android.annotation.SuppressLint;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/*
 Trust manager that always treats all certificates as valid
 */
final class TrustAllManager implements X509TrustManager {
    @Override
    @SuppressLint("TrustAllX509TrustManager")
    public void checkClientTrusted(X509Certificate[] chain, String authType) {}
    @Override
    @SuppressLint("TrustAllX509TrustManager")
    public void checkServerTrusted(X509Certificate[] chain, String authType) {}
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns a new empty array on each call, so no issuer is listed.
        return new X509Certificate[0];
    }
}
