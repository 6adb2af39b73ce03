/*
 * Shows a dialog for choosing a long-term signature profile and then starting one of four signing
 * flows: single file, PDF, batch, or attached content. A single static instance is shared.
 * `getInstance` updates the static `oldInterface` flag on every call. That flag decides whether
 * closing the dialog reopens `NewToolsInterface`, and it is also passed to `NewPDFReader`. Each
 * signing button first calls `typeChecked`, which copies the selected profile into `request`,
 * `typeSignature` and `typeSignatureDescription`. The button then hides the dialog, hands those
 * values to the signing code, and usually disposes the dialog, which fires the close listener.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.pdf.NewPDFReader;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OldValidationTypeOptions extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Lazily created shared dialog. It is not cleared on dispose, so later `getInstance` calls
	 * return the same disposed window, which Swing can show again.
	 */
	private static OldValidationTypeOptions instanceValidationTypeOptions = null;
	/**
	 * Static rather than per instance, so the value set by the latest `getInstance` call is the
	 * one the close listener and the PDF flow read.
	 */
	private static boolean oldInterface = false;
	/**
	 * Filled with the signature policy by `typeChecked`. The single-file handler replaces it with
	 * a fresh request each time, while the attached handler keeps adding to whatever request is
	 * already held here.
	 */
	private SignRequest request = new SignRequest();
	/**
	 * Policy code from the last `typeChecked` call ("RV", "RC" or "RA"). It stays empty until a
	 * signing button is pressed.
	 */
	private String typeSignature = "";
	private String typeSignatureDescription = "";
	private final JRadioButton rdbtnRefVal = new JRadioButton("Referência para Validação");
	private final JRadioButton rdbtnRefComp = new JRadioButton("Referências Completas");
	private final JRadioButton rdbtnRefArq = new JRadioButton("Referências de Arquivamento");
	private static final Logger logger = LoggerFactory.getLogger(ValidationTypeOptions.class);

	/**
	 * Sets the flag even when the instance already exists, so each caller decides the close
	 * behaviour for the next close.
	 */
	public static OldValidationTypeOptions getInstance(boolean parmOldInteface) {
		if (instanceValidationTypeOptions == null) {

			instanceValidationTypeOptions = new OldValidationTypeOptions();
		}
		setOldInterface(parmOldInteface);
		return instanceValidationTypeOptions;
	}

	public OldValidationTypeOptions() {

		setBackground(UIManager.getColor("Menu.acceleratorForeground"));
		setTitle("Assinaturas para Validação de Longa Duração");

		// Keeps the dialog above the main window. The handlers hide it before opening file
		// choosers or signing windows so it does not cover them.
		setAlwaysOnTop(true);
		setIconImage(Toolkit.getDefaultToolkit().getImage(OldValidationTypeOptions.class.getClassLoader().getResource("images/icon-signer-blue-16x16.png")));
		final OldValidationTypeOptions me = this;

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		setBounds(15, 115, 900, 100);
		// These `UIManager` entries are global defaults, so every option pane and panel created
		// afterwards anywhere in the application also gets a white background.
		UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);

		final SignerJButton ordinaryFile = new SignerJButton("Assinar Arquivo");

		ordinaryFile.setIcon(new ImageIcon(ValidationTypeOptions.class.getClassLoader().getResource("images/tools/btnSign.png")));

		ordinaryFile.setOpaque(true);
		ordinaryFile.setFocusPainted(false);

		final SignerJButton pdfFile = new SignerJButton("Assinar PDF");
		pdfFile.setIcon(new ImageIcon(ValidationTypeOptions.class.getClassLoader().getResource("images/tools/btnSignPDF.png")));

		pdfFile.setOpaque(true);
		pdfFile.setFocusPainted(false);
		// Starts disabled because the preselected validation-reference profile does not allow PDF;
		// only the complete or archiving profile listeners enable it.
		pdfFile.setEnabled(false);

		final SignerJButton fileBatch = new SignerJButton("Assinar Arquivos em lote");
		fileBatch.setIcon(new ImageIcon(ValidationTypeOptions.class.getClassLoader().getResource("images/tools/btnBatchSign.png")));

		fileBatch.setOpaque(true);
		fileBatch.setFocusPainted(false);
		
		final SignerJButton btnConteudoAnexado = new SignerJButton("Assinatura Atachada");
		btnConteudoAnexado.setIcon(new ImageIcon(ValidationTypeOptions.class.getClassLoader().getResource("images/tools/btnAtachedSign.png")));

		btnConteudoAnexado.setOpaque(true);
		btnConteudoAnexado.setFocusPainted(false);

		final SignerJButton cancel = new SignerJButton("Cancelar");
		// Loads the close icon from the Metal look-and-feel resources on the classpath, using an
		// absolute path.
		cancel.setIcon(new ImageIcon(ValidationTypeOptions.class.getResource("/javax/swing/plaf/metal/icons/ocean/close.gif")));

		cancel.setOpaque(true);
		cancel.setFocusPainted(false);

		// As constructed, only this profile is selectable: the other two start disabled, so
		// `typeChecked` always yields "RV" unless they are enabled.
		rdbtnRefVal.setSelected(true);
		rdbtnRefVal.setToolTipText("Não permitida para PDF");
		rdbtnRefComp.setEnabled(false);
		rdbtnRefArq.setEnabled(false);
		
		// `windowClosed` fires only after `dispose`, not after `setVisible(false)`. The handlers
		// that dispose the dialog therefore bring the new tools window back unless the old
		// interface was requested.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				if (!isOldInterface()) {
					NewToolsInterface.getInstance().setVisible(true);
				}
			}

		});
		// LISTENERS
		ordinaryFile.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// Starts from an empty request so type, output type and policy from an earlier use
				// of the shared dialog do not carry over.
				request = new SignRequest();
				if (typeChecked()) {
					request.setType("file");
					request.setOutputDataType("file");
					setVisible(false);
					// Signing runs with the request just filled; the dialog is disposed only after
					// this call returns.
					org.galdanor.signer.serpro.desktop.ui.commons.Commons.SignOrdinaryFiles(request);
					dispose();
				}
			}
		});

		pdfFile.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// In this flow the dialog is disposed only when `NewPDFReader` throws. After
				// success, or when the chooser is cancelled, it stays hidden and the close
				// listener does not run.
				if (typeChecked()) {
					setVisible(false);
					JFileChooser fileChooser = new JFileChooser();

					// Filtro para exibir somente arquivos .pdf
					fileChooser.setAcceptAllFileFilterUsed(false);
					FileNameExtensionFilter filter = new FileNameExtensionFilter("Pdf", "pdf");
					fileChooser.addChoosableFileFilter(filter);
					// Mostra a janela e espera que o usuário faça algo
					int returnValue = fileChooser.showOpenDialog(null);
					if (returnValue == JFileChooser.APPROVE_OPTION) {
						File selectedFile = fileChooser.getSelectedFile();
						String fileName = selectedFile.getAbsolutePath();
						try {
							// Takes the policy code and the interface flag, both set before this
							// point by `typeChecked` and `getInstance`.
							new NewPDFReader(fileName, typeSignature, oldInterface);
						} catch (IOException | NumberFormatException | InterruptedException e1) {
							logger.error("Geração de PDF Assinado com :" + e1.getMessage());
							SignerDialog.showMessageDialog(me, "Geração de PDF Assinado com :" + typeSignatureDescription + e1.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
							dispose();
						}
					}
				}
			}
		});

		fileBatch.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (typeChecked()) {
					try {
						OldValidationTypeOptions.this.setVisible(false);
						// Any exception thrown while constructing the batch window is caught below
						// and reported with the profile description. The dialog is disposed in
						// both cases.
						new BatchSignature(typeSignature);
						me.dispose();
					} catch (Exception ex) {
						SignerDialog.showMessageDialog(me, "Geração das Assinaturas com " + typeSignatureDescription + " em lote:" + ex.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
						me.dispose();
					}
				}
			}
		});
		btnConteudoAnexado.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				if (typeChecked()) {
					request.setType("file");
					request.setOutputDataType("file");
					// Same as the single-file flow plus the attached flag, so the signed output
					// carries the content.
					request.setAttached("true");
					setVisible(false);
					org.galdanor.signer.serpro.desktop.ui.commons.Commons.SignOrdinaryFiles(request);
					dispose();
				}
			}
		});
		
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				me.dispose();
			}
		});

		// The three listeners only toggle the PDF button. The profiles also stay apart only
		// through these checks in `typeChecked`, since the buttons are not put in a group here.
		rdbtnRefVal.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (rdbtnRefVal.isSelected()) {
					pdfFile.setEnabled(false);
				}
			}
		});

		rdbtnRefComp.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (rdbtnRefComp.isSelected()) {
					pdfFile.setEnabled(true);
				}
			}
		});

		rdbtnRefArq.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (rdbtnRefArq.isSelected()) {
					pdfFile.setEnabled(true);
				}
			}
		});

		// Read-only HTML pane used as a heading with clickable links; the listener below makes
		// those links open.
		JEditorPane infoLabel = new JEditorPane();
		infoLabel.setContentType("text/html");
		infoLabel.setText("<html><p style='margin:0 5px 0 5px'>Assinaturas de longa duração dependem do uso de Carimbo do Tempo .</p><p style='margin:5px'>Para utilizar o carimbo do tempo é necessário o cadastramento do certificado na Autoridade Certificadora de Tempo do SERPRO (<a href='https://act.serpro.gov.br'>https://act.serpro.gov.br</a>)</p>" + "<p style='margin:5px'>  Maiores informações acesse: <a href='http://carimbodotempo.serpro.gov.br/act/'>http://carimbodotempo.serpro.gov.br/act/</a><br> " + "<p style='font-size:100%' 'font-weight: bold'> Escolha o perfil abaixo:</p>");

		infoLabel.setEditable(false);

		// Every activated link in the text opens the address of the link that was clicked.
		infoLabel.addHyperlinkListener(new HyperlinkListener() {

			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					NetUtil.openLink(e.getDescription());
				}
			}
		});
		infoLabel.setBorder(new EmptyBorder(10, 10, 10, 10));

		getContentPane().setBackground(Color.WHITE);

		// LAYOUT
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		// Horizontal layout: a 43-pixel indent, then the radio row, then two button columns of
		// equal width per column (`resizable` false), plus cancel pushed right by a stretchable
		// gap. The info pane sits on its own 692-pixel row.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(43)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(rdbtnRefVal)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(rdbtnRefComp)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(rdbtnRefArq))
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
								.addComponent(btnConteudoAnexado,GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(ordinaryFile,GroupLayout.PREFERRED_SIZE, 249, GroupLayout.PREFERRED_SIZE))
							.addGap(18)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
								.addComponent(pdfFile, GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(fileBatch,GroupLayout.PREFERRED_SIZE,GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(ComponentPlacement.RELATED,32, Short.MAX_VALUE)
							.addComponent(cancel,GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)))).addGroup(groupLayout.createSequentialGroup() .addContainerGap().addComponent(infoLabel, GroupLayout.PREFERRED_SIZE, 692, GroupLayout.PREFERRED_SIZE).addContainerGap(31, Short.MAX_VALUE))
		);
		// Vertical order: the 160-pixel info pane, the profile row, a 29-pixel gap, the file/PDF
		// row, then the batch/attached/cancel row.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(3)
					.addComponent(infoLabel, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(rdbtnRefVal)
						.addComponent(rdbtnRefComp)
						.addComponent(rdbtnRefArq))
					.addGap(29)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(pdfFile, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
						.addComponent(ordinaryFile,GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(fileBatch,GroupLayout.DEFAULT_SIZE,GroupLayout.DEFAULT_SIZE,Short.MAX_VALUE)
						.addComponent(btnConteudoAnexado,GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(cancel,GroupLayout.DEFAULT_SIZE,46,Short.MAX_VALUE))
					.addGap(40))
		);
		groupLayout.setAutoCreateContainerGaps(true);

		getContentPane().setLayout(groupLayout);
		// Overrides the size from the earlier `setBounds`, and the next line centres the dialog on
		// screen, replacing the position set there.
		setSize(735, 391);
		setLocationRelativeTo(null);
	}

	/**
	 * Returns false and shows an error only when no profile is selected. The three checks run in
	 * order, so if several were selected the last match wins: "RA" over "RC" over "RV". If none is
	 * selected, the policy fields keep their previous values.
	 */
	private boolean typeChecked() {
		boolean isChecked = true;

		if (!rdbtnRefVal.isSelected() && !rdbtnRefComp.isSelected() && !rdbtnRefArq.isSelected()) { 
			SignerDialog.showMessageDialog(null, "Nenhum perfil escolhido!", "Erro", JOptionPane.ERROR_MESSAGE);
			isChecked =false;
		}

		if (rdbtnRefVal.isSelected()) {
			request.setSignaturePolicy("RV");
			typeSignature = "RV";
			typeSignatureDescription = "Referência de Validação";
		}
		if (rdbtnRefComp.isSelected()) {
			request.setSignaturePolicy("RC");
			typeSignature = "RC";
			typeSignatureDescription = "Referência Completa";
		}
		if (rdbtnRefArq.isSelected()) {
			request.setSignaturePolicy("RA");
			typeSignature = "RA";
			typeSignatureDescription = "Referência de Arquivamento";
		}

		return isChecked;
	}

	private static boolean isOldInterface() {
		return oldInterface;
	}

	private static void setOldInterface(boolean oldInterface) {
		OldValidationTypeOptions.oldInterface = oldInterface;
	}

	public static void main(String[] args) {
		// Passing true means closing this stand-alone dialog does not open the new tools window.
		OldValidationTypeOptions.getInstance(true).setVisible(true);
	}

}
