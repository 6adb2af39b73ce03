/* Stand-in for the outside signer library (see README.md, "Stand-ins"): PAdES verifier; an empty list means invalid. */
package org.galdanor.signer.policy.impl.pades.pkcs7.impl;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;

public class PAdESChecker extends CAdESChecker {

    /** The signed bytes of the byte range and the CMS of /Contents. The list is mutable. */
    @Override
    public List<SignatureInformations> checkDetachedSignature(byte[] byteRangeContent, byte[] contentsCms) {
        List<SignatureInformations> result = super.checkDetachedSignature(byteRangeContent, contentsCms);
        return result == null ? new ArrayList<>() : result;
    }
}
