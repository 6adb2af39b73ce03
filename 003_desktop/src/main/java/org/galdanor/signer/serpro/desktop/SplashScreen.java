/*
 * Shows a borderless, always-on-top 500 by 250 window centred on the primary screen, with a
 * classpath image and the application version. The constructor builds the window; showSplashScreen
 * and hideSplashScreen only toggle its visibility, and main shows it on its own.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashScreen extends JWindow {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(SplashScreen.class);

	public SplashScreen() {
		super();
		setAlwaysOnTop(true);

		JPanel content = (JPanel) this.getContentPane();
		// A null layout means every child is placed only by the setBounds calls below.
		content.setLayout(null);
		
		int width = 500;
		int height = 250;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Dimension screen = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds().getSize();
		// The window is centred on the primary screen device. For example,
		// a width of 1920 gives 1920 / 2 - 500 / 2 = 710.
		int x = (screen.width / 2) - (width / 2);
		int y = (screen.height / 2) - (height / 2);
		setBounds(x, y, width, height);
		
		BufferedImage imgLogoSigner = null;
	      // If reading fails with an IOException, the error is logged and the image stays null
	      // when the icon is built below.
	      try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("images/aguarde_new.png")) {
			imgLogoSigner = ImageIO.read(inputStream);
	      } catch (IOException e) {
	    	logger.error(e.getMessage());
	      }  
		
	    // Added before the image label; with a null layout, earlier children paint on top, so the
	    // version text stays visible over the image.
	    JLabel lblVersion = new JLabel("v" + AppVersion.version);
		lblVersion.setHorizontalAlignment(SwingConstants.LEFT);
		lblVersion.setFont(new java.awt.Font("Arial", Font.BOLD, 9));
		lblVersion.setBounds(10, 220 , 87, 30);
		content.add(lblVersion);

		ImageIcon icon = new ImageIcon(imgLogoSigner);
	    
	    JLabel lblImg = new JLabel(icon);
		lblImg.setBackground(UIManager.getColor("EditorPane.selectionBackground"));
		lblImg.setHorizontalAlignment(SwingConstants.CENTER);
		// The image label covers the whole 500 by 250 window, matching the window size set above.
		lblImg.setBounds(0, 0, 500, 250);
		
		content.add(lblImg);

		Color borderColor = new Color(255, 255, 255);
		// A 10-pixel white line border is drawn inside the content pane's edges, over the edges of
		// the image.
		content.setBorder(BorderFactory.createLineBorder(borderColor, 10));

	}

	public void showSplashScreen() {
		this.setVisible(true);
	}

	public void hideSplashScreen() {
		this.setVisible(false);
	}

	public static void main(String args[]) {
		new SplashScreen().showSplashScreen();
	}

}
