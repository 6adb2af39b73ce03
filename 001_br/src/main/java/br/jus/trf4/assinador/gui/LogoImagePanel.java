package br.jus.trf4.assinador.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Painel com o logo do cliente, exibido no topo da janela do Assinador.
 */
public class LogoImagePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Imagem do logo. */
	private BufferedImage logo;

	/**
	 * @param imagem conteúdo da imagem do logo
	 */
	public LogoImagePanel(InputStream imagem) {
		super();
		try {
			logo = ImageIO.read(imagem);
			setPreferredSize(new Dimension(logo.getWidth(), logo.getHeight()));
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(logo, 0, 0, null);
	}
}
