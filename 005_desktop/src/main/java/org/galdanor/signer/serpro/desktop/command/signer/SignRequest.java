package org.galdanor.signer.serpro.desktop.command.signer;

/**
 * The request of sign. token (Base64 of an attached signature of a millisecond time) lets a page keep the token
 * logged in; mscapiOff asks for the PKCS#11 tokens instead of the Windows store.
 */
public class SignRequest extends PrepareRequest {

    private String inputData = "";
    private boolean pdfInvisibleSignature;
    private int pdfStampPage;
    private int pdfStampPosX;
    private int pdfStampPosY;
    private String token = "";
    private boolean mscapiOff;

    public String getInputData() {
        return inputData;
    }

    public void setInputData(String inputData) {
        this.inputData = inputData;
    }

    public boolean getPdfInvisibleSignature() {
        return pdfInvisibleSignature;
    }

    public int getPdfStampPage() {
        return pdfStampPage;
    }

    public int getPdfStampPosX() {
        return pdfStampPosX;
    }

    public int getPdfStampPosY() {
        return pdfStampPosY;
    }

    public String getToken() {
        return token;
    }

    public boolean getMscapiOff() {
        return mscapiOff;
    }
}
