/* Stand-in for the outside signer library (see README.md, "Stand-ins"): the CRL check of a certificate failed. */
package org.galdanor.signer.core.exception;

public class CertificateValidatorCRLException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CertificateValidatorCRLException(String message, Throwable cause) {
        super(message, cause);
    }
}
