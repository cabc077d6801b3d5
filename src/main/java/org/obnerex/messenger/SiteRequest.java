/*
 * Static helpers for HTTP requests to the site origin derived from the Capacitor server URL. post
 * sends a JSON body and returns the status code, get downloads a body up to a byte ceiling, and
 * cookie pulls one value out of a Cookie header. Neither request throws; post reports failure as 0
 * and get as null.
 */
package org.obnerex.messenger;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import com.getcapacitor.CapConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

// Requests to the configured site origin as the user: the WebView's session cookie, the CSRF header taken
// from its cookie, a fresh call-tab id. Only an https origin or the loopback host is used.
final class SiteRequest {

    private SiteRequest() {}

    static String origin(Context context) {
        Uri uri = Uri.parse(CapConfig.loadDefault(context).getServerUrl());
        boolean secure = "https".equals(uri.getScheme()) || "127.0.0.1".equals(uri.getHost());
        return secure ? uri.getScheme() + "://" + uri.getEncodedAuthority() : null;
    }

    /**
     * Returns 0 without a usable origin, without cookies, without a CSRF cookie, or on any
     * exception; otherwise it returns the HTTP status, including error statuses.
     */
    static int post(Context context, String path, String body) {
        String origin = origin(context);
        if (origin == null) return 0;
        String cookie = CookieManager.getInstance().getCookie(origin);
        if (cookie == null) return 0;
        String csrf = cookie(cookie, "__Host-obnerex_csrf");
        // The __Host- name is preferred, and the __Secure- name is the fallback.
        if (csrf == null) csrf = cookie(cookie, "__Secure-obnerex_csrf");
        if (csrf == null) return 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(origin + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            attach(connection, cookie);
            connection.setRequestProperty("Origin", origin);
            connection.setRequestProperty("X-Obnerex-CSRF", csrf);
            connection.setRequestProperty("X-Call-Tab", UUID.randomUUID().toString());
            connection.setRequestProperty("Content-Type", "application/json");
            // The body must not be null; it is written as UTF-8, and getResponseCode then
            // completes the exchange.
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            return connection.getResponseCode();
        } catch (Exception error) {
            Log.w("Duoliao", "site request unavailable");
            return 0;
        } finally {
            // The connection is disconnected on every path, including the early returns.
            if (connection != null) connection.disconnect();
        }
    }

    // Fetches a small resource such as an avatar from the site origin, refusing anything larger than the
    // ceiling.
    static byte[] get(Context context, String path, int ceiling) {
        String origin = origin(context);
        // Only a path starting with "/" is accepted, so concatenation yields a URL on the origin.
        if (origin == null || path == null || !path.startsWith("/")) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(origin + path).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            String cookie = CookieManager.getInstance().getCookie(origin);
            // Unlike post, a request without cookies still goes ahead.
            if (cookie != null) attach(connection, cookie);
            int status = connection.getResponseCode();
            // A declared length over the ceiling is refused at once; an unknown length (-1)
            // passes, and the loop below enforces the limit.
            if (status != HttpURLConnection.HTTP_OK || connection.getContentLength() > ceiling) {
                Log.w("Duoliao", "avatar refused: " + status);
                return null;
            }
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                    // Counts the bytes actually received: with a ceiling of 65536, the chunk that
                    // brings the total to 65537 makes the result null.
                    if (buffer.size() > ceiling) return null;
                }
                return buffer.toByteArray();
            }
        } catch (Exception error) {
            // Only the exception type is logged.
            Log.w("Duoliao", "avatar unavailable: " + error.getClass().getSimpleName());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Sets the Cookie header only when no default CookieHandler would add one.
    private static void attach(HttpURLConnection connection, String cookie) {
        if (CookieHandler.getDefault() == null) connection.setRequestProperty("Cookie", cookie);
    }

    /**
     * Splits on ";", trims each part and returns the raw value of the first exact "name=" match,
     * undecoded: ("a=1; b=2", "b") gives "2", "b=" gives "", and no match gives null.
     */
    static String cookie(String header, String name) {
        for (String part : header.split(";")) {
            String cookie = part.trim();
            if (cookie.startsWith(name + "=")) return cookie.substring(name.length() + 1);
        }
        return null;
    }
}
