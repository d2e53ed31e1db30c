package com.ralterel.sdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends POST requests and carries the ralterel_token cookie between calls. Get the instance through
 * RequesterProvider.getHttpRequester, because the constructor throws once the shared instance
 * exists.
 */
public final class HttpRequester {

    // A single instance of this class.
    public static volatile HttpRequester instance = null;

    public HttpRequester() {
        if (instance != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public String sendRequest(ApiRequest apiRequest) {
        URL url;
        String response;
        try {
            url = new URL(apiRequest.url);
            // The url must be an https URL. Any other scheme fails this cast with
            // ClassCastException, which the IOException handler below does not catch.
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            if (apiRequest.info != null) {
                String cookies = FileStorage.readFile(apiRequest.info.context, "ralterelCookie.txt");
                AppLogger.log("CookieManager", "cookies loaded");
                conn.setRequestProperty("Cookie", cookies);
            }

            // These are applied after the stored cookie, so an extras entry named "Cookie"
            // replaces it.
            if (apiRequest.extras != null) {
                for (String h : apiRequest.extras.keySet())
                    conn.setRequestProperty(h, apiRequest.extras.get(h));
            }

            if (apiRequest.parameters != null) {
                // Opening the output stream connects implicitly, so the connect() call below has
                // no further effect when a body was sent.
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = buildQueryString(apiRequest.parameters).getBytes();
                    os.write(input, 0, input.length);
                }
            }

            Log.d("Request Url: ", apiRequest.url);
            if (apiRequest.extras != null) {
                Log.d("Request Header: ", apiRequest.extras.toString());
            }
            if (apiRequest.parameters != null) {
                Log.d("Request Body: ", apiRequest.parameters.toString());
            }

            conn.connect();

            // For codes 400 and above getInputStream throws, so the error body is read instead.
            // An error without a body has no error stream, and reads as empty.
            InputStream body = (conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) ? conn.getErrorStream() : conn.getInputStream();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    body != null ? body : new ByteArrayInputStream(new byte[0])))) {

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are trimmed and joined without separators, so line breaks in the body
                    // are lost.
                    sb.append(line.trim());
                }
                response = sb.toString();
                Log.d("responseCode", conn.getResponseCode() + "");
                Log.d("response: ", response);

                if (apiRequest.info != null) {
                    storeCookies(conn, apiRequest.info);
                }
            }
            return response;
        } catch (IOException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    public static String buildQueryString(HashMap<String, String> parameters) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();

        // Keys and values are form-encoded, and a null value is sent as "null".
        for (String key : parameters.keySet()) {
            result.append(URLEncoder.encode(key, "UTF-8")).append("=")
                    .append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8")).append("&");
        }
        // This drops the trailing '&', so {a=1, b=2} becomes "a=1&b=2" in the map's iteration
        // order. The map needs at least one entry.
        result.deleteCharAt(result.length() - 1);

        return result.toString();
    }

    /**
     * Saves only the ralterel_token pair from Set-Cookie headers and overwrites the stored file each
     * time, so with several matches the last one wins.
     */
    public static void storeCookies(HttpsURLConnection conn, CookieContext info) {
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        List<String> cookiesHeader;
        String cookieString;
        for (String name :
                headerFields.keySet()) {

            // The status line is listed under a null key, and equalsIgnoreCase returns false for
            // it.
            if ("Set-Cookie".equalsIgnoreCase(name)) {
                cookiesHeader = headerFields.get(name);
                assert cookiesHeader != null;

                for (String cookie :
                        cookiesHeader) {
                    if (info.context != null) {
                        if (cookie != null) {
                            if (cookie.contains("ralterel_token")) {
                                int j = 0;
                                int startPoint = cookie.indexOf("ralterel_token=");
                                // The token may be the last part of the cookie, without a trailing ';'.
                                while (startPoint + j < cookie.length() && cookie.charAt(startPoint + j) != ';') {
                                    j++;
                                }
                                // The ';' is kept when present: "ralterel_token=abc; Path=/" stores
                                // "ralterel_token=abc;". Math.min stops at the end of the string when
                                // the token comes last.
                                cookieString = cookie.substring(startPoint, Math.min(startPoint + j + 1, cookie.length()));
                                Log.d("CookieManager", "ralterel_token cookie stored");
                                FileStorage.writeFile(info.context, "ralterelCookie.txt", cookieString);
                            }
                        }
                    }
                }

            }
        }
    }
}
