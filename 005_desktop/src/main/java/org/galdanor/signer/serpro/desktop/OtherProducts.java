/*
 * Builds one reusable dialog with a heading and one clickable label per PRODUCTS row; a click
 * opens that row's address through NetUtil. getInstance creates the dialog on first use and stores
 * the caller's flag in a static field. When the window closes, that flag decides whether
 * NewToolsInterface is shown again.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.ui.util.IconUtil;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;

/**
 * Outros produtos SERPRO de certificação digital, cada um com o link da sua página (aberta no
 * navegador). Uma única janela é reaproveitada (getInstance).
 */
public class OtherProducts extends JDialog {

	private static final long serialVersionUID = 1L;
	private static OtherProducts instance;
	/**
	 * Shared by every caller: the flag from the latest getInstance call, not the one that opened
	 * the window, decides what happens on close.
	 */
	private static boolean oldInterface = false;

	/**
	 * Each row is a name followed by an address; the grid below gets one extra row for each entry.
	 */
	private static final String[][] PRODUCTS = {
			{ "Certificado Digital SERPRO", "https://store.example/loja/certificacao-digital/?source=assinador-desktop" },
			{ "Carimbo do Tempo SERPRO", "http://carimbodotempo.serpro.gov.br/act/" },
			{ "Autoridade de Carimbo do Tempo (ACT) SERPRO", "https://act.serpro.gov.br" } };

	/** Ao fechar, a janela de opções volta a aparecer, a menos que a chamada venha do menu da bandeja. */
	public static OtherProducts getInstance(boolean parmOldInterface) {
		// The first call builds the dialog and later calls return the same object.
		// DISPOSE_ON_CLOSE keeps the object, so it can be shown again after closing.
		if (instance == null) {
			instance = new OtherProducts();
		}
		oldInterface = parmOldInterface;
		return instance;
	}

	private OtherProducts() {
		setTitle("Outros produtos SERPRO");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setAlwaysOnTop(true);
		setResizable(false);
		IconUtil.setIcon(this);
		// One row per product plus the heading: with 3 products that is 4 rows, 10 pixels apart.
		JPanel pane = new JPanel(new GridLayout(PRODUCTS.length + 1, 1, 0, 10));
		pane.setBackground(Color.WHITE);
		pane.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));
		pane.add(new JLabel("<html><h2>Conheça outros produtos SERPRO</h2></html>"));
		for (String[] product : PRODUCTS) {
			JLabel link = new JLabel("<html><b>" + product[0] + "</b><br><span style='color:blue'>" + product[1]
					+ "</span></html>");
			link.setCursor(new Cursor(Cursor.HAND_CURSOR));
			link.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Each listener captures its own row, so a click opens the address of the
					// label clicked.
					NetUtil.openLink(product[1]);
				}
			});
			pane.add(link);
		}
		setContentPane(pane);
		pack();
		setLocationRelativeTo(null);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Reads the static flag at close time, so it reflects the most recent getInstance
				// call.
				if (!oldInterface) {
					NewToolsInterface.getInstance().setVisible(true);
				}
			}
		});
	}
}
