/*
 * Helpers for the signing commands that work on a loaded keystore: getAlias settles which key
 * entry to use, opening a ListCertificateData dialog only when the request names no usable entry
 * and more than one key entry exists; toCertificate turns an entry into the Certificate the list
 * command shows; getRevocationDateAsDate and getRevocationDate look the certificate up in the CRL
 * named in its distribution-points extension. Only key entries count, so trusted-certificate
 * entries are never offered.
 */
package org.galdanor.signer.serpro.desktop.command.cert;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.SimpleTimeZone;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.serpro.desktop.ui.ListCertificateData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertUtils {

    private static final Logger logger = LoggerFactory.getLogger(CertUtils.class);

    /**
     * The alias to sign with: the requested one when the keystore has its key, the only one there is, or the one the
     * user picks. A cancelled choice throws an exception whose message says "cancelada".
     */
    public static String getAlias(String requestedAlias, String purpose, KeyStore keyStore) throws KeyStoreException {
        // A requested alias skips the prompt only when it names a key entry; the alias of a plain
        // certificate entry, or an unknown alias, falls through to the search.
        if (requestedAlias != null && !requestedAlias.isEmpty() && keyStore.isKeyEntry(requestedAlias)) {
            return requestedAlias;
        }
        ListCertsResponse certificates = new ListCertsResponse();
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias)) {
                certificates.getCertificates().add(toCertificate(alias, keyStore));
            }
        }
        if (certificates.getCertificates().isEmpty()) {
            throw new RuntimeException("Nenhum certificado foi encontrado para " + purpose);
        }
        // With one key entry, for example a token holding a single certificate, no dialog opens.
        if (certificates.getCertificates().size() == 1) {
            return certificates.getCertificates().get(0).getAlias();
        }
        logger.info("Escolha do certificado para: " + purpose);
        ListCertificateData choice = new ListCertificateData(certificates);
        // The chosen alias is read back from the dialog after init, and null and empty are treated
        // alike.
        choice.init();
        if (choice.getAlias() == null || choice.getAlias().isEmpty()) {
            throw new RuntimeException("Escolha do certificado cancelada pelo usuário");
        }
        return choice.getAlias();
    }

    /**
     * Assumes the entry's certificate is X.509; the dates are written in GMT, and because the
     * formatter uses the JVM's default locale, the month abbreviations follow that locale.
     */
    static Certificate toCertificate(String alias, KeyStore keyStore) throws KeyStoreException {
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
        sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
        Certificate certificate = new Certificate();
        certificate.setAlias(alias);
        certificate.setProvider(keyStore.getProvider().getName());
        certificate.setSubject(cert.getSubjectDN().getName());
        certificate.setNotAfter(sdf.format(cert.getNotAfter()));
        certificate.setNotBefore(sdf.format(cert.getNotBefore()));
        return certificate;
    }

    /**
     * The revocation date of the certificate in the CRL of its distribution point; null when it is not revoked or
     * no CRL signed by its issuer could be read.
     */
    public static Date getRevocationDateAsDate(X509Certificate cert) {
        try {
            // getExtensionValue gives the DER OCTET STRING that wraps the extension;
            // parseExtensionValue unwraps it before CRLDistPoint reads it.
            byte[] extension = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
            if (extension == null) {
                return null;
            }
            CRLDistPoint crlDistPoint = CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension));
            for (DistributionPoint point : crlDistPoint.getDistributionPoints()) {
                DistributionPointName name = point.getDistributionPoint();
                // Points with no name, or named only relative to the issuer, are skipped; only
                // full names carry URIs.
                if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
                    continue;
                }
                for (GeneralName url : GeneralNames.getInstance(name.getName()).getNames()) {
                    // The first URI decides the answer: the method returns from inside this loop,
                    // and a failed download or parse throws out to the outer catch, so later
                    // points are never tried.
                    if (url.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        try (InputStream in = new URL(url.getName().toString()).openStream()) {
                            X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
                            // The CRL must verify against the public key of the second element of
                            // the chain CAManager builds for the certificate, which is taken as
                            // its issuer; a chain shorter than two elements or a bad signature
                            // throws and ends in null.
                            crl.verify(CAManager.getInstance().getCertificateChainArray(cert)[1].getPublicKey());
                            X509CRLEntry entry = crl.getRevokedCertificate(cert);
                            // A verified CRL without an entry for this certificate gives null,
                            // meaning not revoked.
                            return entry == null ? null : entry.getRevocationDate();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while fetching, parsing or verifying is only logged as a warning and
            // ends in null.
            logger.warn("Não foi possível consultar a LCR: " + e.getMessage());
        }
        return null;
    }

    public static String getRevocationDate(X509Certificate cert) {
        Date revocationDate = getRevocationDateAsDate(cert);
        // Unlike toCertificate, this formats in the default time zone with a numeric day-first
        // pattern; a null date passes through as null.
        return revocationDate == null ? null : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(revocationDate);
    }
}
