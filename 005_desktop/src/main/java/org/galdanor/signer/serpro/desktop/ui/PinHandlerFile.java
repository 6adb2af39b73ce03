package org.galdanor.signer.serpro.desktop.ui;

/**
 * Pede a senha do arquivo de certificado (A1, .p12/.pfx), na mesma janela do PIN do token.
 */
public class PinHandlerFile extends PinHandler {

	private char[] pwd;

	public PinHandlerFile(String actionText, String hostPrefix) {
		super(actionText, hostPrefix);
	}

	/** Mostra a janela; depois dela, getPwd traz a senha, ou getActionCanceled indica o cancelamento. */
	public void init() {
		pwd = askPassword("Digite a senha do arquivo do certificado:");
	}

	public char[] getPwd() {
		return pwd;
	}
}
