package org.galdanor.signer.serpro.desktop.command.xmlds.verify;

import org.galdanor.signer.serpro.desktop.command.verifier.VerifyRequest;

/**
 * The request of verifyxmldsig: type xml, xmlBase64 or file; lastSignatureOnly checks only the last signature.
 */
public class RequestVerifyXML extends VerifyRequest {

    private boolean lastSignatureOnly;

    public boolean isLastSignatureOnly() {
        return lastSignatureOnly;
    }
}
