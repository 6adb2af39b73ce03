package org.galdanor.signer.serpro.desktop.command.verifier;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

/**
 * The answer of verify: one entry per signature found. valid stays true unless the content could not be checked.
 */
public class VerifyResponse extends Response {

    private boolean valid = true;
    private boolean hasWarning;
    private int numberOfSignatures;
    private List<VerifySignerResponse> signerSignatureValidations = new ArrayList<VerifySignerResponse>();

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setHasWaring(boolean hasWarning) {
        this.hasWarning = hasWarning;
    }

    public void setNumberOfSignatures(int numberOfSignatures) {
        this.numberOfSignatures = numberOfSignatures;
    }

    public List<VerifySignerResponse> getSignerSignatureValidations() {
        return signerSignatureValidations;
    }
}
