/*
 * Stand-in for the outside signer library (see README.md, "Stand-ins"): a PKCS#11 token through the JDK's SunPKCS11
 * provider on a driver library. The login goes through AuthProvider.login by reflection, so a failed login reaches the
 * caller as an InvalidPinException whose cause is an InvocationTargetException around the LoginException (a
 * FailedLoginException where the token refused the PIN).
 */
package org.galdanor.signer.core.keystore.loader.implementation;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;

import org.galdanor.signer.core.keystore.loader.InvalidPinException;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoaderException;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;

public class DriverKeyStoreLoader implements KeyStoreLoader {

    private CallbackHandler callbackHandler;

    /** The first driver of the configuration whose library is here and that holds a token. */
    @Override
    public KeyStore getKeyStore() {
        return getKeyStore(callbackHandler);
    }

    @Override
    public KeyStore getKeyStore(String pin) {
        return getKeyStore(callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(pin.toCharArray());
                }
            }
        });
    }

    private KeyStore getKeyStore(CallbackHandler handler) {
        KeyStoreLoaderException last = null;
        for (Map.Entry<String, String> driver : Configuration.getInstance().getDrivers().entrySet()) {
            if (new File(driver.getValue()).exists()) {
                try {
                    return load(driver.getKey(), driver.getValue(), handler);
                } catch (InvalidPinException e) {
                    throw e;
                } catch (KeyStoreLoaderException e) {
                    last = e;
                }
            }
        }
        throw new KeyStoreLoaderException("Nenhum token ou cartão foi encontrado. Verifique se está conectado ao computador.", last);
    }

    public KeyStore getKeyStoreFromDriver(String pkcs11LibraryPath) {
        return load(new File(pkcs11LibraryPath).getName(), pkcs11LibraryPath, callbackHandler);
    }

    private static KeyStore load(String name, String library, CallbackHandler handler) {
        Provider provider;
        try {
            provider = Security.getProvider("SunPKCS11").configure("--name = " + name.replaceAll("[^A-Za-z0-9]", "")
                    + "\nlibrary = \"" + library.replace('\\', '/') + "\"\n");
        } catch (ProviderException e) {
            throw new KeyStoreLoaderException("Não foi possível usar o driver " + library + ": " + e.getMessage(), e);
        }
        Security.removeProvider(provider.getName());
        Security.addProvider(provider);
        try {
            AuthProvider.class.getMethod("login", Subject.class, CallbackHandler.class).invoke(provider, null, handler);
        } catch (InvocationTargetException e) {
            // The token refused the PIN (FailedLoginException); any other failure, such as a cancelled PIN dialog,
            // may be a cancel.
            throw new InvalidPinException(e.getTargetException() instanceof FailedLoginException
                    ? "Não foi possível acessar o token: PIN incorreto"
                    : "Não foi possível acessar o token: PIN incorreto ou operação cancelada", e);
        } catch (ReflectiveOperationException e) {
            throw new KeyStoreLoaderException(e.getMessage(), e);
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
            keyStore.load(null, null);
            return keyStore;
        } catch (GeneralSecurityException | IOException | ProviderException e) {
            throw new KeyStoreLoaderException("Não foi possível ler o token: " + e.getMessage(), e);
        }
    }

    @Override
    public void setCallbackHandler(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }
}
