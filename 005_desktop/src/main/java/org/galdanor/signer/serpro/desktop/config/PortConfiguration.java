/*
 * Keeps one lazily built, shared settings object that reads the WSS server port from a properties
 * file and falls back to the default port whenever the file or value cannot be used.
 */
package org.galdanor.signer.serpro.desktop.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.web.SignerServerSSLNew;

/**
 * The port of the WSS server on local-signer.example: user.wss.port of signer_config.properties, 65166 by default.
 */
public class PortConfiguration {

    private static PortConfiguration instance;

    private int wssNewPort = SignerServerSSLNew.DEFAULT_PORT_WSS_SERVER;

    public static synchronized PortConfiguration getInstance() {
        if (instance == null) {
            instance = new PortConfiguration();
        }
        return instance;
    }

    /**
     * The file is read only once, since getInstance caches the single instance. Any failure leaves
     * wssNewPort at the default: a missing file, a blank value or a non-numeric value such as
     * "abc".
     */
    private PortConfiguration() {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(SerproSignerConfigurations.getFullPathFolderAssinador().toFile())) {
            props.load(in);
            String port = props.getProperty("user.wss.port");
            if (port != null && !port.trim().isEmpty()) {
                wssNewPort = Integer.parseInt(port.trim());
            }
        } catch (Exception e) {
            // no settings file or no valid port in it: the default port
        }
    }

    public int getWssNewPort() {
        return wssNewPort;
    }

    public boolean isCustomPort() {
        return wssNewPort != SignerServerSSLNew.DEFAULT_PORT_WSS_SERVER;
    }
}
