/* Stand-in for the outside signer library (see README.md, "Stand-ins"): wrong PIN or password, or the login was cancelled. */
package org.galdanor.signer.core.keystore.loader;

public class InvalidPinException extends KeyStoreLoaderException {

    private static final long serialVersionUID = 1L;

    public InvalidPinException(String message, Throwable cause) {
        super(message, cause);
    }
}
