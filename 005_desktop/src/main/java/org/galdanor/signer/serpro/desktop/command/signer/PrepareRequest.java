/*
 * Holds the signing options as strings for Gson to fill from the request JSON; every field but
 * algorithm starts with a default, so algorithm is the one left null when the page omits it.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

/**
 * The request of preparesign, and the fields every signing request shares.
 */
public class PrepareRequest extends PackageRequest {

    private String type = "";
    /**
     * Kept as text rather than a boolean, with "false" as the default.
     */
    private String attached = "false";
    /**
     * No default, so it stays null when the JSON gives none.
     */
    private String algorithm;
    private String signaturePolicy = "";
    /**
     * An empty value means UTF-8 when passed to AbstractCommand.contentToBytes.
     */
    private String textEncoding = "";
    private String outputDataType = "";
    private String fileName = "";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAttached() {
        return attached;
    }

    public void setAttached(String attached) {
        this.attached = attached;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getSignaturePolicy() {
        return signaturePolicy;
    }

    public void setSignaturePolicy(String signaturePolicy) {
        this.signaturePolicy = signaturePolicy;
    }

    public String getTextEncoding() {
        return textEncoding;
    }

    public String getOutputDataType() {
        return outputDataType;
    }

    public void setOutputDataType(String outputDataType) {
        this.outputDataType = outputDataType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
