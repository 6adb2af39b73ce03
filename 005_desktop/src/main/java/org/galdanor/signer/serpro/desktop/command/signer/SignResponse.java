/*
 * The answer of sign: besides the signatures of SignerResponse, it holds the original contents, an
 * error or warning message, a single original and signature, and the original file name. Unset
 * fields stay null, and the Gson in AbstractCommand leaves null fields out of the JSON.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.util.ArrayList;
import java.util.List;

public class SignResponse extends SignerResponse {

    /**
     * Starts empty and is filled through the getter, never replaced.
     */
    private List<String> listOfOriginalContents = new ArrayList<String>();
    private String msgError;
    private String msgWarn;
    private String original;
    private String signature;
    private String originalFileName;

    public List<String> getListOfOriginalContents() {
        return listOfOriginalContents;
    }

    public void setMsgError(String msgError) {
        this.msgError = msgError;
    }

    public void setMsgWarn(String msgWarn) {
        this.msgWarn = msgWarn;
    }

    public void setOriginal(String original) {
        this.original = original;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }
}
