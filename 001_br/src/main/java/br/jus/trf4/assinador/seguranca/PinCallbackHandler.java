/*
 * Supplies the token PIN to a keystore login by asking the user through Assinador.pedirSenha, once
 * for each password callback.
 */
package br.jus.trf4.assinador.seguranca;

import br.jus.trf4.assinador.gui.Assinador;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Pede ao usuário o PIN do token quando o keystore é carregado.
 */
public class PinCallbackHandler implements CallbackHandler {

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (!(callback instanceof PasswordCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			char[] pin = Assinador.pedirSenha();
			// A cancelled dialog aborts the login with an IOException, and any non-password
			// callback is rejected without a prompt.
			if (pin == null) {
				throw new IOException("Operação cancelada pelo usuário");
			}
			((PasswordCallback) callback).setPassword(pin);
		}
	}
}
