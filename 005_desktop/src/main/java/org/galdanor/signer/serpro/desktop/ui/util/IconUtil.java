package org.galdanor.signer.serpro.desktop.ui.util;

import java.awt.Image;
import java.awt.Window;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JDialog;

/**
 * Ícones das janelas do Assinador.
 */
public class IconUtil {

	private IconUtil() {
	}

	/** Ícone do Assinador (16 e 32 pixels) na barra de título e na barra de tarefas. */
	public static void setIcon(Window window) {
		window.setIconImages(images("images/icon-signer-blue-16x16.png", "images/icon-signer-blue-32x32.png"));
	}

	/** Ícone de alerta, para diálogos que pedem a atenção do usuário. */
	public static void setAlerta(JDialog dialog) {
		dialog.setIconImages(images("newImages/icone_alerta.png"));
	}

	private static List<Image> images(String... paths) {
		List<Image> images = new ArrayList<>();
		for (String path : paths) {
			URL url = IconUtil.class.getClassLoader().getResource(path);
			if (url != null) {
				images.add(new ImageIcon(url).getImage());
			}
		}
		return images;
	}
}
