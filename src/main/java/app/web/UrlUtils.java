/*
 * Extracts hosts from URLs using regular expressions rather than URI parsing, and from the host
 * derives the last two domain labels or tests whether a URL points to a .js file.
 */
package app.web;

import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {

    /**
     * Requires "//" with an optional http or https prefix, then ".js" somewhere after it, followed
     * by anything, so a path like "//cdn/a.js?v=2" matches.
     */
    private static final Pattern jsPattern = Pattern.compile("(https*:)*\\/\\/.+\\.js[/?#]*.*");

    // Simple pattern for URL parsing; group 2 captures the host
    private static final Pattern hostPattern = Pattern.compile("(http[s]*:)*\\/\\/([\\w\\.-]+)[\\/\\?\\#]*.*");

    public static String getRootDomain(String url) throws URISyntaxException {
        String[] parts = extractHost(url).split("\\.");
        // Joins the last two dot-separated labels, so host "a.b.c" gives "b.c"; a host without a
        // dot throws ArrayIndexOutOfBoundsException.
        return parts[parts.length - 2] + "." + parts[parts.length - 1];
    }

    public static String extractHost(String url) throws URISyntaxException {
        Matcher m = hostPattern.matcher(url);
        if (m.matches()) {
            // Group 2 runs from after "//" up to the first character that is not a word character,
            // dot or hyphen.
            return m.group(2);
        } else {
            throw new URISyntaxException(url, "Invalid url");
        }
    }

    public static boolean isJsUrl(String url) {
        return jsPattern.matcher(url).matches();
    }

}
