package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Botão das janelas de opções do Assinador: texto abaixo do ícone, fundo branco e cursor de mão.
 */
public class SignerJButton extends JButton {

	private static final long serialVersionUID = 1L;

	public SignerJButton(String text) {
		super(text);
		setFont(new Font("Dialog", Font.BOLD, 12));
		setForeground(new Color(0, 0, 102));
		setBackground(Color.WHITE);
		setBorderPainted(false);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		setCursor(new Cursor(Cursor.HAND_CURSOR));
	}
}
