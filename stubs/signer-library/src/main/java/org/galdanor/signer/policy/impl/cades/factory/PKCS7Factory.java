/* Stand-in for the outside signer library (see README.md, "Stand-ins"): hands out the CAdES (CMS) signer. */
package org.galdanor.signer.policy.impl.cades.factory;

import org.galdanor.signer.policy.impl.cades.pkcs7.PKCS7Signer;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESSigner;

public final class PKCS7Factory {

    private static final PKCS7Factory instance = new PKCS7Factory();

    private PKCS7Factory() {
    }

    public static PKCS7Factory getInstance() {
        return instance;
    }

    public PKCS7Signer factoryDefault() {
        return new CAdESSigner();
    }
}
