/*
 * Installs a CA certificate into the NSS certificate database of a local Firefox profile.
 * getFirefoxProfilePath picks the profiles folder from the operating system name and returns the
 * first entry ending in ".default", or an empty string. importCA hands that path to the SunPKCS11
 * provider as inline NSS configuration and logs in through a PIN prompt. It then reads, compares
 * and writes the entry under a fixed alias through a PKCS11 KeyStore. When no profile is found,
 * importCA does nothing.
 */
package org.galdanor.signer.serpro.desktop.cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirefoxCAImporter {

    private final static Logger log = LoggerFactory.getLogger(FirefoxCAImporter.class);

    /**
     * Each OS check runs on its own, so a later match overwrites an earlier one. The returned
     * profile is the first match in the order File.list gives, and that order is not defined, so
     * with several ".default" folders the pick is not fixed. An entry such as
     * "abc.default-release" is skipped because the test is endsWith.
     */
    private static String getFirefoxProfilePath() {

        String OS = (System.getProperty("os.name")).toLowerCase();
        String homeUser = System.getProperty("user.home");
        String folderMozillaFirefox = null;
        log.info("OS: " + OS);
        log.info("Home User: " + homeUser);
        if (OS.contains("lin")) {
            //Linux
            folderMozillaFirefox = homeUser + File.separator + ".mozilla" + File.separator + "firefox";
            log.info("OS Linux: " + folderMozillaFirefox);
        }
        if (OS.contains("win")) {
            //Windows
            folderMozillaFirefox = System.getenv("APPDATA") + File.separator + "Mozilla" + File.separator + "Firefox" + File.separator + "Profiles";
            log.info("OS windows: " + folderMozillaFirefox);
        }
        if (OS.contains("mac")) {
            //MAC
            folderMozillaFirefox = homeUser + File.separator + "Library" + File.separator + "Application Support" + File.separator + "Firefox" + File.separator + "Profiles";
            log.info("OS MACOSX: " + folderMozillaFirefox);
        }

        File folderMozillaFirefoxFile = new File(folderMozillaFirefox);
        if (folderMozillaFirefoxFile.exists() && folderMozillaFirefoxFile.isDirectory()) {
            for (String folder : folderMozillaFirefoxFile.list()) {
                if (folder.endsWith(".default")) {
                    log.info("Firefox profile path: " + folderMozillaFirefox + File.separator + folder);
                    return folderMozillaFirefox + File.separator + folder;
                }
            }
        }

        // The empty string is the "not found" signal that importCA checks for; no exception is
        // raised.
        return "";
    }

    /**
     * Método que instala a SERPRO SIGNER CA nos NCC das instancias Mozilla
     * Firefox Esse método depende da instalação da biblioteca externa nss para
     * executar
     *
     * @param caCertFile
     * @throws KeyStoreException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.cert.CertificateException
     * @throws java.io.IOException
     */
    public static void importCA(File caCertFile) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

        String fifefoxPath = getFirefoxProfilePath();
        if (!fifefoxPath.equals("")) {
            // Backslashes are doubled because the directory sits inside a quoted config value,
            // where a single backslash acts as an escape; for example C:\Users\a becomes
            // C:\\Users\\a. readWrite mode is needed for the later store call.
            String config = "name = NSS\n"
                    + "nssDbMode = readWrite\n"
                    + "nssModule = keystore\n"
                    + "attributes = compatibility\n"
                    + "nssSecmodDirectory = \"" + fifefoxPath.replace("\\", "\\\\") + "\"\n"
                    + "showInfo = false\n";

            log.info("Tentando adicionar CA no Firefox");
            try {
                // The leading "--" tells configure that the argument is configuration text rather
                // than a file name. The result is a provider instance bound to this profile
                // directory.
                AuthProvider sunPKCS11 = (AuthProvider) Security.getProvider("SunPKCS11").configure("--" + config);
                // Login must come before loading the keystore; the PinHandler callback prompts for
                // the Firefox master password.
                sunPKCS11.login(null, new PinHandler("Importação de Certificados no Firefox (Senha MASTER)", null));
                KeyStore keyStore = KeyStore.getInstance("PKCS11", sunPKCS11);
                keyStore.load(null, null);
                Certificate caCert;

                try (FileInputStream caCertIn = new FileInputStream(caCertFile)) {
                    caCert = CertificateFactory.getInstance("X509").generateCertificate(caCertIn);
                }
                String aliasCACert = "Serpro Signer";
                Certificate certInstaled = keyStore.getCertificate(aliasCACert);
                boolean isInstaled=false;

                // Only the public keys are compared, so a re-issued certificate with the same key
                // counts as installed and is not replaced.
                if (certInstaled != null) {
                    isInstaled = caCert.getPublicKey().equals(certInstaled.getPublicKey());
                }
                if (!isInstaled) {
                    if (certInstaled != null) {
                        log.info("removendo a CA antiga no Firefox");
                        // The old entry is deleted before the new certificate is set under the
                        // same alias.
                        keyStore.deleteEntry(aliasCACert);
                    } 
                    log.info("Importando no  Firefox");
                    keyStore.setCertificateEntry(aliasCACert, caCert);
                    // store(null, null) commits the entry to the NSS database; a PKCS11 keystore
                    // takes no stream or password here.
                    keyStore.store(null, null);
                    log.info("Certificado importado com sucesso no Firefox");
                } else {
                    log.info("SERPRO SIGNER CA no Firefox já está instalada...");
                }   
            } catch (KeyStoreException e) {
                log.warn("Erro ao importar certificado da AC SERPRO SIGNER para Firefox: O Firefox pode estar aberto !"  + e.getMessage());
            } catch (Throwable error) {
                log.info("Verificar certificados para Firefox");
            }
        }

    }
}
