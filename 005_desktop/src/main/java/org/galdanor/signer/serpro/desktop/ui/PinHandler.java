/*
 * Answers the password callbacks of a login. handle builds the label from certificateAlias, which
 * must be set before the login to appear. askPassword shows the dialog, and themeImage picks its
 * picture. actionCanceled is set to true by askPassword and is reset only through
 * setActionCanceled.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;

/**
 * Pede o PIN do token ou cartão (CallbackHandler entregue ao login PKCS#11). O título da janela diz
 * a ação que será feita; o site que pediu a ação pode ter a sua imagem no tema ("pin.image").
 * Cancelar marca a ação como cancelada e interrompe o login.
 */
public class PinHandler implements CallbackHandler {

	private final String actionText;
	private final String hostPrefix;
	private String certificateAlias;
	private boolean actionCanceled = false;

	public PinHandler(String actionText, String hostPrefix) {
		this.actionText = actionText;
		this.hostPrefix = hostPrefix;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			// A callback of any other type aborts the whole array, even after earlier callbacks
			// were answered.
			if (!(callback instanceof PasswordCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			// A null or empty alias gives the generic label; for example, alias "abc" gives
			// "Digite o PIN do token abc:".
			String label = certificateAlias == null || certificateAlias.isEmpty() ? "Digite o PIN do token:"
					: "Digite o PIN do token " + certificateAlias + ":";
			char[] pin = askPassword(label);
			if (pin == null) {
				// A cancelled dialog leaves the callback without a password and ends the loop with
				// an IOException.
				throw new IOException("Ação cancelada pelo usuário");
			}
			((PasswordCallback) callback).setPassword(pin);
		}
	}

	/** Mostra a janela de senha; devolve null (e marca a ação como cancelada) se o usuário cancelar. */
	protected char[] askPassword(String label) {
		Main.hideLoadingScreen();
		JPasswordField field = new JPasswordField(20);
		// The field asks for focus once it is placed in the dialog, so the PIN can be typed
		// without clicking first.
		field.addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent event) {
				field.requestFocusInWindow();
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}
		});
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		String image = themeImage();
		if (image != null) {
			panel.add(new JLabel(new ImageIcon(image)), BorderLayout.NORTH);
		}
		JPanel fields = new JPanel(new GridLayout(2, 1));
		fields.add(new JLabel(label));
		fields.add(field);
		panel.add(fields, BorderLayout.CENTER);

		JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = pane.createDialog(actionText == null || actionText.isEmpty() ? "Assinador SERPRO" : actionText);
		dialog.setAlwaysOnTop(true);
		dialog.setVisible(true);
		dialog.dispose();
		// Only the OK button counts as confirmation; Cancel or closing the window marks the action
		// as cancelled.
		if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) {
			actionCanceled = true;
			return null;
		}
		return field.getPassword();
	}

	private String themeImage() {
		Map<String, String> theme = SerproSignerConfigurations.getInstance().getTheme();
		// For example, host prefix "site" looks up "site.pin.image". A null or empty prefix uses
		// the default theme name, and a missing theme map or key gives no image.
		String prefix = hostPrefix == null || hostPrefix.isEmpty() ? SerproSignerConfigurations.getInstance().getDefaultTheme()
				: hostPrefix;
		return theme == null ? null : theme.get(prefix + ".pin.image");
	}

	public void setCertificateAlias(String certificateAlias) {
		this.certificateAlias = certificateAlias;
	}

	public boolean getActionCanceled() {
		return actionCanceled;
	}

	public void setActionCanceled(boolean actionCanceled) {
		this.actionCanceled = actionCanceled;
	}
}
