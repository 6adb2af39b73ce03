package org.galdanor.signer.serpro.desktop.exception;

/**
 * An error of the signer shown to the user with its message.
 */
public class SerproSignerExcetion extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SerproSignerExcetion(String message) {
        super(message);
    }
}
