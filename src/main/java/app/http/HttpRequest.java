/*
 * Builds and sends HTTPS GET requests. buildUrl appends URL-encoded parameters to the base URL,
 * and execute opens an HttpsURLConnection with 10-second timeouts, adds the stored headers, reads
 * the whole body as UTF-8 and returns it with the status code in an HttpResponse. The stream and
 * connection are closed in a finally block whether reading succeeds or throws. Headers must be put
 * into the headers map before execute runs.
 */
package app.http;

import remote.HttpResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public final class HttpRequest {
    public final String url;
    public final Map<String, String> params;
    /**
     * Raw map; execute treats its entries as String name and value pairs.
     */
    public final HashMap headers;

    @SuppressWarnings("unchecked")
    public HttpRequest(String url, HashMap params) {
        this.url = url;
        this.params = params;
        this.headers = new HashMap();
    }

    public static String buildUrl(String baseUrl, Map requestParams)
            throws UnsupportedEncodingException {

        String query;
        {
            StringBuilder builder = new StringBuilder();
            Iterator<Map.Entry<String, String>> entryIterator;

            // Parameters appear in the map's iteration order, which HashMap does not fix.
            entryIterator = requestParams.entrySet().iterator();

            if (entryIterator.hasNext()) {
                Map.Entry<String, String> firstEntry = entryIterator.next();
                // Only values are encoded; keys are copied as given. For example, {q: "a b"} gives
                // "q=a+b", and a null value gives "q=".
                builder.append(firstEntry.getKey())
                        .append("=").append(
                                firstEntry.getValue() != null
                                        ? URLEncoder.encode(firstEntry.getValue(), "UTF-8") : "");

                while (entryIterator.hasNext()) {
                    Map.Entry<String, String> entry = entryIterator.next();
                    builder.append("&").append(entry.getKey())
                            .append("=").append(
                                    entry.getValue() != null
                                            ? URLEncoder.encode(entry.getValue(), "UTF-8") : "");
                }
            }

            query = builder.toString();
        }
        // Empty parameters leave the base URL unchanged.
        if (query.isEmpty()) {
            return baseUrl;
        }
        if (baseUrl.contains("?")) {
            // A base URL that already has a query gets "&" before the new pairs, unless it already
            // ends with "&". For example, "x?a=1" with "b=2" gives "x?a=1&b=2".
            return android.support.v4.media.StringHelpers.concat(baseUrl, !baseUrl.endsWith("&") ? "&" + query : query);
        }
        return baseUrl + "?" + query;
    }

    public final HttpResponse execute() throws IOException {
        HttpsURLConnection client = null;
        InputStream stream = null;
        String responseStr = null;
        int statusCode;

        try {
            String url = buildUrl(this.url, this.params);
            URL requestURL = new URL(url);
            // The URL must use https, because the connection is cast to HttpsURLConnection.
            client = (HttpsURLConnection) requestURL.openConnection();

            client.setReadTimeout(10000);
            client.setConnectTimeout(10000);
            client.setRequestMethod("GET");

            for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) this.headers.entrySet()) {
                client.addRequestProperty(entry.getKey(), entry.getValue());
            }

            client.connect();
            // For an error status, getInputStream throws an IOException, so the call fails instead
            // of returning that status.
            statusCode = client.getResponseCode();
            stream = client.getInputStream();
            if (stream != null) {
                Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                char[] buffer = new char[8192];
                StringBuilder responseBuilder = new StringBuilder();
                int nc;
                // Reads in chunks of up to 8192 chars until end of stream.
                while ((nc = reader.read(buffer)) != -1) {
                    responseBuilder.append(buffer, 0, nc);
                }
                responseStr = responseBuilder.toString();
            }
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (client != null) {
                client.disconnect();
            }
        }

        // The body is null if no stream was returned.
        return new HttpResponse(responseStr, statusCode);
    }
}
