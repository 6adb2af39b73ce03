/*
 * Lets the user pick the theme loaded at startup. The combo lists NO_THEME followed by the entries
 * of the default theme file's parent folder, sorted, with dot-prefixed names left out. Saving
 * writes the chosen name as UTF-8 text into the default theme file, or deletes that file for
 * NO_THEME, and then tells the user the change applies after a restart. The combo and its option
 * list are exposed through getters.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;

/**
 * Aba "Tema Padrão": escolha, entre os temas já baixados (pastas de ~/.serpro/theme), do que o
 * Assinador usa ao iniciar. A escolha é gravada em ~/.serpro/theme/.default; "Padrão" volta à
 * aparência original.
 */
public class ConfigureTheme extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * Always the first option. It is never written to disk, because saving it removes the file.
	 */
	static final String NO_THEME = "Padrão";

	private final List<String> profiles = new ArrayList<>();
	private final JComboBox<String> theme;

	public ConfigureTheme(SignerConfigurations parent) {
		setBackground(new Color(173, 216, 230));
		setLayout(new FlowLayout(FlowLayout.LEFT, 20, 20));
		profiles.add(NO_THEME);
		// list() returns null when the folder does not exist or cannot be read, which leaves
		// NO_THEME as the only option.
		String[] folders = new File(SerproSignerConfigurations.DEFAULT_THEME_FILE).getParentFile().list();
		if (folders != null) {
			// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
			Arrays.sort(folders);
			for (String folder : folders) {
				// Entries starting with a dot are skipped, so a dot-named default file kept in
				// this folder is never offered as a theme.
				if (!folder.startsWith(".")) {
					profiles.add(folder);
				}
			}
		}
		theme = new JComboBox<>(profiles.toArray(new String[0]));
		JLabel label = new JLabel("Tema usado pelo Assinador:");
		label.setFont(new Font("Dialog", Font.BOLD, 14));
		label.setForeground(new Color(0, 0, 51));
		JButton save = new JButton("Salvar");
		save.setFont(new Font("Ubuntu", Font.BOLD, 15));
		// Only an IOException is reported in a dialog. The restart message appears only after the
		// write or delete has succeeded.
		save.addActionListener(e -> {
			try {
				save((String) theme.getSelectedItem());
				SignerDialog.showMessageDialog(parent, "O tema será usado quando o Assinador for reiniciado.",
						"Tema Padrão", JOptionPane.INFORMATION_MESSAGE);
			} catch (IOException error) {
				SignerDialog.showMessageDialog(parent, "Não foi possível gravar o tema: " + error.getMessage(), "Erro",
						JOptionPane.ERROR_MESSAGE);
			}
		});
		add(label);
		add(theme);
		add(save);
	}

	/**
	 * For NO_THEME, deleteIfExists returns quietly when there is no file. Otherwise mkdirs creates
	 * the parent folder if it is missing, and its result is not checked, so any failure shows up
	 * as the IOException from Files.write.
	 */
	static void save(String selected) throws IOException {
		File defaultFile = new File(SerproSignerConfigurations.DEFAULT_THEME_FILE);
		if (NO_THEME.equals(selected)) {
			Files.deleteIfExists(defaultFile.toPath());
		} else {
			defaultFile.getParentFile().mkdirs();
			Files.write(defaultFile.toPath(), selected.getBytes(StandardCharsets.UTF_8));
		}
	}

	public JComboBox<String> getTheme() {
		return theme;
	}

	public List<String> getProfiles() {
		return profiles;
	}
}
