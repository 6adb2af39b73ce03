package org.galdanor.signer.serpro.desktop.exception;

/**
 * The user cancelled the action (for example the PIN or the token choice).
 */
public class ActionCanceledException extends Exception {

    private static final long serialVersionUID = 1L;

    public ActionCanceledException() {
        super("Ação cancelada pelo usuário");
    }
}
