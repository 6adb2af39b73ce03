/*
 * Builds a dialog warning that the user's certificate expires on a given date, and lays it out
 * with GroupLayout. It shows the date, the days remaining, a clickable link opened through
 * NetUtil, a close button and a "don't show" button. The "don't show" button records today's date
 * through setCertificateDateExpNoShow on SerproSignerConfigurations. When more than five days
 * remain, it also writes that date to the user configuration properties file under
 * user.certificate.exp.show. With five days or fewer, the button shows the session message key and
 * nothing is written to the file. The close button, Escape and the "don't show" button all end by
 * disposing the dialog.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateExpiring extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(CertificateExpiring.class);

	private static final MessagesBundle assinadorMessagesBundle = new MessagesBundle();

	/**
	 * dataVencimento supplies the displayed date; diasVencimento supplies the day count shown and
	 * the five-day threshold used by the "don't show" button.
	 */
	public CertificateExpiring(Date dataVencimento, long diasVencimento) {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(assinadorMessagesBundle.getString("title.certificate.expiring"));
		setSize(400, 500);

		setLocationRelativeTo(null);

		setResizable(false); // Impedir redimensionamento da tela
		setAlwaysOnTop(true);

		JPanel pane = (JPanel) this.getContentPane();

		UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);
		this.setBackground(Color.WHITE);
		pane.setBackground(Color.WHITE);

		JLabel title = new JLabel(
				"<html><span style='font-size:16px; font-weight: bold;font color=red;'>"
						+ assinadorMessagesBundle.getString("title.certificate.expiring") + "</span></html>");
		title.setForeground(new Color(0, 0, 128));
		title.setHorizontalAlignment(SwingConstants.CENTER);

		BufferedImage imgLogoSigner = null;
		// Everything up to setLayout is inside this try. If the image read throws an IOException,
		// no components or layout are installed and only the Escape binding below remains.
		try {
			try (InputStream path = getClass().getClassLoader().getResourceAsStream("images/certificacao_digital.png")) {
				imgLogoSigner = ImageIO.read(path);
			}
			ImageIcon icon = new ImageIcon(imgLogoSigner);
			JLabel lblImg = new JLabel(icon);

			lblImg.setHorizontalAlignment(SwingConstants.CENTER);

			JTextPane txtpnOVencimentoDo = new JTextPane();
			txtpnOVencimentoDo.setForeground(new Color(0, 0, 128));
			txtpnOVencimentoDo.setText(assinadorMessagesBundle.getString("info.certificate.expiring.date"));

			JFormattedTextField frmtdtxtfldTexto = new JFormattedTextField();
			frmtdtxtfldTexto.setForeground(new Color(0, 0, 128));

			// Formats as two-digit day, two-digit month and four-digit year separated by hyphens,
			// in the default locale and time zone.
			String dataFormatada = new SimpleDateFormat("dd-MM-yyyy").format(dataVencimento);

			frmtdtxtfldTexto.setText(dataFormatada);

			JTextPane txtpnVocTemXx = new JTextPane();
			txtpnVocTemXx.setForeground(new Color(0, 0, 128));
			// The day count is passed as an argument to the message pattern, so the bundle text
			// decides where the number appears.
			txtpnVocTemXx
					.setText(assinadorMessagesBundle.getString("info.certificate.expiring.days", diasVencimento));

			JTextPane txtpnParaSaberComo = new JTextPane();
			txtpnParaSaberComo.setForeground(new Color(0, 0, 128));
			txtpnParaSaberComo.setText(assinadorMessagesBundle.getString("info.certificate.expiring.link"));

			JLabel txtpnLink = new JLabel();
			txtpnLink.setForeground(new Color(0, 0, 128));
			txtpnLink.setText(
					"<html><span style='font-size:9px; font color=blue;'>https://store.example/loja/certificacao-digital</span></html>");
			// The hover handlers switch to a hand cursor so the label reads as a link. A click
			// opens the address shown, with a source query parameter added.
			txtpnLink.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					txtpnLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(MouseEvent e) {
					txtpnLink.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					NetUtil.openLink("https://store.example/loja/certificacao-digital/?source=assinador-desktop");
				}
			});

			JButton btnFechar = new JButton("Fechar");
			btnFechar.setForeground(new Color(0, 0, 128));
			// Closing is wired to mouse clicks; the hover handlers only change the cursor.
			btnFechar.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					btnFechar.setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(MouseEvent e) {
					btnFechar.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					CertificateExpiring.this.dispose();
				}
			});

			JButton btnNoMostrarEssa = new JButton(
					assinadorMessagesBundle.getString("button.certificate.expiring.dont.show"));
			btnNoMostrarEssa.setForeground(new Color(0, 0, 128));

			// For 5 days or fewer the label switches to the session message. For example, 5 shows
			// the session text and 6 keeps the default text. The click handler below uses the
			// inverse test, 5 < days, so the file write happens only when the default label is
			// shown.
			if (diasVencimento <= 5)
				btnNoMostrarEssa
						.setText(assinadorMessagesBundle.getString("button.certificate.expiring.dont.show.session"));

			btnNoMostrarEssa.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					btnNoMostrarEssa.setCursor(new Cursor(Cursor.HAND_CURSOR));
				}

				@Override
				public void mouseExited(MouseEvent e) {
					btnNoMostrarEssa.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					SerproSignerConfigurations configSigner;
					try {
						configSigner = SerproSignerConfigurations.getInstance();

						// Today's date is formatted here and parsed back at the
						// setCertificateDateExpNoShow call. This drops the time of day, so the
						// stored Date is midnight of today in the default time zone.
						String dataFormatada = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

						if (diasVencimento > 5) {
							Properties props = new Properties();

							// The existing properties are loaded before the key is set, so other
							// keys survive when store rewrites the whole file with the bundle's
							// comment header.
							File arqConf = new File(
									SerproSignerConfigurations.getFullPathFolderAssinador().toString());
							FileInputStream is = new FileInputStream(arqConf);
							props.load(is);
							is.close();
							props.setProperty("user.certificate.exp.show", dataFormatada);
							FileOutputStream fos = new FileOutputStream(arqConf);
							props.store(fos, assinadorMessagesBundle.getString("text.user.configuration.file"));
							fos.close();
						}
						// Runs for both thresholds. An IOException while reading or writing the
						// file skips this call, so nothing is recorded in
						// SerproSignerConfigurations.
						configSigner.setCertificateDateExpNoShow(new SimpleDateFormat("dd-MM-yyyy").parse(dataFormatada));
					} catch (IOException e1) {
						logger.error(assinadorMessagesBundle.getString("error.propertie.file.io", e1.getMessage()));
					} catch (ParseException e1) {
						logger.error(assinadorMessagesBundle.getString("error.parse.date", e1.getMessage()));
					}
					// Runs after either catch as well, so the dialog always closes on click, even
					// when saving failed.
					CertificateExpiring.this.dispose();
				}
			});

			// Horizontally: the link, the date field indented by 103, a row with the "don't show"
			// button left and Fechar right, the title, and a left column at 37 holding the texts
			// and the image.
			GroupLayout groupLayout = new GroupLayout(getContentPane());
			groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
					.addGroup(groupLayout.createSequentialGroup().addContainerGap().addComponent(txtpnLink)
							.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addGroup(groupLayout.createSequentialGroup().addGap(103)
							.addComponent(frmtdtxtfldTexto, GroupLayout.PREFERRED_SIZE,
									GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addContainerGap(219, Short.MAX_VALUE))
					.addGroup(groupLayout.createSequentialGroup().addContainerGap()
							.addComponent(btnNoMostrarEssa)
							.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(btnFechar).addGap(62))
					.addGroup(groupLayout.createSequentialGroup().addContainerGap()
							.addComponent(title, GroupLayout.DEFAULT_SIZE, 388, Short.MAX_VALUE)
							.addGap(37))
					.addGroup(Alignment.LEADING,
							groupLayout.createSequentialGroup().addGap(37)
									.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
											.addComponent(txtpnParaSaberComo, GroupLayout.PREFERRED_SIZE, 299,
													GroupLayout.PREFERRED_SIZE)
											.addComponent(txtpnVocTemXx, GroupLayout.PREFERRED_SIZE,
													GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
											.addComponent(txtpnOVencimentoDo, GroupLayout.PREFERRED_SIZE,
													GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
											.addComponent(lblImg))
									.addContainerGap(101, Short.MAX_VALUE)));
			// Vertically, the order is title, image, expiry text, date, days text, link text,
			// link, then both buttons aligned on their baseline. The gaps are 30, 30, 27, 5, 18
			// and 20.
			groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
					.createSequentialGroup().addGap(30).addComponent(title).addGap(30).addComponent(lblImg).addGap(27)
					.addComponent(txtpnOVencimentoDo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(frmtdtxtfldTexto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
					.addGap(5)
					.addComponent(txtpnVocTemXx, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
					.addGap(18)
					.addComponent(txtpnParaSaberComo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED).addComponent(txtpnLink).addGap(20)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(btnFechar)
							.addComponent(btnNoMostrarEssa))
					.addContainerGap()));
			// Installed only after every component exists; on an image read failure this line is
			// never reached.
			getContentPane().setLayout(groupLayout);
		} catch (IOException e1) {
		}

		AbstractAction escapeAction = new AbstractAction() {

			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				CertificateExpiring.this.dispose();
			}
		};
		
		// Registered outside the image try block, so Escape closes the dialog even when the body
		// failed to build.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_KEY");
		getRootPane().getActionMap().put("ESCAPE_KEY", escapeAction);
	}

}
