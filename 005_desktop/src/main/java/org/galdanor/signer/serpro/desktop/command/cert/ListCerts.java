/*
 * Opens the user's keystore in one of three ways and lists its key entries: a configured A1 file
 * with a saved or prompted password, an A1 file the user chooses, or a PKCS#11 selection through
 * KeystoreSelection with a PIN prompt. The keystore, password and driver or file path stay in
 * fields after doCommand, so a caller such as CryptoCommand reads them through the getters once
 * the call returns. A cancelled prompt or selection ends with actionCanceled set and no
 * certificates.
 */
package org.galdanor.signer.serpro.desktop.command.cert;

import java.io.File;
import java.security.KeyStore;
import java.util.Collections;

import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.pkcs11info.KeystoreSelection;
import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.galdanor.signer.serpro.desktop.ui.PinHandlerFile;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;

/**
 * Lists the certificates of the user: those of the A1 file when the settings name one, otherwise those of the token
 * (or of the Windows store). The keystore, the file password and the driver stay available for the signing that
 * follows.
 */
public class ListCerts extends AbstractCommand<ListCertsRequest, ListCertsResponse> {

    private final SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
    /**
     * Set by each doCommand that gets past the prompts; null until then.
     */
    private KeyStore keyStore;
    /**
     * Set only on the file branches, so it stays null for a token keystore.
     */
    private char[] pass;
    /**
     * Path of the A1 file or the driver last used; a caller can pass it back as lastDriver.
     */
    private String reuseDriver = "";

    @Override
    public String getCommandName() {
        return "list";
    }

    @Override
    public ListCertsResponse doCommand(ListCertsRequest request) throws Throwable {
        return doCommand(request, "");
    }

    /**
     * A lastDriver of length one or less counts as none; a longer value is a file path when the
     * settings choose a file, and is handed to KeystoreSelection otherwise.
     */
    public ListCertsResponse doCommand(ListCertsRequest request, String lastDriver) throws Throwable {
        ListCertsResponse response = new ListCertsResponse();
        response.setRequestId(request.getRequestId());
        // Either flag leads to an A1 file; isChooseFileCertificate decides whether the path comes
        // from the settings or from the user.
        if (configSigner.isUseCertificateFile() || configSigner.isChooseFileCertificate()) {
            File certFile;
            if (!configSigner.isChooseFileCertificate()) {
                certFile = new File(configSigner.getCertificateFilePath());
                // The saved password is used only when the settings keep one; otherwise the user
                // is asked on each call.
                pass = configSigner.isSaveCertificateFilePass() ? configSigner.getCertificateFilePass()
                        : askPassword(request);
            } else if (lastDriver == null || lastDriver.length() <= 1) {
                // With no file to reuse, the user picks one; a closed file dialog leaves pass null
                // so the cancel check below fires, and the typed password is stored in the
                // settings for the reuse branch.
                certFile = FileUtil.selectA1Certificate();
                pass = certFile == null ? null : askPassword(request);
                configSigner.setCertificateFilePass(pass);
            } else {
                // Reuse: the earlier file path and the password stored when it was chosen, with no
                // prompt.
                certFile = new File(lastDriver);
                pass = configSigner.getCertificateFilePass();
            }
            // Null here means the password prompt or the file dialog was cancelled, or that the
            // reuse branch found no stored password.
            if (pass == null) {
                response.setActionCanceled(true);
                return response;
            }
            reuseDriver = certFile.getAbsolutePath();
            keyStore = KeyStoreLoaderFactory.factoryKeyStoreLoader(certFile).getKeyStore(String.valueOf(pass));
        } else {
            // The PIN prompt names the action and the page's host prefix; lastDriver is handed to
            // the selection, which reports the driver it ended on.
            KeystoreSelection selection = new KeystoreSelection(
                    new PinHandler(request.getUseCertFor(), request.getHostConnectedPrefix()), null, lastDriver);
            keyStore = selection.getKeyStore();
            reuseDriver = selection.getLastUsedDriver();
            // reuseDriver is taken before this check, so it changes even when the user cancels.
            if (keyStore == null) {
                response.setActionCanceled(true);
                return response;
            }
        }
        // Only key entries are listed, the same set CertUtils.getAlias later chooses from.
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias)) {
                response.getCertificates().add(CertUtils.toCertificate(alias, keyStore));
            }
        }
        return response;
    }

    private char[] askPassword(ListCertsRequest request) {
        PinHandlerFile pinFile = new PinHandlerFile(request.getUseCertFor(), request.getHostConnectedPrefix());
        pinFile.init();
        // A cancelled prompt becomes null, which doCommand reads as a cancel.
        return pinFile.getActionCanceled() ? null : pinFile.getPwd();
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public char[] getPass() {
        return pass;
    }

    public String getReuseDriver() {
        return reuseDriver;
    }
}
