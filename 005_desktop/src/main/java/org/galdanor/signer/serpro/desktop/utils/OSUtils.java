package org.galdanor.signer.serpro.desktop.utils;

/**
 * Identificação do sistema operacional em uso.
 */
public class OSUtils {

	private OSUtils() {
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().contains("win");
	}
}
