/*
 * Stand-in: the desktop signer's version and statistics services, HTTPS on 127.0.0.1:8443 (certificate
 * stubs/pki/services-tls.p12): GET https://version.example:8443/versao.txt answers the latest published version
 * (system property "stubs.version.latest", default 1.0.0, the version the desktop ships); POST
 * https://statistics.example:8443/statistics takes one JSON usage record, kept in memory (records()).
 */
package stubs.services;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class VersionAndStatisticsService {

    public static final int PORT = 8443;

    private static final List<String> records = new CopyOnWriteArrayList<>();

    private VersionAndStatisticsService() {
    }

    public static void start() throws Exception {
        char[] password = "123456".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = VersionAndStatisticsService.class.getClassLoader().getResourceAsStream("pki/services-tls.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", VersionAndStatisticsService::handle);
        server.start();
    }

    /** The statistics records received so far, as the JSON texts the clients sent. */
    public static List<String> records() {
        return records;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = new byte[0];
        int status = 404;
        if (host.equals("version.example") && path.equals("/versao.txt") && method.equals("GET")) {
            status = 200;
            body = System.getProperty("stubs.version.latest", "1.0.0").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
        } else if (host.equals("statistics.example") && path.equals("/statistics") && method.equals("POST")) {
            String record = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            status = record.startsWith("{") && record.endsWith("}") ? 200 : 400;
            if (status == 200) {
                records.add(record);
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
