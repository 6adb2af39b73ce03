/*
 * Builds an always-on-top Swing dialog that explains the timestamp feature in an HTML pane and
 * offers eight clickable labels that act as buttons, plus a close label. Most action handlers hide
 * and dispose the dialog, bracket the work with Main's loading screen, and hand off to a signing
 * or timestamp routine (Commons, UiFunctions, NewPDFReader, BatchSignature), usually tagging the
 * request with the "RT" policy. getInstance keeps one shared dialog and records in a static flag
 * whether the old interface is active. That flag decides where closing returns to and is passed to
 * the PDF reader. On failure, several handlers log the error, show a message and make the dialog
 * visible again so the user can retry.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkEvent.EventType;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.UiFunctions;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.command.xml.sign.RequestSignXML;
import org.galdanor.signer.serpro.desktop.ui.commons.Commons;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.pdf.NewPDFReader;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Funções do Carimbo do Tempo
 * 
 *
 */
public class TimestampOptions extends JDialog implements Runnable {
	
	private static final long serialVersionUID = -2141630684420791536L;
	/**
	 * Created on the first getInstance call and reused after that; the public constructor can
	 * still build other dialogs, which are not stored here.
	 */
	private static TimestampOptions instanceTimestampOptions = null;
	/**
	 * Static, so every dialog shares it. The close and PDF handlers read it when clicked, not when
	 * built, so the value from the most recent getInstance call applies even to listeners created
	 * earlier.
	 */
	private static boolean oldInterface = false;
	private static final Logger logger = LoggerFactory.getLogger(TimestampOptions.class);

	/**
	 * Obtém uma instasse de TimestampOptions
	 * 
	 * @param parmOldInteface Parâmetro que deve ser preenchido com true para indicar que se
	 *                        deve utilizar uma interface antiga e false para usar a nova
	 * @return Instância de TimestampOptions
	 */
	public static TimestampOptions getInstance(boolean parmOldInteface) {
		// Only the first call builds the dialog, so the component tree and listeners below are
		// created once and reused.
		if (instanceTimestampOptions == null) {
			instanceTimestampOptions = new TimestampOptions();
		}
		// Set on every call, including when the instance is reused, so the last caller's choice
		// wins.
		setOldInterface(parmOldInteface);
    	return instanceTimestampOptions;
	}
	
	/**
	 * Construtor
	 */
	public TimestampOptions(){

		// The content pane is set to white further down, so this colour only shows outside the
		// content pane.
		this.setBackground(UIManager.getColor("Menu.acceleratorForeground"));
		this.setTitle("Funções com Carimbo do Tempo");
		this.setAlwaysOnTop(true);
	    this.setIconImage(Toolkit.getDefaultToolkit().getImage(TimestampOptions.class.getClassLoader().getResource("images/icon-signer-blue-16x16.png")));
		// The window's own close button does nothing; only the Fechar label closes the dialog.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.setResizable(false);
		// Temporary bounds: setSize and setLocationRelativeTo at the end of the constructor
		// replace them.
		this.setBounds(15, 115, 900, 100);
		// These UIManager keys are global defaults, so option panes and panels created later
		// anywhere in the application also get a white background.
		UIManager.put("OptionPane.background", Color.white);
		UIManager.put("Panel.background", Color.white);
		
		// Static informational HTML; its anchors become clickable through the hyperlink listener
		// added to the editor pane.
		String html = "<html><head>"
				
				+ "<style>"
				+ "h1"
				+ "{text-align: left; color:#0075dd}"
				+ "p {text-align: left;}"
				+ "div {text-align: left;}"
				+ "</style>"
				+ "</head>"
				+ "<body>"
				+ "<h1>INFO</h1>"
				+ "<p style='margin:5px'>O carimbo do tempo aplicado a uma assinatura digital prova que ela existia a partir da data de sua emissão.</p>"
				+ "<p style='margin:5px; color:#0075dd'>Para utilizar o carimbo do tempo é necessário: </p>"
				+ "<p style='margin:5px'>Cadastramento do usuário junto à Autoridade Certificadora de Tempo do SERPRO (<a href='https://act.serpro.gov.br'>https://act.serpro.gov.br</a>)</p>"
				+ "<p style='margin:5px'>Maiores informações acesse: <a href='http://carimbodotempo.serpro.gov.br/act/'>http://carimbodotempo.serpro.gov.br/act/</a></p>"
				
				+ "<p style='margin:5px; color:#0075dd; font-size:15px;font-weight: bold;'>O que deseja fazer?: </p>"
				+ "</body>"
				+ "</html>";

		getContentPane().setBackground(Color.WHITE);

		JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);

