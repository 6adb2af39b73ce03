package org.galdanor.signer.serpro.desktop.authorization;

/**
 * The user blocked the requesting site.
 */
public class AccessDeniedException extends Exception {

    private static final long serialVersionUID = 1L;

    public AccessDeniedException(String site) {
        super("Acesso negado para " + site);
    }
}
