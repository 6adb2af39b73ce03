/*
 * Brings up both local WSS servers and sends them JSON commands over TLS with Java's HttpClient
 * WebSocket, one connection per message. startServers builds a client whose trust comes only from
 * the test truststore. send waits for the full text reply, closes the socket and parses the reply
 * as JSON. Returned signatures and timestamps are checked separately with Bouncy Castle against
 * the test signer, and validations are judged by the fields of the JSON answer. The logout test
 * logs into SoftHSM2 with SunPKCS11 itself, so the server's logout can be seen to end that
 * session.
 */
package org.galdanor.signer.serpro.desktop.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.security.auth.callback.PasswordCallback;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.galdanor.signer.serpro.desktop.TestDesktop;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Every command through a real WSS connection to the two WSS servers, signing with the test A1 certificate named in
 * the settings (so that no dialog opens).
 */
class SignerServerSSLTest {

    /**
     * The first server, used by most tests.
     */
    static final String WSS = "wss://127.0.0.1:65156/signer";
    /**
     * The second server, used for listing certificates and for the XMLDSig check. Its host name
     * has to resolve locally and match the server's certificate, or the TLS handshake fails.
     */
    static final String WSS_NEW = "wss://local-signer.example:65166/signer";
    /**
     * Built once in startServers and shared by every test.
     */
    static HttpClient client;

