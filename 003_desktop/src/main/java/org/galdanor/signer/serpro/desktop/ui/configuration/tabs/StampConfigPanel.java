/*
 * A Swing panel for editing how the PDF signature stamp is shown, backed by the application
 * Properties object passed to the constructor. The constructor reads the stamp code, the
 * fixed-position flag and the X/Y coordinates from those properties to set the initial checkbox
 * and field states. Listeners then keep dependent controls enabled or disabled and edit some keys
 * in the shared Properties directly. The Save button encodes the CPF/date choices as a short,
 * validates the coordinates, writes the properties through ConfigProperties.saveProps and copies
 * the same values into the SerproSignerConfigurations singleton.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration.tabs;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.ui.commons.BatchConfig;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.ConfigProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Class defining the panel functionality for Stamp.
 * 
 *
 */
public class StampConfigPanel extends JPanel {
	/**
	 * constant that informs that nothing configuration stamp
	 */
	public static final short SHOWSTAMPNONE = 0;

	/**
	 * constant that informs that the configuration stamp must include
	 * certificate CPF
	 */
	public static final short SHOWSTAMPCPF = 1;

	/**
	 * constant that informs that the configuration stamp must include the date
	 * of signature
	 */
	public static final short SHOWSTAMPDATE = 2;

	/**
	 * constant that informs that the configuration stamp must include the data
	 * from CPF certificate and date of signature
	 */
	public static final short SHOWSTAMPALL = 3;

	/**
	 * Holds the stamp code as a decimal string; the code is the sum of the selected flags, so CPF
	 * (1) plus date (2) gives 3, which equals SHOWSTAMPALL.
	 */
	public static final String STAMPPROPERTY = "user.pdf.stamp.config";
	private static final Logger logger = LoggerFactory.getLogger(StampConfigPanel.class);
	private static final long serialVersionUID = 1L;

	private static final Color BACKGROUND_COLOR = new Color(173, 216, 230);
	private static final Color LABEL_COLOR = new Color(0, 0, 51);

	// Mascarar cpf
	private final JCheckBox maskCPFCheckbox = new JCheckBox("Mascarar CPF");
	/**
	 * Shared singleton: the initial mask-CPF state is read from it, and the save handler writes
	 * the mask flag, fixed-stamp flag, position and stamp code back into it.
	 */
	private final SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

