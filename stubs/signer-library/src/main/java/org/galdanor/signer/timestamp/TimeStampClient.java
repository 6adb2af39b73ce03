/*
 * Stand-in for the outside signer library (see README.md, "Stand-ins"): RFC 3161 client of the timestamp authority
 * (TimeStampConfigUtil's address) and checker of its tokens. With the user's key and chain, the request goes to the
 * authority signed by them (CMS SignedData around the TimeStampReq); in the SERPRO API mode it carries a token.
 */
package org.galdanor.signer.timestamp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.galdanor.signer.timestamp.configuration.TimeStampConfig;
import org.galdanor.signer.timestamp.utils.TimeStampConfigUtil;

public final class TimeStampClient {

    private TimeStampClient() {
    }

    /** A timestamp over the data (SHA-256), or over a digest (SHA-256 or SHA-512, told by its length). */
    public static TimeStampToken stamp(byte[] data, boolean isDigest, PrivateKey key, Certificate[] chain) {
        String url = TimeStampConfigUtil.getInstance().getApiEndpointUrl();
        try {
            byte[] digest = isDigest ? data : MessageDigest.getInstance("SHA-256").digest(data);
            ASN1ObjectIdentifier algorithm = digest.length == 64 ? NISTObjectIdentifiers.id_sha512 : NISTObjectIdentifiers.id_sha256;
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            TimeStampRequest request = generator.generate(algorithm, digest, new BigInteger(64, new SecureRandom()));
            byte[] body = request.getEncoded();
            if (key != null && chain != null && chain.length > 0) {
                CMSSignedDataGenerator signed = new CMSSignedDataGenerator();
                signed.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, (X509Certificate) chain[0]));
                signed.addCertificates(new JcaCertStore(Arrays.asList(chain)));
                body = signed.generate(new CMSProcessableByteArray(body), true).getEncoded();
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            if (TimeStampConfig.getInstance().isApiSERPRO()) {
                connection.setRequestProperty("Authorization", "Bearer " + token());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            TimeStampResponse response;
            try (InputStream in = connection.getInputStream()) {
                response = new TimeStampResponse(in);
            }
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new IOException("pedido recusado: " + response.getStatusString());
            }
            return response.getTimeStampToken();
        } catch (Exception e) {
            throw new RuntimeException("Não foi possível obter o carimbo do tempo de " + url + ": " + e.getMessage(), e);
        }
    }

    /** Checks the token's signature and authority certificate, and that it stamps the data (or the digest). */
    public static Timestamp verify(TimeStampToken token, byte[] data, boolean isDigest) {
        try {
            X509CertificateHolder holder = (X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next();
            token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(holder));
            byte[] digest = data;
            if (!isDigest) {
                DigestCalculator calculator = new JcaDigestCalculatorProviderBuilder().build().get(token.getTimeStampInfo().getHashAlgorithm());
                calculator.getOutputStream().write(data);
                digest = calculator.getDigest();
            }
            if (!Arrays.equals(digest, token.getTimeStampInfo().getMessageImprintDigest())) {
                throw new IllegalArgumentException("o carimbo do tempo não corresponde ao conteúdo");
            }
            return new Timestamp(token, new JcaX509CertificateConverter().getCertificate(holder));
        } catch (Exception e) {
            throw new RuntimeException("Carimbo do tempo inválido: " + e.getMessage(), e);
        }
    }

    private static String token() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(TimeStampConfigUtil.getInstance().getApiAuthUrl()).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Basic " + TimeStampConfig.getInstance().getClientCredentials());
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write("grant_type=client_credentials".getBytes(StandardCharsets.US_ASCII));
        }
        try (InputStream in = connection.getInputStream()) {
            Matcher matcher = Pattern.compile("\"access_token\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!matcher.find()) {
                throw new IOException("o serviço de token não devolveu um token de acesso");
            }
            return matcher.group(1);
        }
    }
}
