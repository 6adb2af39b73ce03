/* Stand-in for the outside signer library (see README.md, "Stand-ins"): opens a keystore (token, system store or PKCS#12). */
package org.galdanor.signer.core.keystore.loader;

import java.security.KeyStore;

import javax.security.auth.callback.CallbackHandler;

public interface KeyStoreLoader {

    /** Asks the PIN or password through the callback handler. */
    KeyStore getKeyStore();

    KeyStore getKeyStore(String password);

    void setCallbackHandler(CallbackHandler callbackHandler);
}
