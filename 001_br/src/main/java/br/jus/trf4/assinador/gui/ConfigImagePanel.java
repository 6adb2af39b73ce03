package br.jus.trf4.assinador.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Painel para inserir a imagem do botão de configurações de Proxy no dialog de
 * senha.
 * 
 */
public class ConfigImagePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Imagem do botão de configurações de proxy no dialog de senha. */
	private BufferedImage config;

	/**
	 * Construtor padrão da classe.
	 * @param corPainel cor de fundo do painel
	 * 
	 */
	public ConfigImagePanel(Color corPainel) {
		super(); 

		try {
			// The image is loaded from the classpath root; a missing resource never reaches
			// paintComponent as a drawn image.
			try (final InputStream imagem = getClass().getResourceAsStream(
					"/imagens/config.png")) {
				config = ImageIO.read(imagem);
			}
			// Background and tooltip are set only when the image was read, so an IOException
			// leaves both at their defaults.
			this.setBackground(corPainel);
			this.setToolTipText("Configurar proxy");
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The image is drawn at its own size from the top-left corner; it is not scaled to the
		// panel.
		g.drawImage(config, 0, 0, null);
	}
		
}
