/*
 * A hostname verifier whose verify ignores both the hostname and the session and returns true.
 */
package app.web;

import android.annotation.SuppressLint;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

// Accepts every hostname
final class PermissiveHostnameVerifier implements HostnameVerifier {
    /**
     * Silences lint's BadHostnameVerifier check for this method.
     */
    @SuppressLint("BadHostnameVerifier")
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
