/* Stand-in for the outside signer library (see README.md, "Stand-ins"): a PKCS#12 (.pfx/.p12) file or stream. */
package org.galdanor.signer.core.keystore.loader.implementation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.galdanor.signer.core.keystore.loader.InvalidPinException;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoaderException;

public class FileSystemKeyStoreLoader implements KeyStoreLoader {

    private final File file;
    private final InputStream stream;
    private CallbackHandler callbackHandler;

    public FileSystemKeyStoreLoader(File file, InputStream stream) {
        this.file = file;
        this.stream = stream;
    }

    @Override
    public KeyStore getKeyStore() {
        PasswordCallback password = new PasswordCallback("Senha do certificado: ", false);
        try {
            callbackHandler.handle(new Callback[] {password});
        } catch (IOException | UnsupportedCallbackException e) {
            throw new KeyStoreLoaderException(e.getMessage(), e);
        }
        if (password.getPassword() == null) {
            throw new InvalidPinException("Operação cancelada pelo usuário", null);
        }
        return getKeyStore(new String(password.getPassword()));
    }

    @Override
    public KeyStore getKeyStore(String password) {
        try (InputStream in = stream != null ? stream : new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password.toCharArray());
            return keyStore;
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException) {
                throw new InvalidPinException("Senha do certificado inválida", e);
            }
            throw new KeyStoreLoaderException("Não foi possível abrir o arquivo do certificado: " + e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new KeyStoreLoaderException("Não foi possível abrir o arquivo do certificado: " + e.getMessage(), e);
        }
    }

    @Override
    public void setCallbackHandler(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }
}
