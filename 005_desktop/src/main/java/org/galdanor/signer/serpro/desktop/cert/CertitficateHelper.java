package org.galdanor.signer.serpro.desktop.cert;

import java.nio.file.Paths;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;

/**
 * Pastas do usuário usadas pelo Assinador: a pasta pessoal e a pasta de configuração (~/.serpro).
 */
public class CertitficateHelper {

	public static final String USER_HOME_DIR = SerproSignerConfigurations.getPathHomeUser();

	public static final String APP_CONF_DIR = Paths
			.get(USER_HOME_DIR, SerproSignerConfigurations.getFolderAssinador()).toString();

	private CertitficateHelper() {
	}
}
