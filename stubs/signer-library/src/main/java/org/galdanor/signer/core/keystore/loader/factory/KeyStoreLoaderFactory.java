/* Stand-in for the outside signer library (see README.md, "Stand-ins"): picks the keystore loader. */
package org.galdanor.signer.core.keystore.loader.factory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.security.auth.callback.CallbackHandler;

import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoaderException;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.keystore.loader.implementation.DriverKeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.implementation.FileSystemKeyStoreLoader;

public final class KeyStoreLoaderFactory {

    private KeyStoreLoaderFactory() {
    }

    /** The Windows certificate store when MSCAPI is on (Windows only), otherwise the PKCS#11 drivers. */
    public static KeyStoreLoader factoryKeyStoreLoader() {
        Configuration configuration = Configuration.getInstance();
        if (!configuration.isMSCAPI_ON() || !configuration.getSO().contains("indows")) {
            return new DriverKeyStoreLoader();
        }
        return new KeyStoreLoader() {
            @Override
            public KeyStore getKeyStore() {
                try {
                    KeyStore keyStore = KeyStore.getInstance("Windows-MY");
                    keyStore.load(null, null);
                    return keyStore;
                } catch (GeneralSecurityException | IOException e) {
                    throw new KeyStoreLoaderException("Não foi possível abrir o repositório de certificados do Windows: " + e.getMessage(), e);
                }
            }

            @Override
            public KeyStore getKeyStore(String password) {
                return getKeyStore();
            }

            @Override
            public void setCallbackHandler(CallbackHandler callbackHandler) {
            }
        };
    }

    public static KeyStoreLoader factoryKeyStoreLoader(File file) {
        return new FileSystemKeyStoreLoader(file, null);
    }

    public static KeyStoreLoader factoryKeyStoreLoader(InputStream stream) {
        return new FileSystemKeyStoreLoader(null, stream);
    }
}
