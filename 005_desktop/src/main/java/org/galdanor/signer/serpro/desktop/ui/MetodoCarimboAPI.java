package org.galdanor.signer.serpro.desktop.ui;

/**
 * Forma de obter o carimbo do tempo escolhida nas configurações.
 */
public enum MetodoCarimboAPI {
	API_SERPRO, NENHUM_SELECIONADO
}
