// Stand-in for the maker's storage server (https://storage.example/s), which can't be had here.
// It keeps the archives in memory and answers the signed JSON POSTs that ArchiveHttpClient sends,
// over HTTPS on 127.0.0.1:443 with the self-signed key in stubs/storage.p12.
// Run from the project folder: java -cp <android-all jar> stubs/StorageServer.java <p12 password>
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StorageServer {
    /** Items of each slot, keyed by userid|bundleid|type|index. */
    private static final Map<String, Map<String, String>> slots = new HashMap<>();
    /** Time of each slot's last save, under the same keys. */
    private static final Map<String, String> savedAt = new HashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = args[0].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/storage.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/s", StorageServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        Headers headers = exchange.getRequestHeaders();
        String sign = sha1(body + headers.getFirst("X-Storage-Nonce") + headers.getFirst("X-Storage-TS") + "STORAGE_SIGN_KEY");
        String answer = null;
        int status = 400;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (!sign.equals(headers.getFirst("X-Storage-SN"))) {
            status = 403;
        } else {
            try {
                answer = answer(new JSONObject(body));
                status = answer == null ? 400 : 200;
            } catch (JSONException e) {
                System.err.println("StorageServer: " + e);
            }
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The JSON answer to a request, null for an unknown action. */
    private static String answer(JSONObject request) throws JSONException {
        String owner = request.getString("userid") + "|" + request.getString("bundleid") + "|";
        String slot = owner + request.optString("type") + "|" + request.optInt("index");
        JSONObject result = new JSONObject();
        switch (request.getString("action")) {
            case "1":
                JSONObject archives = request.getJSONObject("archives");
                Map<String, String> items = slots.computeIfAbsent(slot, k -> new HashMap<>());
                for (Iterator<String> keys = archives.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    items.put(key, archives.getString(key));
                }
                savedAt.put(slot, Instant.now().toString());
                break;
            case "0":
                String tags = request.optString("archiveTags");
                List<String> wanted = Arrays.asList(tags.split(","));
                for (Map.Entry<String, String> item : slots.getOrDefault(slot, Map.of()).entrySet()) {
                    if (tags.isEmpty() || wanted.contains(item.getKey())) {
                        result.put(item.getKey(), item.getValue());
                    }
                }
                break;
            case "2":
                for (Map.Entry<String, String> saved : savedAt.entrySet()) {
                    if (saved.getKey().startsWith(owner + "2|")) {
                        result.put(saved.getKey().substring(owner.length() + 2), saved.getValue());
                    }
                }
                break;
            default:
                return null;
        }
        return result.toString();
    }

    private static String sha1(String content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(content.getBytes(UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
