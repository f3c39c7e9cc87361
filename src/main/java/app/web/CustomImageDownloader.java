/*
 * Downloads images over HTTP for the image loader. Each connection, including every redirect hop,
 * gets the platform's default hostname verifier. The download follows 3xx responses until a
 * non-redirect arrives or the hop limit is reached, then returns the body as a buffered,
 * length-aware stream.
 */
package app.web;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/*
 This class overrides BaseImageDownloader to follow up to five redirects.
 */
public class CustomImageDownloader extends BaseImageDownloader {

    /**
     * Captured once, when the class loads, from the default set at that time.
     */
    private static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public CustomImageDownloader(Context context) {
        super(context);
    }

    private static void applyHostnameVerifier(HttpURLConnection connection) {
        try {
            // Only HTTPS connections can take a verifier, so the cast is guarded by the URL's
            // protocol.
            if ("https".equals(connection.getURL().getProtocol())) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                https.setHostnameVerifier(hostnameVerifier);
            }
        } catch (Exception ex) {
            Log.w("CustomImageDownloader","Failed to set hostmane verifier", ex);
        }
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        if (imageUri==null) {
            return null;
        }
        HttpURLConnection conn = createConnection(imageUri, extra);
        applyHostnameVerifier(conn);

        int redirectCount = 0;
        // Integer division groups status codes by hundreds: 301 / 100 is 3, so it is followed,
        // while 200 / 100 is 2 and ends the loop. After five hops the loop stops even if the
        // response is still a redirect.
        while (conn.getResponseCode() / 100 == 3 && redirectCount < 5) {
            HttpURLConnection redirected = createConnection(conn.getHeaderField("Location"), extra);
            // The replaced connection is released before following the redirect.
            conn.disconnect();
            conn = redirected;
            applyHostnameVerifier(conn);
            redirectCount++;
        }

        InputStream imageStream;
        try {
            imageStream = conn.getInputStream();
        } catch (IOException e) {
            // Read all data to allow reuse of connection
            IoUtils.readAndCloseStream(conn.getErrorStream());
            throw e;
        }
        // shouldBeProcessed, inherited from BaseImageDownloader, decides whether the final
        // response is used; if it refuses, the stream is closed and the status code goes into the
        // exception.
        if (!shouldBeProcessed(conn)) {
            IoUtils.closeSilently(imageStream);
            throw new IOException("Image request failed with response code " + conn.getResponseCode());
        }

        // Uses a 32 * 1024 = 32768-byte buffer and passes along the declared content length.
        return new ContentLengthInputStream(new BufferedInputStream(imageStream, 32 * 1024), conn.getContentLength());
    }

}
