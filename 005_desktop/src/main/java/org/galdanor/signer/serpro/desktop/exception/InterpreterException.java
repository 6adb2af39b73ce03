package org.galdanor.signer.serpro.desktop.exception;

/**
 * A message received by the local server could not be read as a JSON request.
 */
public class InterpreterException extends Exception {

    private static final long serialVersionUID = 1L;

    public InterpreterException(Throwable cause) {
        super(cause);
    }
}
