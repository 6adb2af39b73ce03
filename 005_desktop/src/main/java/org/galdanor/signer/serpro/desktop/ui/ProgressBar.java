package org.galdanor.signer.serpro.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Janela de espera. Com uma mensagem, a barra fica em movimento contínuo; com um total, mostra
 * quantos itens já passaram (setQtPassed). É mostrada pela thread que a executa (run) e fechada
 * por dispose, mesmo que dispose venha antes de a janela aparecer.
 */
public class ProgressBar extends JDialog implements Runnable {

	private static final long serialVersionUID = 1L;

	private final JProgressBar bar = new JProgressBar();
	private final JLabel label = new JLabel("", SwingConstants.CENTER);
	private final int total;
	private volatile boolean closed = false;

	public ProgressBar(String message) {
		this(message, 0);
		bar.setIndeterminate(true);
	}

	public ProgressBar(int total) {
		this("Assinando 1 de " + total + "...", total);
		bar.setMaximum(total);
		bar.setStringPainted(true);
	}

	private ProgressBar(String message, int total) {
		this.total = total;
		setUndecorated(true);
		setAlwaysOnTop(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		label.setText(message);
		label.setFont(new Font("Arial", Font.BOLD, 14));
		label.setForeground(new Color(0, 51, 153));
		getContentPane().setBackground(Color.WHITE);
		getContentPane().add(label, BorderLayout.CENTER);
		getContentPane().add(bar, BorderLayout.SOUTH);
		getRootPane().setBorder(BorderFactory.createLineBorder(new Color(0, 51, 153), 2));
		setSize(360, 90);
		setLocationRelativeTo(null);
	}

	/** Itens já concluídos (de 0 até o total). */
	public void setQtPassed(int passed) {
		SwingUtilities.invokeLater(() -> {
			bar.setValue(passed);
			label.setText("Assinando " + Math.min(passed + 1, total) + " de " + total + "...");
		});
	}

	@Override
	public void run() {
		SwingUtilities.invokeLater(() -> {
			if (!closed) {
				setVisible(true);
			}
		});
	}

	@Override
	public void dispose() {
		closed = true;
		SwingUtilities.invokeLater(super::dispose);
	}
}
