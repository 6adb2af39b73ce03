/*
 * Stand-in for the outside signer library (see README.md, "Stand-ins"): looks a certificate up in its issuer's CRL. A
 * CRL comes from the certificate's CRL distribution points; while ConfigurationRepo is offline (the local cache mode) it
 * comes from the cache folder until its next update, and a missing or expired one is downloaded into the cache.
 */
package org.galdanor.signer.core.crl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.galdanor.signer.core.exception.CertificateValidatorCRLException;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.repository.ConfigurationRepo;

public final class CRLValidator {

    private CRLValidator() {
    }

    /** Throws CertificateValidatorCRLException when the certificate is revoked or its CRL can't be had. */
    public static void validate(X509Certificate certificate, X509Certificate issuer) {
        Date revoked = revocationDate(certificate, issuer);
        if (revoked != null) {
            throw new CertificateValidatorCRLException("O certificado " + new BasicCertificate(certificate).getName()
                    + " foi revogado em " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(revoked), null);
        }
    }

    /** The revocation date, or null when the CRL doesn't list the certificate. */
    public static Date revocationDate(X509Certificate certificate, X509Certificate issuer) {
        List<String> urls = distributionPoints(certificate);
        if (urls.isEmpty()) {
            throw new CertificateValidatorCRLException("Não foi possível recuperar um endereço válido de LCR do certificado "
                    + new BasicCertificate(certificate).getName(), null);
        }
        Exception failure = null;
        for (String url : urls) {
            try {
                X509CRL crl = load(url);
                crl.verify(issuer.getPublicKey());
                X509CRLEntry entry = crl.getRevokedCertificate(certificate);
                return entry == null ? null : entry.getRevocationDate();
            } catch (Exception e) {
                failure = e;
            }
        }
        throw new CertificateValidatorCRLException("Não foi possível acessar a LCR " + String.join(", ", urls)
                + (urls.contains(failure.getMessage()) ? "" : " (" + failure.getMessage() + ")"), failure);
    }

    private static List<String> distributionPoints(X509Certificate certificate) {
        List<String> urls = new ArrayList<>();
        byte[] value = certificate.getExtensionValue(Extension.cRLDistributionPoints.getId());
        try {
            for (DistributionPoint dp : value == null ? new DistributionPoint[0]
                    : CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(value)).getDistributionPoints()) {
                if (dp.getDistributionPoint() != null && dp.getDistributionPoint().getType() == DistributionPointName.FULL_NAME) {
                    for (GeneralName name : GeneralNames.getInstance(dp.getDistributionPoint().getName()).getNames()) {
                        if (name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                            urls.add(name.getName().toString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            // no readable distribution point
        }
        return urls;
    }

    private static synchronized X509CRL load(String url) throws Exception {
        ConfigurationRepo repo = ConfigurationRepo.getInstance();
        Path index = Paths.get(repo.getCrlIndex());
        Properties files = new Properties();
        if (Files.exists(index)) {
            try (InputStream in = Files.newInputStream(index)) {
                files.load(in);
            }
        }
        String file = files.getProperty(url);
        if (file != null && !repo.isOnline()) {
            try {
                X509CRL cached = parse(Files.readAllBytes(index.resolveSibling(file)));
                if (cached.getNextUpdate() == null || cached.getNextUpdate().after(new Date())) {
                    return cached;
                }
            } catch (Exception e) {
                // unreadable: fetched again below
            }
        }
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        byte[] data;
        try (InputStream in = connection.getInputStream()) {
            data = in.readAllBytes();
        }
        X509CRL crl = parse(data);
        try {
            file = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) + ".crl";
            Files.createDirectories(index.getParent());
            Files.write(index.resolveSibling(file), data);
            files.setProperty(url, file);
            try (OutputStream out = Files.newOutputStream(index)) {
                files.store(out, "LCR: endereco = arquivo");
            }
        } catch (IOException e) {
            // the cache is optional
        }
        return crl;
    }

    private static X509CRL parse(byte[] data) throws Exception {
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(data));
    }
}
