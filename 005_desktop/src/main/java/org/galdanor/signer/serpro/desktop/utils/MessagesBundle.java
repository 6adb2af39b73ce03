package org.galdanor.signer.serpro.desktop.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Textos do Assinador (assinador_messages.properties). Os argumentos entram no lugar de {0}, {1}...
 */
public class MessagesBundle {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("assinador_messages");

	public String getString(String key, Object... args) {
		return MessageFormat.format(BUNDLE.getString(key), args);
	}
}
