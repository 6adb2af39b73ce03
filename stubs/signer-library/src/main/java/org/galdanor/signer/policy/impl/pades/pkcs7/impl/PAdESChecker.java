/* Stand-in for the outside signer library (see README.md, "Stand-ins"): PAdES verifier; an empty list means invalid. */
package org.galdanor.signer.policy.impl.pades.pkcs7.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;

public class PAdESChecker extends CAdESChecker {

    /** The signed bytes of the byte range and the CMS of /Contents. The list is mutable. */
    @Override
    public List<SignatureInformations> checkDetachedSignature(byte[] byteRangeContent, byte[] contentsCms) {
        List<SignatureInformations> result = super.checkDetachedSignature(byteRangeContent, withoutPadding(contentsCms));
        return result == null ? new ArrayList<>() : result;
    }

    /** /Contents holds the CMS followed by zeros. */
    static byte[] withoutPadding(byte[] contents) {
        try (ASN1InputStream in = new ASN1InputStream(contents)) {
            return in.readObject().getEncoded(ASN1Encoding.DER);
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Assinatura em formato inválido: " + e.getMessage(), e);
        }
    }
}
