/*
 * Shows a fixed-size, always-on-top "about" dialog with a title, a developer line, two logos
 * loaded from classpath images and the version taken from AppVersion.version. getInstance hands
 * out one shared dialog and records, in a static flag, whether the caller uses the old interface.
 * Closing the dialog, by window close or the Escape key, makes the NewToolsInterface window
 * visible again unless that flag is set. The flag is overwritten on every getInstance call, so the
 * most recent caller decides what happens on close.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;

public class About extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Created on the first getInstance call and returned on every later call; the public
	 * constructor can still build separate dialogs that are not stored here.
	 */
	private static About instanceAbout = null;

	/**
	 * Read by the windowClosed listener; true stops the dialog from reopening NewToolsInterface.
	 */
	private static boolean oldInterface = false;

	private static final MessagesBundle assinadorMessagesBundle = new MessagesBundle();

	/**
	 * The flag is set even when the instance already exists, so a reused dialog follows the latest
	 * caller's choice.
	 */
	public static About getInstance(boolean parmOldInterface) {
		if (instanceAbout == null) {
			instanceAbout = new About();
		}
		setOldInterface(parmOldInterface);
		return instanceAbout;

	}

	public About() {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(assinadorMessagesBundle.getString("info.about.signer"));
		// Dimensões da janela
		setSize(350, 450);
		// Centraliza na tela
		setLocationRelativeTo(null);
		// With a null layout each child is placed by setBounds; giving every label the full 350
		// width with centered text centers it horizontally.
		getContentPane().setLayout(null);
		// Impedir redimensionamento da tela
		setResizable(false);
		setAlwaysOnTop(true);

		JPanel pane = (JPanel) this.getContentPane();

		// These UIManager entries are global defaults, so they also affect option panes and panels
		// created later elsewhere in the application.
		UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);
		this.setBackground(Color.WHITE);
		pane.setBackground(Color.WHITE);

		JLabel title = new JLabel("<html><span style='font-size:16px; font-weight: bold;'>"
				+ assinadorMessagesBundle.getString("info.about.signer") + "</span></html>");
		title.setBounds(0, 10, 350, 30);
		title.setHorizontalAlignment(SwingConstants.CENTER);
		pane.add(title);

		JLabel signerLbl = new JLabel("<html><span style='font-size:10px;'>"
				+ assinadorMessagesBundle.getString("info.about.developby") + "</span></html>");
		signerLbl.setBounds(0, 70, 350, 30);
		signerLbl.setHorizontalAlignment(SwingConstants.CENTER);
		pane.add(signerLbl);

		BufferedImage imgLogoSigner = null;
		// If reading the logo throws an IOException, the label is not added and the dialog still
		// opens without it.
		try (InputStream path = getClass().getClassLoader().getResourceAsStream("images/logo_signer.png")) {
			imgLogoSigner = ImageIO.read(path);
			ImageIcon icon = new ImageIcon(imgLogoSigner);
			JLabel lblImg = new JLabel(icon);
			
			lblImg.setHorizontalAlignment(SwingConstants.CENTER);
			lblImg.setBounds(0, 100, 350, 71);
			pane.add(lblImg);
		} catch (IOException e1) {
		}

		BufferedImage imgLogoSerpro = null;
		try (InputStream path = getClass().getClassLoader().getResourceAsStream("newImages/AssinaturaProdutoSerproPositivo.png")) {
			imgLogoSerpro = ImageIO.read(path);
			ImageIcon icon = new ImageIcon(imgLogoSerpro);
			JLabel lblImg = new JLabel(icon);
			lblImg.setHorizontalAlignment(SwingConstants.CENTER);
			// Vertical slots within the 450-pixel window are title 10 to 40, developer text 70 to
			// 100, first logo 100 to 171, this logo 230 to 316 and version 370 to 400.
			lblImg.setBounds(0, 230, 350, 86);
			pane.add(lblImg);
		} catch (IOException e1) {
		}

		JLabel lblVersion = new JLabel("<html><span style='font-size:10px;'>"
				+ assinadorMessagesBundle.getString("info.about.version")
				+ "</span> <span style='font-size:12px; font-weight: bold;'>" + AppVersion.version + "</span></html>");
		lblVersion.setHorizontalAlignment(SwingConstants.CENTER);
		lblVersion.setBounds(0, 370, 350, 30);
		pane.add(lblVersion);
		
		AbstractAction escapeAction = new AbstractAction() {

			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				About.this.dispose();
			}
		};
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus; the dispose it
		// triggers fires the windowClosed handler below.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"ESCAPE_KEY");
		getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosed(WindowEvent e) {
				// windowClosed runs after dispose, which DISPOSE_ON_CLOSE also uses, so both the
				// close button and Escape reach this check.
				if (!oldInterface) {
					NewToolsInterface.getInstance().setVisible(true);
				}
			}
		});

	}

	public static boolean isOldInterface() {
		return oldInterface;
	}

	public static void setOldInterface(boolean oldInterface) {
		About.oldInterface = oldInterface;
	}
}