		JEditorPane editorPane = new JEditorPane();
		editorPane.setContentType("text/html");
		editorPane.setText(html);
		// A JEditorPane fires hyperlink events only when it is not editable, so the links depend
		// on this call.
		editorPane.setEditable(false);
		editorPane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Only a click (ACTIVATED) opens the link; ENTERED and EXITED hover events are
				// ignored.
				if (e.getEventType() == EventType.ACTIVATED) {
					// The address of the link that was clicked is opened.
					NetUtil.openLink(e.getDescription());
				}
			}
		});
		editorPane.setBorder(new EmptyBorder(10, 10, 10, 10));

		JLabel lblInfo = new JLabel();
		lblInfo.setIcon(new ImageIcon(getClass().getResource("/images/imageInfo.png")));
		panel.add(lblInfo);

		// Lower button row, filled with the PDF, XML, file and batch signing labels.
		JPanel panel_1 = new JPanel();
		panel_1.setBackground(new Color(221, 239, 255));

		// Upper button row, filled with the attached signature, co-sign, file timestamp and PDF
		// timestamp labels.
		JPanel panel_2 = new JPanel();
		panel_2.setBackground(new Color(221, 239, 255));

		
		/*///////////////////  BOTÃO DE FECHAR \\\\\\\\\\\\\\\\\\\\*/
		
		JLabel lblFechar = new JLabel();
		
		lblFechar.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblFechar.setHorizontalAlignment(SwingConstants.CENTER);
		lblFechar.setToolTipText("Fechar essa Tela");
		lblFechar.setBackground(new Color(255, 255, 255));
		lblFechar.setOpaque(true);
		lblFechar.setText("<html>Fechar</html>");
		lblFechar.setForeground(new Color(0, 90, 170));
		lblFechar.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		// Minimum, preferred and maximum are all 80x40, so the layout cannot stretch or shrink the
		// close label.
		lblFechar.setMinimumSize(new Dimension(80, 40));
		lblFechar.setPreferredSize(new Dimension(80, 40));
		lblFechar.setMaximumSize(new Dimension(80, 40));
		lblFechar.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnExit.png")));
		lblFechar.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				// setCursor resolves to the enclosing dialog, since MouseAdapter has no such
				// method, so the whole dialog shows the hand cursor while the label is hovered.
				setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
			}
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
			}
			public void mouseClicked(MouseEvent e) {
				// dispose frees native resources, but the shared instance stays stored and can be
				// shown again through setVisible.
				dispose();
				// With the new interface, closing returns the user to the tools window; with the
				// old one, nothing else opens.
				if(!oldInterface) {
					NewToolsInterface.getInstance().setVisible(true);
				}
			}
		});

		// Layout Manager
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		// Horizontally: a 10 px gap, the 136 px icon panel, then a column with the 524 px editor
		// pane, the two button rows (preferred 528, may grow), and the close label pushed to the
		// trailing edge with 19 px after it.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(10)
					.addComponent(panel, GroupLayout.PREFERRED_SIZE, 136, GroupLayout.PREFERRED_SIZE)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(groupLayout.createSequentialGroup()
									.addGap(10)
									.addComponent(editorPane, GroupLayout.PREFERRED_SIZE, 524, GroupLayout.PREFERRED_SIZE))
								.addGroup(groupLayout.createSequentialGroup()
									.addPreferredGap(ComponentPlacement.RELATED)							
									.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(panel_2, GroupLayout.DEFAULT_SIZE, 528, Short.MAX_VALUE)
										.addComponent(panel_1, GroupLayout.DEFAULT_SIZE, 528, Short.MAX_VALUE))))
							.addContainerGap())
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup() .addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lblFechar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE) 
							.addGap(19))))
		);
		// Vertically: the 518 px icon panel sits beside a stack of the editor pane (268 px
		// preferred, may grow), the two button rows, an 18 px gap, the close label and a 28 px
		// gap, aligned at their bottoms.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGap(11)
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(panel, GroupLayout.PREFERRED_SIZE, 518, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createSequentialGroup() 
							.addComponent(editorPane, GroupLayout.PREFERRED_SIZE, 268, Short.MAX_VALUE)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(panel_1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)						
							.addPreferredGap(ComponentPlacement.RELATED)							
							.addComponent(panel_2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)							
							.addGap(18)
							.addComponent(lblFechar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE) 
							.addGap(28)))
					.addContainerGap())
		);
		
		/*///////////////////  BOTÃO DE ASSINAR O CONTEÚDO \\\\\\\\\\\\\\\\\\\\*/
		
		JLabel lblAssinarAtachada = new JLabel();
		// Same styling as the other action labels: bold 12 pt text, white opaque background, cyan
		// 1 px border and a fixed 100x80 size.
		lblAssinarAtachada.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarAtachada.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarAtachada.setToolTipText("Gerar uma assinatura com conteúdo anexado");
		lblAssinarAtachada.setBackground(new Color(255, 255, 255));
		lblAssinarAtachada.setOpaque(true);
		lblAssinarAtachada.setText("<html>Assinatura <br> Atachada</html>");
		lblAssinarAtachada.setForeground(new Color(0, 90, 170));
		lblAssinarAtachada.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		lblAssinarAtachada.setMinimumSize(new Dimension(100, 80));
		lblAssinarAtachada.setPreferredSize(new Dimension(100, 80));
		lblAssinarAtachada.setMaximumSize(new Dimension(100, 80));
		lblAssinarAtachada.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnAtachedSign.png")));
		lblAssinarAtachada.addMouseListener(new MouseAdapter() {

			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {

				setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
			}

			public void mouseClicked(MouseEvent e) {

				Main.showLoadingScreen("");

				/**
				 * Coletar informações
				 */
				SignRequest request = new SignRequest();
				// The input is a file, the output is written to a file, and attached is set as the
				// string "true"; it differs from the Assinar Arquivo handler only in the attached
				// flag.
				request.setType("file");
				request.setOutputDataType("file");
				request.setAttached("true");
				request.setSignaturePolicy("RT");

				// The dialog is hidden and released before the signing flow starts, so it does not
				// sit above the file dialogs that flow may open.
				setVisible(false);
				dispose();

				// Runs synchronously on the event thread; the loading screen is hidden only after
				// this call returns.
				Commons.SignOrdinaryFiles(request);
				
				Main.hideLoadingScreen();
			}
		});

		panel_2.add(lblAssinarAtachada);

		
		/*///////////////////  BOTÃO DE CO_ASSINAR \\\\\\\\\\\\\\\\\\\\*/
		
		JLabel lblCoAssinar = new JLabel();
		lblCoAssinar.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblCoAssinar.setHorizontalAlignment(SwingConstants.CENTER);
		lblCoAssinar.setToolTipText("Co-Asssinar uma assinatura desanexada");
		lblCoAssinar.setBackground(new Color(255, 255, 255));
		lblCoAssinar.setOpaque(true);
		lblCoAssinar.setText("<html>Co-Assinar <br></html>");
		lblCoAssinar.setForeground(new Color(0, 90, 170));
		lblCoAssinar.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		lblCoAssinar.setMinimumSize(new Dimension(100, 80));
		lblCoAssinar.setPreferredSize(new Dimension(100, 80));
		lblCoAssinar.setMaximumSize(new Dimension(100, 80));
		lblCoAssinar.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnCoSign.png")));
		lblCoAssinar.addMouseListener(new MouseAdapter() {

			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));

			}
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));

			}

			public void mouseClicked(MouseEvent e) {
				
				Main.showLoadingScreen("");
				/**
				 * Coletar informações
				 */
				SignRequest request = new SignRequest();
				// Only the policy is set; every other field keeps the value SignRequest starts
				// with.
				request.setSignaturePolicy("RT");

				setVisible(false);
				dispose();

				try {
					Commons.coSigner(request);
					Main.hideLoadingScreen();
				} catch (Throwable e1) {
					Main.hideLoadingScreen();
					logger.error("Co Assinatura com carimbo do Tempo " + e1.getMessage());
					// Inside the anonymous MouseAdapter, this refers to the adapter, not to the
					// dialog.
					SignerDialog.showMessageDialog(this, "Erro",  "Processo de Co Assinatura:" + e1.getMessage(), JOptionPane.ERROR_MESSAGE);

					// Brings the dialog back so the user can pick an action again after the
					// failure.
					setVisible(true);
				}

				
			}
		});

		panel_2.add(lblCoAssinar);

		
		/*///////////////////  BOTÃO DE CARIMBO DE TEMPO EM ARQUIVOS \\\\\\\\\\\\\\\\\\\\*/
		
		JLabel lblCarimboTempo = new JLabel();
		lblCarimboTempo.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblCarimboTempo.setHorizontalAlignment(SwingConstants.CENTER);
		lblCarimboTempo.setVerticalAlignment(SwingConstants.CENTER);
		lblCarimboTempo.setToolTipText("Gerar um Carimbo do Tempo");
		lblCarimboTempo.setBackground(new Color(255, 255, 255));
		lblCarimboTempo.setOpaque(true);
		lblCarimboTempo.setText("<html>Gerar <br> Carimbo <br> do Tempo</html>");
		lblCarimboTempo.setForeground(new Color(0, 90, 170));
		lblCarimboTempo.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		lblCarimboTempo.setMinimumSize(new Dimension(100, 80));
		lblCarimboTempo.setPreferredSize(new Dimension(100, 80));
		lblCarimboTempo.setMaximumSize(new Dimension(100, 80));
		lblCarimboTempo.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnOnlyTimestamp.png")));
		lblCarimboTempo.addMouseListener(new MouseAdapter() {

			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
			}

			public void mouseClicked(MouseEvent e) {
				
				Main.showLoadingScreen("");
				// The dialog is hidden before the timestamp flow runs, so only the loading screen
				// and the flow's own windows are on screen.
				setVisible(false);
				dispose();

				try {

					UiFunctions function = new UiFunctions();
					function.fileTimestamp();
					Main.hideLoadingScreen();
				} catch (Throwable error) {
					Main.hideLoadingScreen();
					logger.error("Erro na geração de carimbo do tempo apenas: " + error.getMessage());
					UiFunctions function = new UiFunctions();
					// A fresh UiFunctions is needed here because the one from the try block is out
					// of scope.
					function.errorMessage("Erro", error.getMessage());

					setVisible(true);
				}
				// Runs after both success and failure, so the dialog always comes back after this
				// action; on failure it is already visible from the catch block.
				setVisible(true);
			}
		});

		panel_2.add(lblCarimboTempo);

		
		/*///////////////////  BOTÃO DE CARIMBO DE TEMPO DE UM PDF \\\\\\\\\\\\\\\\\\\\*/
		
		JLabel lblCarimboPDF = new JLabel();
		lblCarimboPDF.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblCarimboPDF.setHorizontalAlignment(SwingConstants.CENTER);
		lblCarimboPDF.setVerticalAlignment(SwingConstants.CENTER);
		lblCarimboPDF.setToolTipText("Inserir um Carimbo do tempo em um arquivo PDF");
		lblCarimboPDF.setBackground(new Color(255, 255, 255));
		lblCarimboPDF.setOpaque(true);
		lblCarimboPDF.setText("<html>Carimbo <br>do Tempo <br> em PDF</html>");
		lblCarimboPDF.setForeground(new Color(0, 90, 170));
		lblCarimboPDF.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		lblCarimboPDF.setMinimumSize(new Dimension(100, 80));
		lblCarimboPDF.setPreferredSize(new Dimension(100, 80));
		lblCarimboPDF.setMaximumSize(new Dimension(100, 80));
		lblCarimboPDF.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnTimestamp.png")));
		lblCarimboPDF.addMouseListener(new MouseAdapter() {

			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
			}

			public void mouseClicked(MouseEvent e) {

				// This handler never shows the loading screen; it only hides it afterwards, in the
				// same way as the other handlers.
				dispose();
				// Declared outside the try so the catch block can reuse it to show the error.
				UiFunctions function = new UiFunctions();
				try {
					
					setVisible(false);
					function.pdfTimestamp();
					Main.hideLoadingScreen();

				} catch (Throwable error) {
					Main.hideLoadingScreen();
					//abrir alerta na tela
					logger.error("Erro ao tentar inserir carimbo do tempo em PDF", error);
					logger.error("Erro visível: " + error.getMessage());

					// Falls back to a generic text when the message is null or empty, for example
					// a NullPointerException with no message shows the restart hint instead of a
					// blank error.
					if(error.getMessage() != null && !error.getMessage().equals(""))
					{
						function.errorMessage("Erro", error.getMessage());
					}else
					{
						function.errorMessage("Erro", "Um erro inesperado ocorreu, reinicie o aplicativo.");
					}
					
					setVisible(true);
				}	
			}
		});

		panel_2.add(lblCarimboPDF);

		
		/*///////////////////  BOTÃO DE ASSINAR UM PDF\\\\\\\\\\\\\\\\\\\\*/

		JLabel lblAssinarPDF = new JLabel();
		lblAssinarPDF.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnSignPDF.png")));
		lblAssinarPDF.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarPDF.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarPDF.setVerticalAlignment(SwingConstants.CENTER);
		lblAssinarPDF.setVerticalTextPosition(SwingConstants.CENTER);	
		lblAssinarPDF.setBackground(new Color(255, 255, 255));
		lblAssinarPDF.setOpaque(true);
		lblAssinarPDF.setToolTipText("Assinar um arquivo PDF");
		lblAssinarPDF.setText("<html> Assinar <br> PDF</html>");
		lblAssinarPDF.setForeground(new Color(0, 90, 170));
		lblAssinarPDF.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		lblAssinarPDF.setMinimumSize(new Dimension(100, 80));
		lblAssinarPDF.setPreferredSize(new Dimension(100, 80));
		lblAssinarPDF.setMaximumSize(new Dimension(100, 80));		
		lblAssinarPDF.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));

			}
			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));

			}
			public void mouseClicked(MouseEvent e) {
				setVisible(false);
				dispose();

				JFileChooser fileChooser = new JFileChooser();
				// Removing the accept-all filter leaves the PDF filter as the only choice, so the
				// chooser lists only .pdf files and folders.
				fileChooser.setAcceptAllFileFilterUsed(false);

				FileNameExtensionFilter filter = new FileNameExtensionFilter("Pdf", "pdf");
				fileChooser.addChoosableFileFilter(filter);

				// A null parent centres the chooser on the screen, since this dialog has already
				// been disposed.
				int returnValue = fileChooser.showOpenDialog(null);

				// Cancel or a chooser error skips the signing; the loading screen is still hidden
				// below.
				if (returnValue == JFileChooser.APPROVE_OPTION) {
					File selectedFile = fileChooser.getSelectedFile();
					String fileName = selectedFile.getAbsolutePath();
					try {

						// Building NewPDFReader starts the PDF signing flow with the "RT" policy
						// and the current interface flag; the reference itself is not used.
						@SuppressWarnings("unused")
						NewPDFReader pdf	= new NewPDFReader(fileName, "RT", oldInterface);
						
					} catch (IOException | NumberFormatException | InterruptedException e1) {
						Main.hideLoadingScreen();
						logger.error("PDF carimbo do Tempo " + e1.getMessage());
						SignerDialog.showMessageDialog(this, "Erro", "Geração de PDF Assinado com Carimbo do Tempo :" + e1.getMessage(), JOptionPane.ERROR_MESSAGE);

						setVisible(true);
					}

				}
				// Runs on every path, including cancel and after an error message.
				Main.hideLoadingScreen();
			}
		});
		panel_1.add(lblAssinarPDF);
		
		

		
		/*///////////////////  BOTÃO DE ASSINAR UM XML\\\\\\\\\\\\\\\\\\\\*/
		
		JLabel lblAssinarXML = new JLabel();
		lblAssinarXML.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarXML.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarXML.setToolTipText("Assinar um arquivo XML");
		lblAssinarXML.setBackground(new Color(255, 255, 255));
		lblAssinarXML.setOpaque(true);
		lblAssinarXML.setText("<html>Assinar <br>XML</html>");
		lblAssinarXML.setForeground(new Color(0, 90, 170));
		lblAssinarXML.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		lblAssinarXML.setMinimumSize(new Dimension(100, 80));
		lblAssinarXML.setPreferredSize(new Dimension(100, 80));
		lblAssinarXML.setMaximumSize(new Dimension(100, 80));
		lblAssinarXML.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnXml.png")));
		lblAssinarXML.addMouseListener(new MouseAdapter() {

			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
			}

			public void mouseClicked(MouseEvent e) {
				Main.showLoadingScreen("");
				// Same file-in, file-out setup as the file signing requests, but built as an XML
				// request and passed to the XML signing routine.
				RequestSignXML requestSignXML = new RequestSignXML();
				requestSignXML.setType("file");
				requestSignXML.setOutputDataType("file");
				requestSignXML.setSignaturePolicy("RT");
				setVisible(false);
				dispose();

				Commons.SignXMLFiles(requestSignXML);
				Main.hideLoadingScreen();
			}
		});

		panel_1.add(lblAssinarXML);

		
		/*///////////////////  BOTÃO DE ASSINAR UM ARQUIVO\\\\\\\\\\\\\\\\\\\\*/
		
		JLabel lblAssinarArquivo = new JLabel();
		lblAssinarArquivo.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarArquivo.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarArquivo.setToolTipText("Gerar uma assinatura Desanexada");
		lblAssinarArquivo.setBackground(new Color(255, 255, 255));
		lblAssinarArquivo.setOpaque(true);
		lblAssinarArquivo.setText("<html>Assinar <br> Arquivo</html>");
		lblAssinarArquivo.setForeground(new Color(0, 90, 170));
		lblAssinarArquivo.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		lblAssinarArquivo.setMinimumSize(new Dimension(100, 80));
		lblAssinarArquivo.setPreferredSize(new Dimension(100, 80));
		lblAssinarArquivo.setMaximumSize(new Dimension(100, 80));
		lblAssinarArquivo.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnSign.png")));
		lblAssinarArquivo.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));

			}

			public void mouseClicked(MouseEvent e) {
				Main.showLoadingScreen("");

				// Same request as the attached signature button, but with no attached flag set.
				SignRequest request = new SignRequest();
				request.setType("file");
				request.setOutputDataType("file");
				request.setSignaturePolicy("RT");

				setVisible(false);
				dispose();

				Commons.SignOrdinaryFiles(request);
				Main.hideLoadingScreen();
			}
		});

		panel_1.add(lblAssinarArquivo);

		
		/*///////////////////  BOTÃO DE ASSINAR LOTE\\\\\\\\\\\\\\\\\\\\*/

		JLabel lblAssinarLote = new JLabel();
		lblAssinarLote.setFont(new Font("Open Sans", Font.BOLD, 12));
		lblAssinarLote.setHorizontalAlignment(SwingConstants.CENTER);
		lblAssinarLote.setToolTipText("Assinar arquivos em lote");
		lblAssinarLote.setBackground(new Color(255, 255, 255));
		lblAssinarLote.setOpaque(true);
		lblAssinarLote.setText("<html> Assinar <br> em Lote</html>");
		lblAssinarLote.setForeground(new Color(0, 90, 170));
		lblAssinarLote.setBorder(BorderFactory.createLineBorder(new Color(0, 255, 255), 1));
		lblAssinarLote.setMinimumSize(new Dimension(100, 80));
		lblAssinarLote.setPreferredSize(new Dimension(100, 80));
		lblAssinarLote.setMaximumSize(new Dimension(100, 80));
		lblAssinarLote.setIcon(new ImageIcon(getClass().getResource("/images/tools/btnBatchSign.png")));
		lblAssinarLote.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) {
				setCursor(new Cursor(java.awt.Cursor.DEFAULT_CURSOR));
			}

			public void mouseClicked(MouseEvent e) {

				try {
					Main.showLoadingScreen("");
					setVisible(false);
					dispose();
					// Constructing BatchSignature starts the batch flow with the "RT" policy; the
					// instance is not kept.
					new BatchSignature("RT");
					Main.hideLoadingScreen();
				} catch (Exception exc) {
					Main.hideLoadingScreen();
					logger.error("Assinaturas em lote com carimbo do Tempo: " + exc.getMessage());
					SignerDialog.showMessageDialog(this, "Erro",  "Geração de Assinaturas em lote:" + exc.getMessage(), JOptionPane.ERROR_MESSAGE);
					setVisible(true);
				}

			}
		});
		
		
		
		panel_1.add(lblAssinarLote);

		// The layout is installed only after the buttons have been added to their row panels; the
		// groups above refer to the panels, not to the individual buttons.
		getContentPane().setLayout(groupLayout);

		// The final size is 696x585, replacing the earlier bounds, and the dialog is then centred
		// on the screen.
		this.setSize(696, 585);
		setLocationRelativeTo(null);

	}

	/**
	 * Verifica se deve utilizar a interface antiga
	 * 
	 * @return true para utilizar a antiga e false para utilizar a nova
	 */
	public static boolean isOldInterface() {
		// Reads the shared flag that getInstance last set.
		return oldInterface;
	}

	/**
	 * Permite indicar se deve utilizar interface antiga
	 * 
	 * @param oldInterface Valor true para utilizar a interface antiga ou false para utilizara nova
	 */
	public static void setOldInterface(boolean oldInterface) {
		// Changes the flag for every dialog, including listeners already created, because they
		// read it at click time.
		TimestampOptions.oldInterface = oldInterface;
	}

	public void run() {
	}
}
