// Stand-in for HttpUtils of the maker's HTTP library: posts with HttpURLConnection on a background
// thread and returns at once.
package com.common.utils.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpUtils {

    /**
     * A 2xx answer gives onResponse with its bytes; an IOException or any other status gives
     * onFailure.
     */
    public static void post(String url, HashMap<String, String> headers, String body, Callback callback) {
        new Thread(() -> {
            Response response;
            try {
                response = new Response(send(url, headers, body));
            } catch (IOException e) {
                callback.onFailure(new Request(), e);
                return;
            }
            callback.onResponse(response);
        }, "HttpUtils.post").start();
    }

    private static byte[] send(String url, HashMap<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                in.transferTo(content);
                return content.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