	/**
	 * Default constructor.
	 * 
	 * @param properties
	 *            Properties of the application.
	 */
	public StampConfigPanel(Properties properties) {
		JCheckBox showCPF = new JCheckBox("Mostrar CPF");
		JCheckBox showSignatureDate = new JCheckBox("Mostrar a data do computador");
		// Every listener below holds this same Properties instance and edits it in place, so key
		// changes made by a listener reach the file at the next saveProps call.
		final Properties props = properties;

		JPanel pane = new JPanel();
		pane.setBackground(BACKGROUND_COLOR);

		// common properties
		this.setBackground(BACKGROUND_COLOR);
		showCPF.setForeground(LABEL_COLOR);
		this.maskCPFCheckbox.setForeground(LABEL_COLOR);
		this.maskCPFCheckbox.setBackground(BACKGROUND_COLOR);

		this.maskCPFCheckbox.setEnabled(false);
		this.maskCPFCheckbox.setToolTipText(
				"CPF será exibido com os 5 dígitos dos extremos substituídos por asteriscos. Exemplo: ***.456.789-**");

		maskCPFCheckbox.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent arg0) {
				StampConfigPanel.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent arg0) {
				StampConfigPanel.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

		});

		showSignatureDate.setForeground(LABEL_COLOR);
		// These three values are read once here; later changes come only from the listeners and
		// the save handler.
		final String fixStamp = props.getProperty("user.pdf.fixstamp");
		final String stampX = props.getProperty("user.pdf.x");
		final String stampY = props.getProperty("user.pdf.y");
		// The integer format may display grouping separators, so the save handler strips "." from
		// the field text before checking it; for example, "1.234" becomes "1234".
		final NumberFormat longFormat = NumberFormat.getIntegerInstance();

		final JCheckBox fixBathStamp = new JCheckBox("Fixar posição do selo");
		fixBathStamp.setBackground(Color.WHITE);
		fixBathStamp.setForeground(LABEL_COLOR);
		final JButton btnSeledtStampPosition = new JButton("Selecionar ...");
		btnSeledtStampPosition.setForeground(LABEL_COLOR);
		btnSeledtStampPosition.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent arg0) {
				StampConfigPanel.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent arg0) {
				StampConfigPanel.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

		});
		final JFormattedTextField txtStampX = new JFormattedTextField(longFormat);
		final JFormattedTextField txtStampY = new JFormattedTextField(longFormat);
		final JLabel fixBathStampX = new JLabel("X");
		final JLabel fixBathStampY = new JLabel("Y");
		fixBathStampX.setForeground(LABEL_COLOR);
		fixBathStampY.setForeground(LABEL_COLOR);
		final JPanel panelPos = new JPanel();
		// fin common properties

		showSignatureDate.setBackground(BACKGROUND_COLOR);
		showCPF.setBackground(BACKGROUND_COLOR);

		pane.add(showCPF);
		pane.add(maskCPFCheckbox);
		pane.add(showSignatureDate);

		// A missing or empty value leaves both checkboxes unchecked, which is the same as
		// SHOWSTAMPNONE.
		String result = props.getProperty(STAMPPROPERTY);

		if ((result != null) && (!result.isEmpty())) {
			// A non-numeric value makes the Short constructor throw NumberFormatException, which
			// is not caught here, so construction of the panel fails.
			Short configVal = new Short(result);

			// Codes 0 and any value outside 1–3 take the default branch and leave both boxes
			// unchecked.
			switch (configVal) {
			case SHOWSTAMPCPF:
				showCPF.setSelected(true);
				break;
			case SHOWSTAMPDATE:
				showSignatureDate.setSelected(true);
				break;
			case SHOWSTAMPALL:
				showCPF.setSelected(true);
				showSignatureDate.setSelected(true);
				break;
			default:
				break;
			}
		}

		// The mask checkbox starts disabled and unchecked; it is enabled and loaded from the
		// singleton only when the CPF is already shown.
		if (showCPF.isSelected()) {
			this.maskCPFCheckbox.setEnabled(true);
			this.maskCPFCheckbox.setSelected(this.configSigner.isMaskCPF());
		}

		// The position controls start disabled and are enabled below only when the stored fixstamp
		// value is exactly "true".
		fixBathStampX.setEnabled(false);
		fixBathStampY.setEnabled(false);
		txtStampX.setEnabled(false);
		txtStampY.setEnabled(false);

		// Button to save
		JButton btnSave = new JButton(" Salvar ");
		btnSave.setFont(new Font("Ubuntu", Font.BOLD, 15));
		btnSave.setToolTipText("Salvar as configurações do Selo");
		btnSave.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent arg0) {
				StampConfigPanel.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent arg0) {
				StampConfigPanel.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

		});

		// End Button to save

		final JLabel mm = new JLabel("mm");
		mm.setBorder(new EmptyBorder(0, 0, 0, 40));
		mm.setForeground(LABEL_COLOR);
		final JLabel mmY = new JLabel("mm");
		mmY.setForeground(LABEL_COLOR);
		panelPos.add(fixBathStamp);
		panelPos.add(fixBathStampX);
		panelPos.add(txtStampX);
		panelPos.add(mm);
		panelPos.add(fixBathStampY);
		panelPos.add(txtStampY);
		panelPos.add(mmY);
		panelPos.add(btnSeledtStampPosition);
		panelPos.setBackground(BACKGROUND_COLOR);
		Border border = BorderFactory.createTitledBorder("Arquivos em lote e integrações websocket");
		panelPos.setBorder(border);

		txtStampX.setColumns(3);
		txtStampY.setColumns(3);
		// The comparison is case-sensitive, so a stored "TRUE" leaves the position fields disabled
		// and empty.
		if ((fixStamp != null) && (fixStamp.equals("true"))) {
			fixBathStamp.setSelected(true);
			fixBathStamp.setSelected(true);
			fixBathStampX.setEnabled(true);
			fixBathStampY.setEnabled(true);
			txtStampX.setEnabled(true);
			txtStampY.setEnabled(true);
			txtStampX.setText(stampX);
			txtStampY.setText(stampY);
		}

		// This listener is registered after the initial setSelected call, so loading a saved
		// "true" does not fire it or rewrite the properties.
		fixBathStamp.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					fixBathStampX.setEnabled(true);
					fixBathStampY.setEnabled(true);
					txtStampX.setEnabled(true);
					txtStampY.setEnabled(true);
					txtStampX.requestFocus();
					// Only the flag is set here; the coordinates are written by the save handler
					// once they pass validation.
					props.setProperty("user.pdf.fixstamp", "true");
				} else {
					fixBathStampX.setEnabled(false);
					fixBathStampY.setEnabled(false);
					txtStampX.setEnabled(false);
					txtStampY.setEnabled(false);
					// Unchecking removes the flag and both coordinates from the in-memory
					// properties at once; they leave the file at the next save or position
					// selection.
					props.remove("user.pdf.fixstamp");
					props.remove("user.pdf.x");
					props.remove("user.pdf.y");
				}
			}
		});

		showSignatureDate.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent arg0) {
				StampConfigPanel.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent arg0) {
				StampConfigPanel.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		showSignatureDate.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {
				try {

					if (showSignatureDate.isSelected()) {

						// The confirmation is queued on the event thread so this listener can return
						// first. Cancelling unchecks the box, which fires this listener again with
						// the box cleared, so no second dialog opens.
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {

								int op = JOptionPane.showConfirmDialog(null, 
										"Saiba que ao marcar essa opção apenas, a data apresentada no selo não possuí validade júridica! \n "
										+ "Para os casos de exigência de validade júridica, deve utilizar as funções com Carimbo do Tempo ao Assinar!", "AVISO",
										JOptionPane.OK_CANCEL_OPTION);

								// Any result other than OK, including closing the dialog, unchecks
								// the box.
								if (op != JOptionPane.OK_OPTION) {
									showSignatureDate.setSelected(false);
								}

							}
						});
					}

				} catch (Throwable ex) {
					// Errors are logged and reported to the user, and the checkbox keeps whatever
					// state it had.
					logger.error("Erro ao definir mostrar data no Selo: " + ex.getMessage());
					SignerDialog.showMessageDialog(null, "Erro", "Erro ao definir mostrar data no Selo:" + ex.getMessage(),
							JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		showCPF.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent arg0) {
				StampConfigPanel.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent arg0) {
				StampConfigPanel.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		});

		showCPF.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					StampConfigPanel.this.maskCPFCheckbox.setEnabled(true);
				} else {
					// Clearing the mask when CPF is hidden means saveMaskCPF then stores "false".
					StampConfigPanel.this.maskCPFCheckbox.setEnabled(false);
					StampConfigPanel.this.maskCPFCheckbox.setSelected(false);
				}
			}
		});

		fixBathStamp.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent arg0) {
				StampConfigPanel.this.setCursor(new Cursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(MouseEvent arg0) {
				StampConfigPanel.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}

		});

		/* Action called when btnSave is clicked */
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The code starts at SHOWSTAMPNONE and adds each selected flag; for example, CPF
				// and date both selected give 0 → 1 → 1 + 2 = 3.
				Short value = SHOWSTAMPNONE;

				String posX = txtStampX.getText().replace(".", "");
				String posY = txtStampY.getText().replace(".", "");
				// matches() requires the whole string to be digits, so empty text or a minus sign
				// is rejected.
				Pattern pattern = Pattern.compile("\\d+");

				if (showCPF.isSelected()) {
					value = SHOWSTAMPCPF;
				}
				if (showSignatureDate.isSelected()) {
					value = new Short((short) (value.shortValue() + SHOWSTAMPDATE));
				}

				// Code 0 removes the key rather than storing "0"; loading treats a missing key the
				// same as 0.
				if (value == SHOWSTAMPNONE) {
					props.remove(STAMPPROPERTY);
				} else {
					props.setProperty(STAMPPROPERTY, value.toString());
				}

				// The stamp code has already been placed in the properties at this point; an
				// invalid coordinate returns before saveProps, so nothing is written to the file.
				if (fixBathStamp.isSelected()) {
					if (pattern.matcher(posX).matches()) {
						if (pattern.matcher(posY).matches()) {
							props.setProperty("user.pdf.x", posX);
							props.setProperty("user.pdf.y", posY);

							// The singleton's fixed flag follows the fixstamp key, which is
							// present either because it was loaded from the file or because the
							// item listener set it when the box was checked.
							if (props.getProperty("user.pdf.fixstamp") == null)
								SerproSignerConfigurations.getInstance().setFixedStamp(false);
							else
								SerproSignerConfigurations.getInstance().setFixedStamp(true);

							// A digit string beyond the int range passes the pattern check but
							// makes parseInt throw NumberFormatException.
							SerproSignerConfigurations.getInstance()
									.setStampPosition(new int[] { Integer.parseInt(posX), Integer.parseInt(posY) });

						} else {
							SignerDialog.showMessageDialog(null, "Informe um valor inteiro para Y", "Erro",
									JOptionPane.ERROR_MESSAGE);
							return;
						}
					} else {
						SignerDialog.showMessageDialog(null, "Informe um valor inteiro para X", "Erro",
								JOptionPane.ERROR_MESSAGE);
						return;
					}
				} else {
					SerproSignerConfigurations.getInstance().setFixedStamp(false);
				}

				// Salvar a propriedade do mascaramento cpf
				saveMaskCPF(props);

				// The file is written first, so the singleton's stamp code is updated only when
				// the write succeeds; the mask flag and position were already copied to the
				// singleton before this point.
				try {
					ConfigProperties.saveProps(props);
					SerproSignerConfigurations.getInstance().setStampInfo(value);
					SignerDialog.showMessageDialog(null, "Dados cadastrados corretamente", "Sucesso",
							JOptionPane.PLAIN_MESSAGE);
				} catch (IOException ex) {
					logger.error(ex.getMessage());
					SignerDialog.showMessageDialog(null, "Erro ao cadastrar as configurações", "Erro",
							JOptionPane.ERROR_MESSAGE);
				}
			}

		});

		// show the select position dialog
		btnSeledtStampPosition.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog receives the same properties; the fields are filled only when both
				// returned values are zero or greater.
				int[] result = BatchConfig.showSelectDialog(props);
				if ((result[0] > -1) && (result[1] > -1)) {
					txtStampX.setText(Integer.toString(result[0]));
					txtStampY.setText(Integer.toString(result[1]));
				}
				// The properties are written even when the dialog returned negative values, which
				// also persists any key changes the listeners have made so far.
				try {
					ConfigProperties.saveProps(props);
				} catch (IOException ex) {
					logger.error(ex.getMessage());
				}
			}
		});

		// The panels are stacked vertically: the display checkboxes, then the position panel, then
		// the right-aligned Save button.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setBorder(new EmptyBorder(20, 10, 10, 10));
		this.add(pane);
		this.add(panelPos);

		// This is a panel that has a FlowLayout,
		// the most important thing here is the alignment property
		// the results will be that our button will be placed on the
		// right side
		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 4));
		btnPanel.setBackground(BACKGROUND_COLOR);
		btnPanel.add(btnSave);
		this.add(btnPanel);
	}

	/**
	 * Writes an explicit "true" or "false" instead of removing the key, and mirrors the value into
	 * the singleton; the save handler calls it before saveProps so the flag is included in the
	 * written file.
	 */
	private void saveMaskCPF(Properties properties) {
		final Properties props = properties;
		if (this.maskCPFCheckbox.isSelected()) {
			props.setProperty("user.mask.cpf.key", "true");
		} else {
			props.setProperty("user.mask.cpf.key", "false");
		}
		this.configSigner.setMaskCPF(this.maskCPFCheckbox.isSelected());
	}

}
