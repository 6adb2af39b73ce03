/*
 * A plain holder that Gson fills from the request JSON; every field starts empty rather than null,
 * and with no setters, values come only from the JSON.
 */
package org.galdanor.signer.serpro.desktop.command.verifier;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * The request of verify, and the fields every verification request shares.
 */
public class VerifyRequest extends Request {

    private String type = "";
    private String inputData = "";
    private String inputSignature = "";
    private String algorithmOIDHash = "";
    private String textEncoding = "";
    private String fileName = "";

    public String getType() {
        return type;
    }

    public String getInputData() {
        return inputData;
    }

    public String getInputSignature() {
        return inputSignature;
    }

    public String getAlgorithmOIDHash() {
        return algorithmOIDHash;
    }

    public String getTextEncoding() {
        return textEncoding;
    }

    public String getFileName() {
        return fileName;
    }
}
