package org.galdanor.signer.serpro.desktop;

import java.util.ResourceBundle;

/**
 * Versão do aplicativo, lida do recurso agent-desktop.
 */
public class AppVersion {

    /**
     * A missing agent-desktop bundle or version key throws here and fails class initialization.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("agent-desktop");
    public static final String VERSION = resourceBundle.getString("version");


    private AppVersion() {
        // utility class
    }
}
