/*
 * Extends the verifyxml answer with one information entry per XML signature checked, so a single
 * answer carries validity, error message and per-signature details.
 */
package org.galdanor.signer.serpro.desktop.command.xmlds.verify;

import java.util.List;

import org.galdanor.signer.xmldsig.XMLSignatureInformations;

/**
 * The answer of verifyxmldsig.
 */
public class ResponseVerifyXML extends org.galdanor.signer.serpro.desktop.command.xml.verify.ResponseVerifyXML {

    private List<XMLSignatureInformations> xmlSignatureInformations;

    public void setXmlSignatureInformations(List<XMLSignatureInformations> xmlSignatureInformations) {
        this.xmlSignatureInformations = xmlSignatureInformations;
    }
}
