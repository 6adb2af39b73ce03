/* Stand-in for the outside signer library (see README.md, "Stand-ins"): a CAdES (CMS SignedData) signer. */
package org.galdanor.signer.policy.impl.cades.pkcs7;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.bouncycastle.cms.CMSSignedData;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.cades.SignerAlgorithmEnum;

public interface PKCS7Signer {

    /** Signer certificate first. */
    void setCertificates(Certificate[] certificates);

    void setPrivateKey(PrivateKey privateKey);

    void setAlgorithm(SignerAlgorithmEnum algorithm);

    String getAlgorithm();

    void setSignaturePolicy(PolicyFactory.Policies policy);

    /** Detached signature over a digest computed elsewhere (SHA-256 or SHA-512, told apart by its length). */
    byte[] doHashSign(byte[] digest);

    byte[] doAttachedSign(byte[] content);

    byte[] doDetachedSign(byte[] content);

    CMSSignedData prepareHashSign(byte[] digest);

    CMSSignedData prepareAttachedSign(byte[] content);

    CMSSignedData prepareDetachedSign(byte[] content);

    /** Adds this signer to the given SignedData (co-signature over the same content or digest). */
    byte[] envelopDetachedSign(CMSSignedData signedData);

    boolean checkDetattached(byte[] content, byte[] signature);
}
