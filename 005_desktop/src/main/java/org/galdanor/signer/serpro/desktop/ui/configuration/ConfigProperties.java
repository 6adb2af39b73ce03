/*
 * Writes the given properties in the standard Properties text format to the path held by
 * SignerConfigurations, replacing that file's content.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ConfigProperties {

	public static void saveProps(Properties props) throws FileNotFoundException, IOException {			
				
		File f = new File(SignerConfigurations.FULL_PATH_FOLDER_ASSINADOR.toString());
        // The stream is closed even when store fails, and any error reaches the caller.
        try (FileOutputStream fos = new FileOutputStream(f)) {
            props.store(fos, "Configurações do usuário");
        }
	}
	
}
