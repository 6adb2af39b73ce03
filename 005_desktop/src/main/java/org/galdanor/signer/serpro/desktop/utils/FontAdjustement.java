package org.galdanor.signer.serpro.desktop.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Window;

/**
 * Acessibilidade: aumenta ou diminui a fonte de todos os componentes das janelas abertas.
 */
public class FontAdjustement {

	private FontAdjustement() {
	}

	/** Soma delta pontos ao tamanho da fonte de cada componente das janelas. */
	public static void adjustFontSize(int delta, Window[] windows) {
		for (Window window : windows) {
			adjust(window, delta);
			window.validate();
			window.repaint();
		}
	}

	private static void adjust(Component component, int delta) {
		Font font = component.getFont();
		if (font != null && font.getSize2D() + delta > 0) {
			component.setFont(font.deriveFont(font.getSize2D() + delta));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				adjust(child, delta);
			}
		}
	}
}
