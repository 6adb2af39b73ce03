/*
 * Stand-in: the timestamp authority (RFC 3161, with the SERPRO API's OAuth token endpoint) and the CRL/CA-certificate
 * distribution server of the test PKI (stubs/pki, on the classpath under pki/), on 127.0.0.1:3180:
 * http://timestamp.example:3180/tsa, http://timestamp.example:3180/token, http://crl.example:3180/<name>.crl|.crt.
 * A request wrapped in a CMS SignedData (signed by the user) is accepted once its signature verifies.
 */
package stubs.services;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class TimeStampAndCrlService {

    public static final int PORT = 3180;

    private static HttpServer server;
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final SecureRandom random = new SecureRandom();

    private TimeStampAndCrlService() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "123456".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = resource("tsa.p12")) {
            keyStore.load(in, password);
        }
        X509Certificate tsa = (X509Certificate) keyStore.getCertificate("tsa");
        TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", (PrivateKey) keyStore.getKey("tsa", password), tsa),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier("1.2.3.4.1")); // the test authority's timestamp policy
        tokenGenerator.addCertificates(new JcaCertStore(Arrays.asList(keyStore.getCertificateChain("tsa"))));
        TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "tsa-crl");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/tsa", exchange -> {
            try {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization != null && !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                    reply(exchange, 401, "text/plain", "token inválido".getBytes());
                    return;
                }
                byte[] body = unwrap(exchange.getRequestBody().readAllBytes());
                reply(exchange, 200, "application/timestamp-reply",
                        responses.generate(new TimeStampRequest(body), new BigInteger(64, random), new Date()).getEncoded());
            } catch (Exception e) {
                reply(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes());
            }
        });
        server.createContext("/token", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // In this stub any non-empty Basic credentials get a token, whereas an OAuth 2.0 token
            // endpoint first authenticates the client from them.
            if (authorization == null || !authorization.startsWith("Basic ") || authorization.length() <= 6) {
                reply(exchange, 401, "application/json", "{\"error\":\"invalid_client\"}".getBytes());
                return;
            }
            String token = UUID.randomUUID().toString();
            // Tokens stay valid here until the JVM ends, although the reply reports expires_in
            // 3600, after which an OAuth 2.0 server no longer accepts the token.
            tokens.add(token);
            reply(exchange, 200, "application/json",
                    ("{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}").getBytes());
        });
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            try (InputStream in = name.matches("[\\w.-]+\\.(crl|crt)") ? TimeStampAndCrlService.class.getResourceAsStream("/pki/" + name) : null) {
                if (in == null) {
                    reply(exchange, 404, "text/plain", "não encontrado".getBytes());
                } else {
                    reply(exchange, 200, name.endsWith(".crl") ? "application/pkix-crl" : "application/pkix-cert", in.readAllBytes());
                }
            }
        });
        server.start();
    }

    /** The TimeStampReq itself, or the content of a CMS SignedData around it once its signature verifies. */
    private static byte[] unwrap(byte[] body) throws Exception {
        if (!(ASN1Sequence.getInstance(body).getObjectAt(0) instanceof ASN1ObjectIdentifier)) {
            return body;
        }
        CMSSignedData signed = new CMSSignedData(body);
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certificate = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
        if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))) {
            throw new IOException("assinatura do pedido inválida");
        }
        return (byte[]) signed.getSignedContent().getContent();
    }

    private static InputStream resource(String name) {
        return TimeStampAndCrlService.class.getResourceAsStream("/pki/" + name);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
