/* Stand-in for the outside signer library (see README.md, "Stand-ins"): a keystore could not be opened. */
package org.galdanor.signer.core.keystore.loader;

public class KeyStoreLoaderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KeyStoreLoaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
