package org.galdanor.signer.serpro.desktop.ui.commons;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * Seletor de arquivos dos comandos do Assinador. Como o pedido pode vir do navegador, a janela
 * abre sempre à frente das demais.
 */
public class FileChooserSigner extends JFileChooser {

	private static final long serialVersionUID = 1L;

	@Override
	protected JDialog createDialog(Component parent) throws HeadlessException {
		JDialog dialog = super.createDialog(parent);
		dialog.setAlwaysOnTop(true);
		return dialog;
	}
}
