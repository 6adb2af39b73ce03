/*
 * Stand-in: the HTTPS server (port 443) of files.example and themes.example that the desktop signer downloads from.
 * https://files.example/arquivo.p is the keystore of the desktop's local WSS servers (stubs/pki/local-signer.p12),
 * given only to a client that presents a certificate of the test CA (the desktop's server.p, from
 * stubs/pki/download-client.p12). https://themes.example/<theme>/<file> serves the themes in resources themes/.
 * The server's own certificate is stubs/pki/services-tls.p12.
 */
package stubs.services;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public final class FileServer {

    private static final char[] PASSWORD = "123456".toCharArray();

    private FileServer() {
    }

    public static void start() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(load("pki/services-tls.p12", "PKCS12"), PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(load("pki/truststore.jks", "JKS"));
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = ssl.getDefaultSSLParameters();
                parameters.setWantClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        server.createContext("/", FileServer::handle);
        server.start();
    }

    private static KeyStore load(String resource, String type) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        try (InputStream in = FileServer.class.getClassLoader().getResourceAsStream(resource)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        String resource = null;
        int status = 404;
        if (host.equals("files.example") && path.equals("/arquivo.p")) {
            status = 403;
            if (hasClientCertificate((HttpsExchange) exchange)) {
                resource = "pki/local-signer.p12";
            }
        } else if (host.equals("themes.example") && path.matches("/[\\w-]+/[\\w-]+(\\.[\\w-]+)+")) {
            resource = "themes" + path;
        }
        InputStream in = resource == null ? null : FileServer.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] body = in.readAllBytes();
            in.close();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static boolean hasClientCertificate(HttpsExchange exchange) {
        try {
            return exchange.getSSLSession().getPeerCertificates().length > 0;
        } catch (SSLPeerUnverifiedException noCertificate) {
            return false;
        }
    }
}
