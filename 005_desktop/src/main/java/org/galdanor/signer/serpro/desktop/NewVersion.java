/*
 * Shows the available and installed versions in a dialog with two buttons: one just closes it, the
 * other calls noShow and then closes it. noShow loads the existing configuration properties, sets
 * the skip date, saves them through ConfigProperties and mirrors the date into the shared
 * configuration object. The dialog stays above other windows and is disposed when closed.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.galdanor.signer.serpro.desktop.ui.configuration.ConfigProperties;
import org.galdanor.signer.serpro.desktop.ui.util.IconUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aviso de que há uma versão do Assinador mais nova que a instalada. "Não avisar por 30 dias"
 * grava a data de hoje em user.new.version.noshow; ReadConfig volta a avisar depois de 30 dias.
 */
public class NewVersion extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(NewVersion.class);

	public NewVersion(String newVersion, String currentVersion) {
		setTitle("Nova versão do Assinador");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setAlwaysOnTop(true);
		IconUtil.setIcon(this);

		JLabel message = new JLabel("<html><h2>Há uma nova versão do Assinador SERPRO</h2>"
				+ "<p>Versão disponível: <b>" + newVersion + "</b></p><p>Versão instalada: <b>" + currentVersion
				+ "</b></p><br><p>Atualize o Assinador para continuar assinando com segurança.</p></html>",
				SwingConstants.LEFT);
		message.setForeground(new Color(0, 0, 128));

		JButton close = new JButton("Fechar");
		close.addActionListener(e -> dispose());
		JButton noShow = new JButton("Não avisar por 30 dias");
		// noShow catches its own errors, so the dialog closes even when storing the date fails.
		noShow.addActionListener(e -> {
			noShow();
			dispose();
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setBackground(Color.WHITE);
		buttons.add(noShow);
		buttons.add(close);
		JPanel content = new JPanel(new BorderLayout());
		content.setBackground(Color.WHITE);
		content.setBorder(BorderFactory.createEmptyBorder(15, 20, 10, 20));
		content.add(message, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setSize(440, 260);
		setLocationRelativeTo(null);
	}

	/** Grava a data de hoje (dd-MM-yyyy) para não avisar de novo nos próximos 30 dias. */
	static void noShow() {
		try {
			// Day, month and four-digit year separated by hyphens, the same pattern that is parsed
			// back below.
			String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
			Properties props = new Properties();
			File file = SerproSignerConfigurations.getFullPathFolderAssinador().toFile();
			// Loading the current file first keeps its other keys in the saved set; when the file
			// is absent, only the new key is passed on.
			if (file.exists()) {
				try (FileInputStream in = new FileInputStream(file)) {
					props.load(in);
				}
			}
			props.setProperty("user.new.version.noshow", today);
			ConfigProperties.saveProps(props);
			// Formatting and then parsing drops the time of day, so the in-memory value is
			// midnight of today, as the file holds. A click at 15:40 stores 00:00.
			SerproSignerConfigurations.getInstance().setVersionOldNoShow(new SimpleDateFormat("dd-MM-yyyy").parse(today));
		} catch (IOException | java.text.ParseException e) {
			// Errors are only logged and not rethrown; the skip date may then be missing from the
			// file, from memory or from both.
			logger.error("Erro ao gravar a opção de não avisar sobre nova versão: " + e.getMessage());
		}
	}
}
