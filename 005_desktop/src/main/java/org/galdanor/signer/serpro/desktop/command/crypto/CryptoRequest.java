package org.galdanor.signer.serpro.desktop.command.crypto;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * A cryptographic operation with the user's RSA key; the cipher is RSA/ECB/PKCS1Padding unless another is given.
 */
public class CryptoRequest extends Request {

    private String algotithm = "RSA/ECB/PKCS1Padding";

    public String getAlgotithm() {
        return algotithm;
    }
}
