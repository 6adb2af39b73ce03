/*
 * Holds the outcome flag, a message and a certificate list in one object. The three-argument
 * constructor sets everything at once, while the empty constructor and the setters let it be
 * filled one field at a time.
 */
package br.com.zalleto.signature.utils.DTO;

import java.util.List;

/** The answer of the signature and certificate endpoints: the certificates of a keystore or of a PDF's signatures. */
public class ResultDTO {
    private boolean success;
    private String message;
    /**
     * Stays null when the empty constructor is used and the field is never set; every ResultDTO
     * built in PdfService passes a non-null list.
     */
    private List<CertificateDTO> certificates;

    public ResultDTO() {
    }

    public ResultDTO(boolean success, String message, List<CertificateDTO> certificates) {
        this.success = success;
        this.message = message;
        this.certificates = certificates;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<CertificateDTO> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<CertificateDTO> certificates) {
        this.certificates = certificates;
    }
}
