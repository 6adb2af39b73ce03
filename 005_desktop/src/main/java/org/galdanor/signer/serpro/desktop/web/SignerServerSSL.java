package org.galdanor.signer.serpro.desktop.web;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.cert.FirefoxCAImporter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WSS server on 127.0.0.1:65156 (wss://127.0.0.1:65156/signer): it serves like SignerServerSSLNew does on
 * local-signer.example, with the keystore downloaded the same way.
 */
public class SignerServerSSL extends SignerServerSSLNew {

    public static final String DEFAULT_HOST_SERVER = "127.0.0.1";
    public static final int DEFAULT_PORT_WSS_SERVER = 65156;

    private static final Logger logger = LoggerFactory.getLogger(SignerServerSSL.class);
    private static SignerServerSSL instance = null;

    public static SignerServerSSL getInstance() {
        logger.debug("SignerServerSSL get Instance");
        if (instance == null) {
            instance = new SignerServerSSL();
        }
        return instance;
    }

    private SignerServerSSL() {
        super(DEFAULT_HOST_SERVER, DEFAULT_PORT_WSS_SERVER);
    }

    /**
     * A busy port is not retried: its RuntimeException (cause BindException) tells Main that another instance holds
     * it.
     */
    @Override
    public void start() {
        logger.info("Iniciando servidor WebSocket (WSS) na porta: {}", DEFAULT_PORT_WSS_SERVER);
        undertowWSS.start();
    }

    /**
     * Installs the CA of the local server's certificate in the user's Firefox profile, so that Firefox accepts the
     * local WSS servers.
     */
    public static void configureCertificates() {
        try {
            KeyStore keystore = getInstance().keystore;
            Certificate[] chain = keystore.getCertificateChain(keystore.aliases().nextElement());
            File caFile = Paths.get(SerproSignerConfigurations.getPathHomeUser(),
                    SerproSignerConfigurations.getFolderAssinador(), "local-signer-ca.cer").toFile();
            Files.write(caFile.toPath(), chain[chain.length - 1].getEncoded());
            FirefoxCAImporter.importCA(caFile);
        } catch (Exception e) {
            logger.warn("Não foi possível configurar os certificados: " + e.getMessage());
        }
    }
}
