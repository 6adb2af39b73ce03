/*
 * Shows an undecorated splash dialog with an indeterminate progress bar over a background image
 * and a version label while other work runs. The constructor builds the window and its layout.
 * run() calls showLoadingScreen, which picks a theme image from configuration or the bundled
 * default, applies 70% opacity where supported and makes the dialog visible. hideLoadingScreen
 * waits half a second and then hides the dialog on the event dispatch thread. showLoadingScreen
 * calls isEmpty on the prefix, so setPrefix must be given a non-null value before run.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadingScreen extends JDialog implements Runnable {

	private static final long serialVersionUID = 8614083775327578203L;

	private static final Logger logger = LoggerFactory.getLogger(LoadingScreen.class);

	/**
	 * Filled by LoadDefaultImage from the classpath, and reloaded on each show.
	 */
	private ImageIcon defaultImage = null;

	private JLabel lblImgSerpro = new JLabel();

	private JProgressBar pbar = null;

	/**
	 * Start of the theme keys looked up in showLoadingScreen; an empty value is replaced by the
	 * configured default theme.
	 */
	private String prefix;

	/**
	 * Load the frame
	 */
	public LoadingScreen() {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);		
		setType(Window.Type.UTILITY);
		setAutoRequestFocus(false);

		// No Windows a tela de carregamento nao fica sempre no topo
		String varSO = System.getProperty("os.name");
		// The match is case-sensitive, so "indows" catches os.name values such as "Windows 10".
		if (varSO.contains("indows")) {
			setAlwaysOnTop(false);
		} else {
			setAlwaysOnTop(true);
		}

		JPanel Framelayer = (JPanel) this.getContentPane();
		Framelayer.setOpaque(false);
		Framelayer.setLayout(null);

		int width = 500;
		int height = 250;
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres on the reported (primary) screen width, e.g. width 1920 gives 960 - 250 = 710,
		// whatever the device count.
		int x = (screen.width / 2) - (width / 2);
		// Same centring for height, e.g. 1080 gives 540 - 125 = 415.
		int y = (screen.height / 2) - (height / 2);

		setBounds(x, y, 530, 250);
		setSize(new Dimension(530, 250));

		setUndecorated(true);

		LoadDefaultImage();

		pbar = new JProgressBar();
		pbar.setForeground(new Color(0, 51, 255));
		pbar.setToolTipText("Aguarde");
		pbar.setValue(1);
		pbar.setStringPainted(true);
		pbar.setIndeterminate(true);
		pbar.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		pbar.setBackground(UIManager.getColor("TextField.selectionBackground"));
		pbar.setFont(new Font("Arial", Font.PLAIN, 20));
		pbar.setString("");

		JLabel lblVersion = new JLabel("v" + AppVersion.version);
		lblVersion.setForeground(new Color(0, 51, 204));
		lblVersion.setHorizontalAlignment(SwingConstants.LEFT);
		lblVersion.setFont(new Font("Arial", Font.BOLD, 9));
		
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		// Columns: the version label, 101px wide, sits after a container gap; the bar starts 157px
		// in and is 308px wide; the trailing gap is at least 65px. 157 + 308 + 65 = 530, the
		// dialog width.
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
				.createSequentialGroup()
				.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup().addContainerGap().addComponent(lblVersion,
								GroupLayout.PREFERRED_SIZE, 101, GroupLayout.PREFERRED_SIZE))
						.addGroup(
								groupLayout.createSequentialGroup().addGap(157).addComponent(pbar,
										GroupLayout.PREFERRED_SIZE, 308, GroupLayout.PREFERRED_SIZE)))
				.addContainerGap(65, Short.MAX_VALUE)));
		// Rows: a flexible gap of at least 148px pushes the 14px-high bar down, then a 65px gap,
		// then the version label at the bottom.
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.TRAILING).addGroup(groupLayout
				.createSequentialGroup().addContainerGap(148, Short.MAX_VALUE)
				.addComponent(pbar, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE).addGap(65)
				.addComponent(lblVersion).addContainerGap()));
		groupLayout.setAutoCreateGaps(true);
		groupLayout.setAutoCreateContainerGaps(true);
		getContentPane().setLayout(groupLayout);

		// The label spans the whole 530x250 window, so its icon acts as the background image.
		JLabel lblImg = lblImgSerpro;
		lblImg.setIcon(defaultImage);
		lblImg.setBackground(UIManager.getColor("EditorPane.selectionBackground"));
		lblImg.setHorizontalAlignment(SwingConstants.CENTER);

		lblImg.setBounds(0, 0, 530, 250);
		Framelayer.add(lblImg);
		Color borderColor = new Color(255, 255, 255);
		Framelayer.setBorder(BorderFactory.createLineBorder(borderColor, 10));

		this.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				logger.info("fechando loadingScreen");
				dispose();
			}
		});
	}

	private void showLoadingScreen() throws IOException {
		LoadDefaultImage();

		// Falls back to the default theme from configuration when the prefix is empty.
		if (this.prefix.isEmpty()) {
			this.prefix = SerproSignerConfigurations.getInstance().getDefaultTheme();
		}

		// Tenta ler a imagem customizada
		if (SerproSignerConfigurations.getInstance().getTheme() != null
				&& SerproSignerConfigurations.getInstance().getTheme().containsKey(this.prefix + ".load.image")) {

			// The theme value under "<prefix>.load.image" is opened as a file path. An IOException
			// while opening or reading it leaves this method before setVisible, and run only logs
			// it, so the dialog stays hidden.
			try (FileInputStream fps = new FileInputStream(
					SerproSignerConfigurations.getInstance().getTheme().get(this.prefix + ".load.image"))) {

				lblImgSerpro.setIcon(new ImageIcon(ImageIO.read(fps)));
			}
		} else {
			lblImgSerpro.setIcon(defaultImage);
		}

		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gd = env.getDefaultScreenDevice();
		boolean isUniformTranslucencySupported = gd
				.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT);

		// Opacity is set only when the default screen device reports uniform translucency;
		// otherwise the dialog stays fully opaque.
		if (isUniformTranslucencySupported) {
			setOpacity(0.7f);
		}

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		setVisible(true);
	}

	public void hideLoadingScreen() {
		try {
			// Blocks the calling thread for 500 ms first. If the sleep is interrupted, that is
			// only logged, and the hide is still scheduled.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			logger.error(e.getMessage());
		}
		// Hiding is queued on the event dispatch thread instead of running on the caller's thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setVisible(false);
			}
		});
	}

	/**
	 * Repeats the range, full-screen and translucency checks under the tree lock before calling
	 * the superclass. Any UnsupportedOperationException, from these checks or from super, is
	 * rethrown with the same fixed message. Values outside [0, 1] raise IllegalArgumentException.
	 */
	public void setOpacity(float opacity) {
		try {
			synchronized (getTreeLock()) {
				if ((opacity < 0.0f) || (opacity > 1.0f)) {
					throw new IllegalArgumentException("The value of opacity should be in the range [0.0f .. 1.0f].");
				}
				if (opacity < 1.0f) {
					GraphicsConfiguration gc = getGraphicsConfiguration();
					GraphicsDevice gd = gc.getDevice();
					if (gc.getDevice().getFullScreenWindow() == this) {
						throw new IllegalComponentStateException(
								"Setting opacity for full-screen window is not supported.");
					} else if (!gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT)) {
						throw new UnsupportedOperationException("TRANSLUCENT translucency is not supported.");
					}
				}
				super.setOpacity(opacity);
			}
		} catch (UnsupportedOperationException e) {
			throw new UnsupportedOperationException("TRANSLUCENT translucency is not supported.");
		}
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Entry point when run on a separate thread. An IOException from showing is only logged.
	 */
	@Override
	public void run() {
		try {
			showLoadingScreen();
		} catch (IOException e) {
			logger.error(e.getMessage());
		}

	}

	/**
	 * Reads images/aguarde_novo.png through the class loader. A read failure is logged and leaves
	 * defaultImage as it was.
	 */
	private void LoadDefaultImage() {
		// Le a imagem padrão
		try (InputStream pathSerpro = this.getClass().getClassLoader().getResourceAsStream("images/aguarde_novo.png")) {
			this.defaultImage = new ImageIcon(ImageIO.read(pathSerpro));

		} catch (IOException e1) {
			logger.error(e1.getMessage());
		}
	}
}
