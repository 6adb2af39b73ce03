/*
 * Stand-in for the outside signer library (see README.md, "Stand-ins"): builds certificate chains up to the trust
 * anchors the library ships (trust-anchors.crt: the test root CA, in place of the ICP-Brasil roots). A missing issuer is
 * fetched from the certificate's AIA (caIssuers) unless "org.galdanor.signer.core.ca.manager.aia.disabled" or
 * "...online.disabled" is "true".
 */
package org.galdanor.signer.core.ca.manager;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.galdanor.signer.core.extension.BasicCertificate;

public final class CAManager {

    private static final CAManager instance = new CAManager();

    private final List<X509Certificate> trustAnchors = new ArrayList<>();

    private CAManager() {
        try (InputStream in = CAManager.class.getResourceAsStream("trust-anchors.crt")) {
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                trustAnchors.add((X509Certificate) c);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Não foi possível carregar as autoridades certificadoras confiáveis", e);
        }
    }

    public static CAManager getInstance() {
        return instance;
    }

    public Certificate[] getCertificateChainArray(X509Certificate certificate) {
        return getCertificateChain(certificate, Arrays.asList()).toArray(new Certificate[0]);
    }

    /** The chain from the certificate up to a self-signed one, or as far as issuers are found. */
    public LinkedList<X509Certificate> getCertificateChain(X509Certificate certificate, Collection<X509Certificate> known) {
        LinkedList<X509Certificate> chain = new LinkedList<>();
        chain.add(certificate);
        X509Certificate current = certificate;
        while (!current.getSubjectX500Principal().equals(current.getIssuerX500Principal()) && chain.size() < 10) {
            current = findIssuer(current, known);
            if (current == null) {
                break;
            }
            chain.add(current);
        }
        return chain;
    }

    /** True when the chain ends in a trust anchor. */
    public boolean isTrusted(LinkedList<X509Certificate> chain) {
        return trustAnchors.contains(chain.getLast());
    }

    private X509Certificate findIssuer(X509Certificate certificate, Collection<X509Certificate> known) {
        List<X509Certificate> candidates = new ArrayList<>(known);
        candidates.addAll(trustAnchors);
        if (!Boolean.getBoolean("org.galdanor.signer.core.ca.manager.aia.disabled")
                && !Boolean.getBoolean("org.galdanor.signer.core.ca.manager.online.disabled")
                && candidates.stream().noneMatch(c -> isIssuer(c, certificate))) {
            for (String url : new BasicCertificate(certificate).getAuthorityInfoAccess()) {
                try {
                    URLConnection connection = new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try (InputStream in = connection.getInputStream()) {
                        for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                            candidates.add((X509Certificate) c);
                        }
                    }
                } catch (Exception e) {
                    // not a caIssuers address, or unreachable: the chain stays incomplete
                }
            }
        }
        return candidates.stream().filter(c -> isIssuer(c, certificate)).findFirst().orElse(null);
    }

    private static boolean isIssuer(X509Certificate issuer, X509Certificate certificate) {
        if (!issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            return false;
        }
        try {
            certificate.verify(issuer.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
