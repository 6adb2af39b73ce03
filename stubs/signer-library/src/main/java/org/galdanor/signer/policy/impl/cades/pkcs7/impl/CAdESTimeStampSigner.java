/*
 * Stand-in for the outside signer library (see README.md, "Stand-ins"): RFC 3161 timestamps of content, of a digest,
 * or of a CMS signature (added to each signer as its signature timestamp). The request goes signed by the user's key.
 */
package org.galdanor.signer.policy.impl.cades.pkcs7.impl;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.timestamp.TimeStampClient;

public class CAdESTimeStampSigner {

    private Certificate[] certificates;
    private PrivateKey privateKey;

    public void setCertificates(Certificate[] certificates) {
        this.certificates = certificates;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /** A timestamp belongs to the policies from AD-RT up. */
    public void setSignaturePolicy(PolicyFactory.Policies policy) {
        if (!policy.hasTimeStamp()) {
            throw new IllegalArgumentException("A política " + policy + " não tem carimbo do tempo");
        }
    }

    /** The timestamp token (a CMS SignedData) over the content. */
    public byte[] doTimeStampForContent(byte[] content) {
        return CAdESSigner.encoded(TimeStampClient.stamp(content, false, privateKey, certificates).toCMSSignedData());
    }

    public byte[] doTimeStampFromHashContent(byte[] digest) {
        return CAdESSigner.encoded(TimeStampClient.stamp(digest, true, privateKey, certificates).toCMSSignedData());
    }

    /** The signature with a signature timestamp added to each signer. */
    public byte[] doTimeStampForSignature(byte[] cms) {
        try {
            return CAdESSigner.encoded(CAdESSigner.addTimeStamps(new CMSSignedData(cms), privateKey, certificates));
        } catch (CMSException e) {
            throw new IllegalArgumentException("Assinatura em formato inválido: " + e.getMessage(), e);
        }
    }
}
