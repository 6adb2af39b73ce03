/*
 * Shows the signer's log file, read once from a .serpro folder under the user's home, in a
 * read-only, fixed-size dialog with buttons to select all the text, copy the selection to the
 * system clipboard, and close. When the dialog closes, the tools window is shown again unless the
 * static oldInterface flag is set. That flag is shared by every instance, so setting it through
 * one dialog also changes what later ones do on close.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewLog extends JDialog {
	
	private static final long serialVersionUID = 8350617380939787879L;

	private static final String PATH_HOME_USER = System.getProperty("user.home");

	private static final String FOLDER_ASSINADOR = ".serpro";

	private static final Path LOG_FILE = Paths.get(PATH_HOME_USER, FOLDER_ASSINADOR,
			"signer_desktop.log");

	private static final Logger logger = LoggerFactory.getLogger(ViewLog.class);

	/**
	 * Static, so the instance setter below changes it for every ViewLog, including ones created
	 * afterwards.
	 */
	private static boolean oldInterface = false;

	public ViewLog() {
		try {
			getContentPane().setBackground(Color.WHITE);
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setTitle("Log do Assinador");
			setSize(700, 430);
			setLocationRelativeTo(null);
			// A null layout means every child is placed by the setBounds calls below, sized to fit
			// the fixed 700 by 430 window.
			this.getContentPane().setLayout(null);
			setResizable(false);
			setAlwaysOnTop(true);
			setBackground(Color.WHITE);
			getRootPane().setBackground(Color.WHITE);
			setLocationByPlatform(true);

			final JTextArea txtArea = new JTextArea();

			txtArea.setAutoscrolls(true);
			txtArea.setFont(new Font("courier new", Font.PLAIN, 12));
			JScrollPane txtAreaScroll = new JScrollPane();

			txtAreaScroll.setViewportView(txtArea);
			txtAreaScroll.setAutoscrolls(true);
			txtAreaScroll.setBounds(5, 15, 690, 320);
			txtAreaScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

			String line = null;
			StringBuilder fileContents = new StringBuilder();
			// The file is read only once, when the dialog is built. A missing or unreadable log is
			// only written to the logger, and the dialog then opens with an empty text area.
			try {
				File arqLog = new File(LOG_FILE.toString());
				BufferedReader br = new BufferedReader(new FileReader(arqLog));
				while ((line = br.readLine()) != null) {
					fileContents.append(line + "\n");
				}
				br.close();
			} catch (IOException e1) {
				logger.error(e1.getMessage());
			}

			txtArea.setText(fileContents.toString());
			txtArea.setEditable(false);

			this.getContentPane().add(txtAreaScroll);

			final JButton btSelectAll = new JButton("Selecionar Tudo");
			btSelectAll.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					txtArea.selectAll();
					btSelectAll.transferFocusBackward();
				}
			});

			final JButton btCopy = new JButton("Copiar para Colar");
			btCopy.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only the current selection is copied, so Selecionar Tudo must be pressed
					// first to copy the whole log.
					String texto = txtArea.getSelectedText();
					StringSelection stringSelection = new StringSelection(texto);
					Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
					clpbrd.setContents(stringSelection, null);
				}
			});

			final JButton btClose = new JButton("Fechar após colar");
			btClose.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// dispose triggers windowClosed, the same as the window's own close button
					// does under DISPOSE_ON_CLOSE.
					dispose();
				}
			});

			btSelectAll.setBounds(50, 350, 160, 30);
			getContentPane().add(btSelectAll);
			btCopy.setBounds(250, 350, 160, 30);
			getContentPane().add(btCopy);
			btClose.setBounds(450, 350, 160, 30);
			getContentPane().add(btClose);

		} catch (Exception e) {
			logger.info("Erro no view log:" + e.getMessage());
		}
		// The listener is added outside the try, so the tools window still comes back on close
		// even if building the content failed.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				if (!oldInterface) {
					NewToolsInterface.getInstance().setVisible(true);
				}
			}
		});
	}
	
	public boolean isOldInterface() {
		return oldInterface;
	}

	public void setOldInterface(boolean oldInterface) {
		ViewLog.oldInterface = oldInterface;
	}

}
