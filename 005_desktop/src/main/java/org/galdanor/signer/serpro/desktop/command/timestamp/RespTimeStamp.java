/*
 * The answer of timestamp, carrying only signatureWithTimeStamp beyond the fields of Response;
 * Gson omits it while it is unset.
 */
package org.galdanor.signer.serpro.desktop.command.timestamp;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

public class RespTimeStamp extends Response {

    private String signatureWithTimeStamp;

    public void setSignatureWithTimeStamp(String signatureWithTimeStamp) {
        this.signatureWithTimeStamp = signatureWithTimeStamp;
    }
}
