package org.galdanor.signer.serpro.desktop.utils;

/**
 * Tratamento de textos exibidos nas telas.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * Retira o CPF ou CNPJ que os certificados ICP-Brasil trazem no nome, depois de ":"
	 * ("FULANO DE TAL:12345678901" fica "FULANO DE TAL").
	 */
	public static String removeCPFfromName(String name) {
		if (name == null) {
			return null;
		}
		return name.replaceAll("\\s*:\\s*\\d{11,14}\\s*$", "").trim();
	}
}