    @BeforeAll
    static void startServers() throws Exception {
        TestDesktop.setUp("user.lcr.cache=false\n");
        // Both servers are obtained before any test connects.
        SignerServerSSLNew.getInstance();
        SignerServerSSL.getInstance();

        // Only the certificates in this truststore are trusted, so the servers' certificates must
        // chain to one of them.
        KeyStore trusted = KeyStore.getInstance("JKS");
        try (InputStream in = SignerServerSSLTest.class.getClassLoader().getResourceAsStream("pki/truststore.jks")) {
            trusted.load(in, "123456".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers, since the client shows no certificate of its own. The default random
        // source is used.
        ssl.init(null, trust.getTrustManagers(), null);
        client = HttpClient.newBuilder().sslContext(ssl).build();
    }

    /** Sends one JSON message over WSS and gives the JSON answer. */
    static JsonObject send(String url, String message) throws Exception {
        // Completed with the whole reply once its last fragment arrives.
        CompletableFuture<String> answer = new CompletableFuture<String>();
        StringBuilder text = new StringBuilder();
        // The handshake carries an Origin header and must finish within 10 seconds, or get throws
        // TimeoutException.
        WebSocket socket = client.newWebSocketBuilder().header("Origin", "https://localhost")
                .buildAsync(URI.create(url), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        // A text message can arrive in fragments, and they are joined until last
                        // is true.
                        text.append(data);
                        if (last) {
                            answer.complete(text.toString());
                        }
                        // The listener only receives as many messages as requested, so another is
                        // asked for after each fragment; otherwise the next fragment would never
                        // come.
                        webSocket.request(1);
                        // Returning null lets the WebSocket reclaim data at once; append has
                        // already copied it.
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        socket.sendText(message, true);
        // Waits up to two minutes for the reply; a timeout throws and fails the test.
        String reply = answer.get(120, TimeUnit.SECONDS);
        // Closed after the reply, so each call uses its own connection.
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "");
        return JsonParser.parseString(reply).getAsJsonObject();
    }

    /**
     * Fails first if the answer carries an error, then gives element 0 of the named array as a
     * string.
     */
    static String first(JsonObject answer, String list) {
        assertFalse(answer.has("error"), () -> answer.toString());
        return answer.getAsJsonArray(list).get(0).getAsString();
    }

    /** Checks that the detached CMS signature of content verifies and was made by the test signer. */
    static void assertSignedByTestSigner(byte[] signature, byte[] content) throws Exception {
        // The signature is detached, so the content is passed separately and verification fails on
        // other bytes.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content), signature);
        // Only the first signer is checked, and the signatures in these tests have one.
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID())
                .iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        // The signer's certificate must also be the test signer's, matched on its subject name.
        assertTrue(cert.getSubject().toString().contains("FULANO DE TAL DA SILVA"));
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Builds the sign command by joining strings, so content must hold no quote or backslash, and
     * extra, spliced before the closing brace, must start with a comma. For example sign("text",
     * "abc", ",\"x\":1") sends
     * {"command":"sign","requestId":"1","type":"text","listOfInputData":["abc"],"x":1}.
     */
    static String sign(String type, String content, String extra) throws Exception {
        return first(send(WSS, "{\"command\":\"sign\",\"requestId\":\"1\",\"type\":\"" + type
                + "\",\"listOfInputData\":[\"" + content + "\"]" + extra + "}"), "listOfSignatures");
    }

    @Test
    void signText() throws Exception {
        String signature = sign("text", "texto de teste", ",\"signaturePolicy\":\"RB\"");
        // The text was signed as its UTF-8 bytes, so the detached signature verifies against them.
        assertSignedByTestSigner(Base64.getDecoder().decode(signature), "texto de teste".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void signAndVerifyPdf() throws Exception {
        // The PDF goes as Base64 with an invisible signature, and the signed PDF comes back in
        // Base64.
        String signed = sign("pdf", b64(Files.readAllBytes(TestDesktop.pdf("web.pdf"))), ",\"pdfInvisibleSignature\":true");
        JsonObject answer = send(WSS, "{\"command\":\"verify\",\"type\":\"pdf\",\"inputData\":\"" + signed + "\"}");
        // One signature is found, and it carries the test signer's CPF.
        assertEquals(1, answer.get("numberOfSignatures").getAsInt(), answer::toString);
        assertEquals("12345678909", answer.getAsJsonArray("signerSignatureValidations").get(0).getAsJsonObject()
                .get("valCPF_CNPJ").getAsString());
        // The copy with changed signed bytes still shows one signature and the same CPF, but its
        // errors list only the document-modified error.
        String changed = b64(TestDesktop.changeSignedBytes(Base64.getDecoder().decode(signed)));
        answer = send(WSS, "{\"command\":\"verify\",\"type\":\"pdf\",\"inputData\":\"" + changed + "\"}");
        assertEquals(1, answer.get("numberOfSignatures").getAsInt(), answer::toString);
        JsonObject signer = answer.getAsJsonArray("signerSignatureValidations").get(0).getAsJsonObject();
        assertEquals("12345678909", signer.get("valCPF_CNPJ").getAsString());
        assertEquals("[\"HOLDER_ERROR_DOC_MODIFIED\"]", signer.get("validatorErrors").toString());
    }

    @Test
    void verifyAttachedSignature() throws Exception {
        // attached is sent as the string "true". The verify that follows sends only
        // inputSignature, because the content travels inside it.
        String signature = sign("base64", b64("conteúdo".getBytes(StandardCharsets.UTF_8)), ",\"attached\":\"true\"");
        JsonObject answer = send(WSS, "{\"command\":\"verify\",\"requestId\":\"7\",\"type\":\"base64\","
                + "\"inputSignature\":\"" + signature + "\"}");
        // The reply echoes the request's id.
        assertEquals("7", answer.get("requestId").getAsString());
        assertTrue(answer.get("valid").getAsBoolean());
        assertEquals(1, answer.get("numberOfSignatures").getAsInt());
        JsonObject signer = answer.getAsJsonArray("signerSignatureValidations").get(0).getAsJsonObject();
        // The signer is reported as a natural person.
        assertTrue(signer.get("pf").getAsBoolean());
        assertEquals("12345678909", signer.get("valCPF_CNPJ").getAsString());
    }

    @Test
    void prepareAndPackageSignature() throws Exception {
        // A two-step signature: preparesign gives CMS data, packagesign turns it into the final
        // signature, which must verify over the original text.
        String prepared = first(send(WSS, "{\"command\":\"preparesign\",\"type\":\"text\",\"signaturePolicy\":\"RB\","
                + "\"listOfInputData\":[\"texto preparado\"]}"), "listOfCMSSignedData");
        String signature = first(send(WSS, "{\"command\":\"packagesign\",\"listOfInputData\":[\"" + prepared + "\"]}"),
                "listOfSignatures");
        assertSignedByTestSigner(Base64.getDecoder().decode(signature), "texto preparado".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void timestamp() throws Exception {
        JsonObject answer = send(WSS, "{\"command\":\"timestamp\",\"type\":\"text\",\"inputData\":\"carimbo\","
                + "\"signaturePolicy\":\"RT\"}");
        // An error answer fails here, before the Base64 field is read.
        assertFalse(answer.has("error"), answer::toString);
        TimeStampToken token = new TimeStampToken(new CMSSignedData(
                Base64.getDecoder().decode(answer.get("signatureWithTimeStamp").getAsString())));
        // Validates the token with the certificate it carries, found by the token's signer id.
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(
                (X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next()));
        // The imprint must be the hash of the sent text's UTF-8 bytes, computed with the algorithm
        // the token names.
        MessageDigest digest = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId());
        assertArrayEquals(digest.digest("carimbo".getBytes(StandardCharsets.UTF_8)),
                token.getTimeStampInfo().getMessageImprintDigest());
    }

    @Test
    void signAndVerifyXml() throws Exception {
        String signed = first(send(WSS, "{\"command\":\"signxml\",\"type\":\"xml\",\"outputDataType\":\"xml\","
                + "\"signaturePolicy\":\"RB\",\"listOfInputData\":[\"<doc><a>1</a></doc>\"]}"), "listOfSignatures");
        // The XAdES check on the first server takes the signed XML Base64-encoded. The XMLDSig
        // check on the second server takes it as a JSON string, escaped by Gson.
        JsonObject xades = send(WSS, "{\"command\":\"verifyxml\",\"type\":\"xmlBase64\",\"inputData\":\""
                + b64(signed.getBytes(StandardCharsets.UTF_8)) + "\"}");
        assertTrue(xades.get("valid").getAsBoolean(), xades::toString);
        assertEquals(1, xades.get("numberOfSignatures").getAsInt());
        JsonObject dsig = send(WSS_NEW, "{\"command\":\"verifyxmldsig\",\"type\":\"xml\",\"inputData\":"
                + new Gson().toJson(signed) + "}");
        assertTrue(dsig.get("valid").getAsBoolean(), dsig::toString);

        // Changing the value of the signed element must make the check report an error.
        JsonObject tampered = send(WSS, "{\"command\":\"verifyxml\",\"type\":\"xmlBase64\",\"inputData\":\""
                + b64(signed.replace("<a>1</a>", "<a>2</a>").getBytes(StandardCharsets.UTF_8)) + "\"}");
        assertTrue(tampered.toString().contains("\"hasError\":true"), tampered::toString);
    }

    @Test
    void listCertificates() throws Exception {
        JsonObject answer = send(WSS_NEW, "{\"command\":\"list\",\"requestId\":\"3\"}");
        JsonObject certificate = answer.getAsJsonArray("certificates").get(0).getAsJsonObject();
        assertEquals("signer", certificate.get("alias").getAsString());
        assertTrue(certificate.get("subject").getAsString().contains("FULANO DE TAL DA SILVA"));
    }

    @Test
    void tools() throws Exception {
        assertFalse(send(WSS, "{\"command\":\"tools\"}").has("error"));
    }

    @Test
    void logoutEndsTheTokenLogin() throws Exception {
        String conf = Paths.get(System.getenv("SOFTHSM2_CONF")).getParent().toString();
        assertEquals(0, new ProcessBuilder("bash", "../stubs/softhsm/make-token.sh", conf).start().waitFor());
        // configure returns a new provider bound to the SoftHSM2 library; it is used directly and
        // not added to Security.
        AuthProvider token = (AuthProvider) Security.getProvider("SunPKCS11")
                .configure("--name=Teste\nlibrary=/usr/lib/softhsm/libsofthsm2.so");
        // The callback handler answers the PIN request by filling the password callback.
        token.login(null, callbacks -> ((PasswordCallback) callbacks[0]).setPassword("123456".toCharArray()));
        KeyStore keyStore = KeyStore.getInstance("PKCS11", token);
        keyStore.load(null, null);
        PrivateKey key = (PrivateKey) keyStore.getKey("signer", null);
        Signature signature = Signature.getInstance("SHA256withRSA", token);
        signature.initSign(key);
        // A signature made now shows that the session is logged in before the logout.
        signature.sign();

        // The reply echoes the request id, showing that the command was answered.
        assertEquals("5", send(WSS, "{\"command\":\"logoutpkcs11\",\"requestId\":\"5\"}").get("requestId").getAsString());
        // After the logout, the same key can no longer sign in that session.
        assertThrows(Exception.class, () -> {
            signature.initSign(key);
            signature.sign();
        });
    }

    @Test
    void messagesExecuteRefuses() throws Exception {
        // A message without a command, a message that is not JSON, and an unknown command each get
        // an error.
        assertEquals("Comando não informado, verifique.", send(WSS, "{\"requestId\":\"1\"}").get("error").getAsString());
        assertEquals("Error on try to interpreter a JSON message", send(WSS, "não é json").get("error").getAsString());
        assertTrue(send(WSS, "{\"command\":\"desconhecido\"}").has("error"));
    }

    @Test
    void requestsTheCommandsRefuse() throws Exception {
        // Each command rejects a request lacking what it needs: sign without text, verify without
        // a signature, and a timestamp asked for with the RB policy.
        assertEquals("Não foi fornecido um texto para ser assinado",
                send(WSS, "{\"command\":\"sign\",\"type\":\"text\"}").get("error").getAsString());
        assertEquals("Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada",
                send(WSS, "{\"command\":\"verify\",\"type\":\"text\",\"inputData\":\"x\"}").get("error").getAsString());
        assertEquals("Para carimbo do tempo não pode ser informada a política RB!", send(WSS,
                "{\"command\":\"timestamp\",\"type\":\"text\",\"inputData\":\"x\",\"signaturePolicy\":\"RB\"}")
                .get("error").getAsString());
    }
}
