/*
 * Collects one signature's outcome through setters for Gson to write. Only cadeiaCertificado is
 * read back, through a getter that returns the live list, so callers add chain entries to it in
 * place. The error and warning lists start empty but their setters replace them, and a null passed
 * in makes Gson leave that field out.
 */
package org.galdanor.signer.serpro.desktop.command.verifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of one signature: errors and warnings of the validation, timestamp, date, policy and the signer.
 */
public class VerifySignerResponse {

    /**
     * Replaced as a whole by setValidatorErrors rather than added to.
     */
    private List<String> validatorErrors = new ArrayList<String>();
    private List<String> validatorWarnings = new ArrayList<String>();
    private boolean hasError;
    private boolean hasWarning;
    private String timeStampSigner;
    private String signDate;
    private String signaturePolicy;
    /**
     * Written by setPF; the setter name differs from the field name.
     */
    private boolean pf;
    private String valCPF_CNPJ;
    private String assinante;
    /**
     * Never replaced: entries are added through getCadeiaCertificado.
     */
    private List<String> cadeiaCertificado = new ArrayList<String>();

    public void setValidatorErrors(List<String> validatorErrors) {
        this.validatorErrors = validatorErrors;
    }

    public void setValidatorWarnings(List<String> validatorWarnings) {
        this.validatorWarnings = validatorWarnings;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public void setHasWarning(boolean hasWarning) {
        this.hasWarning = hasWarning;
    }

    public void setTimeStampSigner(String timeStampSigner) {
        this.timeStampSigner = timeStampSigner;
    }

    public void setSignDate(String signDate) {
        this.signDate = signDate;
    }

    public void setSignaturePolicy(String signaturePolicy) {
        this.signaturePolicy = signaturePolicy;
    }

    public void setPF(boolean pf) {
        this.pf = pf;
    }

    public void setValCPF_CNPJ(String valCPF_CNPJ) {
        this.valCPF_CNPJ = valCPF_CNPJ;
    }

    public void setAssinante(String assinante) {
        this.assinante = assinante;
    }

    public List<String> getCadeiaCertificado() {
        return cadeiaCertificado;
    }
}
