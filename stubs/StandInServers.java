// Stand-in for the three servers the app calls, which can't be had here: the purchase server
// (/purchase/check.php, /purchase/expired.php), the licence server (/app/key.php) and the version
// server (/app/powertrip.php). One HTTPS server on 127.0.0.1:443; the run maps the app's host names
// here. Unpaid unless a test's own call marks a device paid; the licence server always refuses.
// Test calls: /stub/paid?device_id=X marks a device paid, /stub/version?set=V sets the latest version.
// Usage: java StandInServers.java <keystore.p12> <password> [latest version, default 3.7]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServers {
    private static final Set<String> paid = ConcurrentHashMap.newKeySet();
    private static final Set<String> expired = ConcurrentHashMap.newKeySet();
    private static volatile String latestVersion = "3.7";

    public static void main(String[] args) throws Exception {
        if (args.length > 2) latestVersion = args[2];
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/purchase/check.php", ex -> {
            String device = query(ex).get("device_id");
            reply(ex, 200, expired.contains(device) ? "expired" : paid.contains(device) ? "activated" : "not activated");
        });
        server.createContext("/purchase/expired.php", ex -> {
            expired.add(query(ex).get("device_id"));
            reply(ex, 200, "recorded");
        });
        server.createContext("/app/key.php", ex -> reply(ex, 403, "Invalid License Key"));
        server.createContext("/app/powertrip.php", ex -> reply(ex, 200, "Version " + latestVersion));
        server.createContext("/stub/paid", ex -> {
            paid.add(query(ex).get("device_id"));
            reply(ex, 200, "paid");
        });
        server.createContext("/stub/version", ex -> {
            latestVersion = query(ex).get("set");
            reply(ex, 200, latestVersion);
        });
        server.start();
        System.out.println("Stand-in servers listening on 127.0.0.1:443");
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
