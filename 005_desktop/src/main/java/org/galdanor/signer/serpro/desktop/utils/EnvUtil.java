package org.galdanor.signer.serpro.desktop.utils;

/**
 * Leitura das variáveis de ambiente do sistema.
 */
public class EnvUtil {

	private EnvUtil() {
	}

	/** Valor da variável de ambiente, ou null quando ela não está definida. */
	public static String get(String name) {
		return System.getenv(name);
	}
}
