package org.galdanor.signer.serpro.desktop.exception;

/**
 * A request failed validation; the message says why.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
