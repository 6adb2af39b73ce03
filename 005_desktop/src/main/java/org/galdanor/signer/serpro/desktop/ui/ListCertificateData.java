/*
 * Lists the aliases of the certificates found in a modal dialog and records the one the user
 * selects. The calling thread waits in init until the dialog closes, and getAlias is read after
 * that.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.command.cert.ListCertsResponse;
import org.galdanor.signer.serpro.desktop.ui.util.IconUtil;

/**
 * Escolha, entre os certificados encontrados, do que será usado na assinatura. Depois de init,
 * getAlias traz o certificado escolhido, ou "" se o usuário cancelou.
 */
public class ListCertificateData {

	private final ListCertsResponse certificates;
	/**
	 * Starts empty and stays empty on Cancelar or on closing the window, so an empty string means
	 * no choice was made.
	 */
	private String alias = "";

	public ListCertificateData(ListCertsResponse certificates) {
		this.certificates = certificates;
	}

	public void init() {
		Main.hideLoadingScreen();
		DefaultListModel<String> model = new DefaultListModel<>();
		for (Certificate certificate : certificates.getCertificates()) {
			model.addElement(certificate.getAlias());
		}
		JList<String> list = new JList<>(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With the first entry preselected, Enter or Selecionar picks it at once. With an empty
		// list nothing gets selected, and select stores "".
		list.setSelectedIndex(0);

		// The dialog is modal and has no owner frame, so the setVisible(true) call at the end
		// blocks until a button disposes it.
		JDialog dialog = new JDialog((java.awt.Frame) null, "Escolha o certificado", true);
		dialog.setAlwaysOnTop(true);
		IconUtil.setIcon(dialog);
		JButton select = new JButton("Selecionar");
		JButton cancel = new JButton("Cancelar");
		select.addActionListener(e -> {
			alias = list.getSelectedValue() == null ? "" : list.getSelectedValue();
			dialog.dispose();
		});
		cancel.addActionListener(e -> dialog.dispose());
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// A double click goes through the select button, so the alias is recorded
					// exactly as on Selecionar.
					select.doClick();
				}
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(select);
		buttons.add(cancel);
		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel("Foram encontrados " + model.size() + " certificados. Escolha um:"), BorderLayout.NORTH);
		content.add(new JScrollPane(list), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		// Enter triggers Selecionar.
		dialog.getRootPane().setDefaultButton(select);
		dialog.setSize(480, 280);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	public String getAlias() {
		return alias;
	}
}
