package org.galdanor.signer.serpro.desktop.ui.crypto;

import dorkbox.systemTray.MenuItem;

/**
 * Item "Arquivos Seguros" do menu da bandeja: abre a janela de Arquivos Seguros.
 */
public class TryCryptoMenuItem extends MenuItem {

	public TryCryptoMenuItem(String label) {
		super(label, e -> SelectAction.getInstance(true).setVisible(true));
	}
}
