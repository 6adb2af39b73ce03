package org.galdanor.signer.serpro.desktop.command.timestamp;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * The request of timestamp: type signature, raw, base64, hash or text; policy RT (default), RV, RC or RA.
 */
public class ReqTimeStamp extends Request {

    private String type = "";
    private String inputData = "";
    private String textEncoding = "";
    private String signaturePolicy = "";

    public String getType() {
        return type;
    }

    public String getInputData() {
        return inputData;
    }

    public String getTextEncoding() {
        return textEncoding;
    }

    public String getSignaturePolicy() {
        return signaturePolicy;
    }
}
