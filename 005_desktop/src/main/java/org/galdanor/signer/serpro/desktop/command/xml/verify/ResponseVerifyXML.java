package org.galdanor.signer.serpro.desktop.command.xml.verify;

import org.galdanor.signer.serpro.desktop.command.verifier.VerifyResponse;

/**
 * The answer of verifyxml; valid is set only once signatures were found.
 */
public class ResponseVerifyXML extends VerifyResponse {

    private String msgErro;

    public ResponseVerifyXML() {
        setValid(false);
    }

    public void setMsgErro(String msgErro) {
        this.msgErro = msgErro;
    }
}
