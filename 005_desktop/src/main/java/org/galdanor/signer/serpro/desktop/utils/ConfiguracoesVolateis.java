package org.galdanor.signer.serpro.desktop.utils;

import org.galdanor.signer.serpro.desktop.ui.MetodoCarimboAPI;

/**
 * Configurações guardadas só na memória, enquanto o Assinador está aberto (nunca no arquivo de
 * configurações): o segredo da API de carimbo do tempo e o método de carimbo escolhido.
 */
public class ConfiguracoesVolateis {

	private static String consumerSecret;
	private static MetodoCarimboAPI metodoCarimboSelecionado = MetodoCarimboAPI.NENHUM_SELECIONADO;

	private ConfiguracoesVolateis() {
	}

	public static String getConsumerSecret() {
		return consumerSecret;
	}

	public static void setConsumerSecret(String secret) {
		consumerSecret = secret;
	}

	public static void setMetodoCarimboSelecionado(MetodoCarimboAPI metodo) {
		metodoCarimboSelecionado = metodo;
	}
}
