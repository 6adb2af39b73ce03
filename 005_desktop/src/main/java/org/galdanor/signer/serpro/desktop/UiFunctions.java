/*
 * Runs the desktop signer's menu actions as modal Swing dialog sequences: signing ordinary files,
 * XML or PDFs, timestamping PDFs or ordinary files, and validating signatures or timestamps. The
 * signing and file-timestamp actions build a request carrying an operation type and an output data
 * type, then hand it to Commons, while PDF signing passes the chosen path to NewPDFReader.
 * Validation picks a handler from the chosen file's extension and, when that file carries no
 * usable embedded content, asks for a second file holding the original content. Dialog background
 * colours are set through the global UIManager before custom dialogs are shown, and the last PDF
 * directory is kept in a static field of NewSignerTrayIcon between calls.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.cms.CMSSignedData;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.command.xml.sign.RequestSignXML;
import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.ui.OlderSignatureInfo;
import org.galdanor.signer.serpro.desktop.ui.SignatureInfo;
import org.galdanor.signer.serpro.desktop.ui.SignatureInfoXML;
import org.galdanor.signer.serpro.desktop.ui.TimeStampInfo;
import org.galdanor.signer.serpro.desktop.ui.VerifyXMLSignature;
import org.galdanor.signer.serpro.desktop.ui.commons.Commons;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.pdf.NewPDFReader;
import org.galdanor.signer.serpro.desktop.ui.pdf.TimestampPDF;
import org.galdanor.signer.serpro.desktop.ui.pdf.VerifyPDFSignature;
import org.galdanor.signer.serpro.desktop.ui.pdf.VerifyPDFTimeStamp;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe responsável pelas Funções de interfaces gráficas, compartilhadas por mais de uma classe UI
 */
public class UiFunctions {
	
	private static final Logger logger = LoggerFactory.getLogger(UiFunctions.class);

	/**
	 * Função para assinar arquivos, ela simplesmente define o tipo de operação e as devidas variaveis e chama Commons.SignOrdinaryFiles
	 */
	public void sign() throws Throwable {

		// The request is only configured here; Commons.SignOrdinaryFiles does the file choosing,
		// signing and writing, and any failure it raises propagates as Throwable.
		SignRequest request = new SignRequest();
		request.setType("file");
		request.setOutputDataType("file");
		// Assinar arquivos, sem verificar extensao
		Commons.SignOrdinaryFiles(request);

	}

	/**
	 * Same flow as sign(), but it can also pass an attached flag through to the request.
	 */
	public void sign(String parmAttached) throws Throwable {	
		logger.debug("Assinando Arquivo");
		SignRequest request = new SignRequest();
		request.setType("file");
		request.setOutputDataType("file");
		
		// Null, empty or whitespace-only values leave the request's attached setting at whatever
		// SignRequest holds by default, so sign("") and sign() build the same request.
		if (parmAttached != null && !parmAttached.trim().isEmpty()) {
			request.setAttached(parmAttached);
		}
	
		// Assinar arquivos, sem verificar extensao
		Commons.SignOrdinaryFiles(request);
	}

	/**
	 * Função para assinar arquivos XML, define o tipo de operação e as devidas variaveis e chama Commons.SignXMLFiles
	 */
	public void signXML() throws Throwable {
		logger.debug("Assinando XML");
		RequestSignXML requestXML = new RequestSignXML();
		requestXML.setType("file");
		requestXML.setOutputDataType("file");

		Commons.SignXMLFiles(requestXML);

	}

	/**
	 * Função central para mostrar mensagens de ERRO
	 * @param title
	 * @param message
	 */
	public void errorMessage(String title, String message) {

		// The colours must be in UIManager before the dialog is built, because option panes read
		// those keys when they are created.
		setMessageDialogColorBackground();
		SignerDialog.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);

	}

	/**
	 * Função central para colocar a cor de fundo nas mensagens pop-up da customização do SignerDialog
	 */
	private void setMessageDialogColorBackground() {
		// UIManager keys are global, so these values also apply to every option pane and panel
		// created later in the application, not only to this dialog.
		UIManager.put("OptionPane.background", Color.WHITE);
		UIManager.put("Panel.background", Color.WHITE);

	}

	public void pdfSigner() throws Throwable {

		// The loading screen stays up only while the chooser is being built, and it is hidden
		// before showOpenDialog blocks.
		Main.showLoadingScreen("");
		// Open ChooseWindow
		logger.debug("Assinando PDF");
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setAcceptAllFileFilterUsed(false);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Pdf", "pdf", "PDF");
		fileChooser.addChoosableFileFilter(filter);

		// The directory remembered from the previous PDF selection is reused, so the chooser
		// reopens where the user last picked a file; until then it starts in the chooser's default
		// directory.
		if (NewSignerTrayIcon.lastSelectedDir != null) {
			fileChooser.setCurrentDirectory(new File(NewSignerTrayIcon.lastSelectedDir));
		}

		Main.hideLoadingScreen();
		int returnValue = fileChooser.showOpenDialog(null);
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			String fileName = selectedFile.getAbsolutePath();
			// The chosen directory is stored in a static field, so every later PDF chooser that
			// reads it shares this value for the rest of the session.
			NewSignerTrayIcon.lastSelectedDir = fileChooser.getCurrentDirectory().getAbsolutePath();
			Main.hideLoadingScreen();

			// Open PDF Sign Window
			new NewPDFReader(fileName, false);

		} else {
			Main.hideLoadingScreen();
			// On cancel the tools window is shown again, since no PDF window will take over.
			NewToolsInterface.getInstance().setVisible(true);
		}

	};

	/**
	 * Este método ajuda no processo de validação de assinatura
	 * Funciona Desta forma:
	 * 1: Após a confirmação da mensagem, deve buscar o arquivo de assinatura
	 * 2: Caso o arquivo de assinatura seja um P7S, verifica se esta assinatura tem um conteudo dentro
	 * 3: Caso o arquivo de assinatura esteja correto, métodos de verificação de assinatura são executados
	 * 4: Pelo filtro da buscar o arquivo, ele pode ser PDF, XML ou P7S
	 * 5: Caso contrário, é solicitado o arquivo original e são verificadas as informações dos Signatários
	 * @throws CertificateException
	 * @throws IOException
	 */
	public void validate() throws CertificateException, IOException {

		String contentFile = "";
		String signatureFile = "";
		setMessageDialogColorBackground();
		String infoText = "<html><body>" + "<h1>Validação de Assinaturas</h1>" +
				"<p style='margin:5px; color:#0075dd; font-size:14px;font-weight:bold'>O processo de validação de assinatura(s) permite: </p>" +
				"<p style='margin:5px'>- Verificar se um arquivo corresponde à uma assinatura desanexada em um arquivo no formato P7S e se a(s) assinatura(s) nele são válidas</p>" +
				"<p style='margin:5px'>- Validar a assinatura em um arquivo no formato P7S com contéudo anexado. </p>" +
				"<p style='margin:5px'>- Validar um arquivo no formato PDF Assinado</p>" +
				"<p style='margin:5px'>- Validar um arquivo no formato XML Assinado </p>" +
				"<br/>" +
				"<p style='margin:5px; color:#0075dd; font-size:14px;font-weight:bold'>Para isso é necessário seguir os seguintes passos:</p>" +
				"<p style='margin:5px'>1 - Informe o arquivo de Assinatura no formato <b>.p7s</b> ou um <b>PDF</b> ou um <b>XML</b></p>" +
				"<p style='margin:5px'>2 - Caso não seja um  <b>.p7s</b> anexado, também terá que informar o arquivo original correspondente à assinatura.</p>" +
				"</body></html>";
		// HTML text in a JLabel lets the dialog render the headings and styled paragraphs instead
		// of plain text.
		final JLabel label = new JLabel();
		label.setText(infoText);
		SignerDialog.showMessageDialog(null, label, "Processo de Validação de Assinatura", JOptionPane.INFORMATION_MESSAGE);

		// The signature chooser always starts in the platform home directory, unlike pdfSigner,
		// which reuses the last directory.
		JFileChooser fileChooserSig = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
		fileChooserSig.setDialogTitle("Selecione o Arquivo de Assinatura (p7s) ou PDF ou XML");
		fileChooserSig.setAcceptAllFileFilterUsed(false);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Arquivo da Assinatura (.p7s) ou PDF ou XML", "p7s", "pdf", "P7S", "PDF", "xml", "XML");
		fileChooserSig.addChoosableFileFilter(filter);

		int returnValue = fileChooserSig.showOpenDialog(null);

		if (returnValue == JFileChooser.APPROVE_OPTION) {

			File selectedFile = fileChooserSig.getSelectedFile();
			signatureFile = selectedFile.getAbsolutePath();
			// P7S
			if ((FilenameUtils.getExtension(signatureFile).equals("p7s") || FilenameUtils.getExtension(signatureFile).equals("P7S")) && hasContentOnSignature(signatureFile)) {
				try {
					new SignatureInfo(signatureFile).init();
					return;
				} catch (Exception e) {

					// The exception is only logged here; no dialog is shown, because the flow goes
					// on to ask for the content file.
					Main.hideLoadingScreen();
					logger.info("Erro" + e.getMessage());
				}
			}

			// Valida PDF
			if (FilenameUtils.getExtension(signatureFile).equalsIgnoreCase("pdf")) {
				VerifyPDFSignature verify = new VerifyPDFSignature(signatureFile);
				// testSignature false means the PDF has neither a signature nor a timestamp, so
				// the flow stops instead of asking for a content file.
				if (!verify.testSignature()) {
					Main.hideLoadingScreen();
					// finishVerification is called before leaving here, whereas on success the
					// verifier is handed to SignatureInfo instead.
					verify.finishVerification();
					SignerDialog.showMessageDialog(null, "O arquivo PDF selecionado não contém nenhuma assinatura, ou carimbo do tempo", "Erro", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				try {
					new SignatureInfo(verify).init();
					return;
				} catch (Exception e) {
					Main.hideLoadingScreen();
					logger.info("Erro" + e.getMessage());
					SignerDialog.showMessageDialog(null, "Ocorreu um erro na validação da assinatura", "Erro", JOptionPane.ERROR_MESSAGE);
				}
			}
			// Valida XML
			if (FilenameUtils.getExtension(signatureFile).equalsIgnoreCase("xml")) {
				// XML follows the same pattern as PDF, except that SignatureInfoXML handles the
				// result and the error dialog appends the exception message.
				VerifyXMLSignature verify = new VerifyXMLSignature(signatureFile);
				if (!verify.testSignature()) {
					Main.hideLoadingScreen();
					SignerDialog.showMessageDialog(null, "O arquivo XML selecionado não contém nenhuma assinatura", "Erro", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				try {
					new SignatureInfoXML(verify).init();
					return;
				} catch (Exception e) {
					Main.hideLoadingScreen();
					logger.info("Erro" + e.getMessage());
					SignerDialog.showMessageDialog(null, "Ocorreu um erro na validação da assinatura XML <br>"+ e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
				}
			}

			// This second chooser opens in the directory of the signature file and accepts any
			// file type, because detached content can have any format.
			JFileChooser fileChooserContent = new JFileChooser(fileChooserSig.getCurrentDirectory());
			fileChooserContent.setDialogTitle("Selecione o Arquivo de Conteúdo");
			fileChooserContent.setAcceptAllFileFilterUsed(true);

			returnValue = fileChooserContent.showOpenDialog(null);

			if (returnValue == JFileChooser.APPROVE_OPTION) {
				try {
					selectedFile = fileChooserContent.getSelectedFile();
					contentFile = selectedFile.getAbsolutePath();
					
					// isOlderVersion reparses the signature file. When its embedded content is
					// itself a CMS signature, OlderSignatureInfo handles the pair; otherwise
					// SignatureInfo does.
					if (isOlderVersion(signatureFile)) {
						new OlderSignatureInfo(contentFile, signatureFile).init();
					} else {
						new SignatureInfo(contentFile, signatureFile).init();
					}
					
				} catch (Exception e) {
					Main.hideLoadingScreen();
					SignerDialog.showMessageDialog(null, "Ocorreu um erro desconhecido na validação da assinatura", "Erro", JOptionPane.ERROR_MESSAGE);
				}
			} else if (returnValue == JFileChooser.CANCEL_OPTION) {
				// Only CANCEL_OPTION shows a message; a chooser that closes with an error return
				// ends the method silently.
				Main.hideLoadingScreen();
				SignerDialog.showMessageDialog(null, "Ação cancelada pelo usuário", "Cancelado", JOptionPane.INFORMATION_MESSAGE);
			}

		} else if (returnValue == JFileChooser.CANCEL_OPTION) {
			Main.hideLoadingScreen();
			SignerDialog.showMessageDialog(null, "Ação cancelada pelo usuário", "Cancelado", JOptionPane.INFORMATION_MESSAGE);
		}

	};

	/**
	 * Função para selecionar um PDF e colocar um carimbo do tempo
	 */
	public void pdfTimestamp() {
		// No start directory is set, so this chooser opens at the default location rather than at
		// the directory remembered by pdfSigner.
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setAcceptAllFileFilterUsed(false);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Pdf", "pdf", "PDF");
		fileChooser.addChoosableFileFilter(filter);

		int returnValue = fileChooser.showOpenDialog(null);
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			String fileName = selectedFile.getAbsolutePath();
			try {
				// TimestampPDF writes a stamped copy to a separate path, and replaceFileMessage
				// then decides whether that copy overwrites the original or goes to a new file.
				TimestampPDF ts = new TimestampPDF(fileName);
				replaceFileMessage(ts.getStampedPath(), fileName, "O Arquivo original será substituído pelo arquivo com carimbo do tempo, é possível criar um novo, com outro nome. Deseja criar?", "Ocorreu algum erro ao tentar gerar o arquivo com carimbo do tempo, tente novamente");

			} catch (Throwable e) {
				Main.hideLoadingScreen();

				// The stamped path is rebuilt here to remove any partial output left by the failed
				// attempt. For example, "/tmp/a.PDF" becomes "/tmp/a-time.pdf", and a name with no
				// pdf ending such as "/tmp/report" becomes "/tmp/report-time.pdf".
				String pathStamped = fileName.replaceAll("(?i).pdf$", "-time.pdf");
				if (pathStamped.equals(fileName)) {
					pathStamped = fileName + "-time.pdf";
				}
				File stamped = new File(pathStamped);
				if (stamped.exists()) {
					stamped.delete();
				}

				// With no cause, or a cause without its own cause, the top-level message is shown.
				// When the cause does have a cause, a dialog appears only if that innermost
				// message is the rejected-token text; any other message shows nothing.
				if (e.getCause() != null) {
					if (e.getCause().getCause() != null) {
						if ("O token de carimbo de tempo foi rejeitado".equals(e.getCause().getCause().getMessage())) {
							SignerDialog.showMessageDialog(null, "O token de carimbo de tempo foi rejeitado", "Erro", JOptionPane.ERROR_MESSAGE);
						}
					} else {
						SignerDialog.showMessageDialog(null, e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
					}
				} else {
					SignerDialog.showMessageDialog(null, e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Função para substituir arquivo temporário pelo arquivo final ou pelo arquivo final escolhido pelo usuário,
	 * Usado em qualquer situação em que um arquivo temporário foi criado e deverá ser movido para o novo arquivo final
	 * @param tempFileName
	 * @param outputFileName
	 * @param questionMessage
	 * @param failMessage
	 * @return
	 */
	public boolean replaceFileMessage(String tempFileName, String outputFileName, String questionMessage, String failMessage) {
		// The result is true only when the temporary file was moved into place. It is false when
		// the save chooser is cancelled, which leaves the temporary file where it is, or when the
		// move fails.
		JFileChooser fileChooser;
		int result = JOptionPane.showConfirmDialog(null, questionMessage, "Criar Novo Arquivo", JOptionPane.YES_NO_OPTION);

		// Answering No keeps outputFileName as passed in, so the temporary file replaces that
		// file; in pdfTimestamp that is the original PDF.
		if (result == JOptionPane.YES_OPTION) {
			// select the new PDF file to save
			fileChooser = new JFileChooser();
			fileChooser.setAcceptAllFileFilterUsed(false);
			FileNameExtensionFilter filter = new FileNameExtensionFilter("pdf", "PDF");
			fileChooser.addChoosableFileFilter(filter);
			fileChooser.setApproveButtonText("Salvar");
			fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			// JFileChooser uses the parent directory when given a file, so the save dialog opens
			// beside the temporary file.
			fileChooser.setCurrentDirectory(new File(tempFileName));

			int returnValue = fileChooser.showSaveDialog(fileChooser);
			if (returnValue == JFileChooser.APPROVE_OPTION) {
				outputFileName = fileChooser.getSelectedFile().getAbsolutePath();
				// The extension is forced, so a typed name "out" is saved as "out.pdf", while
				// "OUT.PDF" is kept as is.
				if (!outputFileName.toLowerCase().endsWith(".pdf")) {
					outputFileName += ".pdf";
				}
			} else {
				return false;
			}
		}

		// Commons IO moveFile refuses to move onto an existing destination, so the target is
		// deleted first; this is what makes the overwrite of the original possible.
		FileUtils.deleteQuietly(new File(outputFileName));
		try {
			FileUtils.moveFile(new File(tempFileName), new File(outputFileName));
			SignerDialog.showMessageDialog(null, "Arquivo gerado com sucesso: " + outputFileName, "Sucesso", JOptionPane.INFORMATION_MESSAGE);
			return true;
		} catch (IOException e) {
			logger.error(e.getMessage());
			SignerDialog.showMessageDialog(null, failMessage, "Falha", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Método auxiliar para facilitar na validação de assinaturas
	 * @param signatureFileName
	 * @return
	 */
	private boolean isOlderVersion(String signatureFileName) {
		// Every Throwable, including a null byte array from readContent or a parse failure,
		// results in false, which selects the standard SignatureInfo path.
		try {
			CAdESChecker checker = new CAdESChecker();
			byte[] firstSignature = readContent(signatureFileName);
			// The constructor is called only for its parse check; if the bytes are not CMS signed
			// data it throws and the method returns false.
			new CMSSignedData(firstSignature);

			// True is reached only when the attached content extracted from the signature parses
			// as CMS signed data too, that is, one signature wrapped inside another.
			byte[] novaAssinatura = checker.getAttached(firstSignature, false).getExtractedContent();
			new CMSSignedData(novaAssinatura);

			logger.info("Assinatura feita na versão Applet do SERPRO");

			return true;
		} catch (Throwable error) {
			return false;
		}
	}

	/**
	 * Método auxiliar para facilitar na validação de assinaturas
	 * @param arquivo
	 * @return
	 */
	private byte[] readContent(String arquivo) {
		// Null is returned when the file cannot be opened or read, and callers pass that on to
		// CMSSignedData, which then fails inside isOlderVersion's catch.
		byte[] result = null;
		try {
			File file = new File(arquivo);
			// The buffer is sized from file.length() cast to int, and it is filled by the read
			// call below.
			FileInputStream is = new FileInputStream(file);
			result = new byte[(int) file.length()];

			is.read(result);
			is.close();
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * Método auxiliar para facilitar na validação de assinaturas, este método filtra p7s sem assinatura
	 * @param signatureFile
	 * @return
	 */
	private boolean hasContentOnSignature(String signatureFile) {
		CAdESChecker checker = new CAdESChecker();
		// This uses FileUtil.readContent, not the private readContent of this class, and nothing
		// here catches an exception, so a parse failure from getAttached reaches validate.
		byte[] signatureContent = FileUtil.readContent(signatureFile);
		byte[] attachedContent = checker.getAttached(signatureContent, false).getExtractedContent();
		// A null or zero-length extracted content both count as detached, which sends validate on
		// to the content-file chooser.
		if (attachedContent != null && attachedContent.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Este método meio que funciona igual o método validate, mas para validar timestamp
	 * Ele usa as informações referentes ao stamp TimeStampInfo, antes faz o filtro por tipo de arquivo
	 * @throws CertificateException
	 * @throws IOException
	 */
	public void validateTimeStamp() throws CertificateException, IOException {

		// The timestamp flow mirrors validate, but only the PDF branch can finish on its own; a
		// p7s timestamp always needs the content file.
		String contentFile = "";
		String timeStampFile = "";
		setMessageDialogColorBackground();
		String infoText = "<html><body>" + "<h1>Validação de Carimbo do Tempo</h1>" +
				"<p style='margin:5px; color:#0075dd; font-size:14px;font-weight:bold'>O processo de validação de Carimbo do Tempo permite: </p>" +
				"<p style='margin:5px'>- Verificar se um arquivo corresponde à um Carimbo do Tempo desanexado em um arquivo no formato P7S e se o carimbo é valido</p>" +
				"<p style='margin:5px'>- Validar um carimbo anexado em arquivo no formato PDF</p>" +
				"<p style='margin:5px; color:#0075dd; font-size:14px;font-weight:bold'>Para isso é necessário seguir os seguintes passos:</p>" +
				"<p style='margin:5px'>1 - Informe um arquivo no formato <b>p7s</b> ou um <b>PDF</b>, com o Carimbo do Tempo</p>" +
				"<p style='margin:5px'>2 - Caso seja um  <b>.p7s</b>, também terá que informar o arquivo original correspondente ao Carimbo.</p>" +
				"</body></html>";

		final JLabel label = new JLabel();
		label.setText(infoText);
		SignerDialog.showMessageDialog(null, label, "Processo de Validação de Carimbo do Tempo", JOptionPane.INFORMATION_MESSAGE);

		JFileChooser fileChooserTS = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
		fileChooserTS.setDialogTitle("Selecione o Arquivo de Carimbo do Tempo (p7s) ou PDF com Carimbo");
		fileChooserTS.setAcceptAllFileFilterUsed(false);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Arquivo da Assinatura (.p7s) ou PDF Assinado", "p7s", "pdf", "P7S", "PDF");
		fileChooserTS.addChoosableFileFilter(filter);

		int returnValue = fileChooserTS.showOpenDialog(null);

		if (returnValue == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooserTS.getSelectedFile();
			timeStampFile = selectedFile.getAbsolutePath();

			// The comparison is case-sensitive against exactly "pdf" and "PDF", so a name ending
			// in ".Pdf" goes to the content-file chooser as if it were a p7s.
			if (FilenameUtils.getExtension(timeStampFile).equals("pdf") || FilenameUtils.getExtension(timeStampFile).equals("PDF")) {
				VerifyPDFTimeStamp verify = new VerifyPDFTimeStamp(timeStampFile);
				// finishVerification runs before leaving when no timestamp is found. Unlike
				// validate, this method never shows or hides the loading screen.
				if (!verify.testSignature()) {
					verify.finishVerification();
					SignerDialog.showMessageDialog(null, "O arquivo PDF selecionado não contém nenhum Carimbo do Tempo", "Erro", JOptionPane.ERROR_MESSAGE);
					return;
				}
			
				try {
					new TimeStampInfo(verify).init();
					return;
				} catch (Exception e) {
					logger.info("Erro" + e.getMessage());
					SignerDialog.showMessageDialog(null, "Ocorreu um erro na validação do Carimbo do Tempo", "Erro", JOptionPane.ERROR_MESSAGE);
				}
			}

			// The content chooser opens in the directory of the timestamp file and accepts any
			// file type, since the stamped content can have any format.
			JFileChooser fileChooserContent = new JFileChooser(fileChooserTS.getCurrentDirectory());
			fileChooserContent.setDialogTitle("Selecione o Arquivo referente ao Carimbo do Tempo");
			fileChooserContent.setAcceptAllFileFilterUsed(true);

			returnValue = fileChooserContent.showOpenDialog(null);

			if (returnValue == JFileChooser.APPROVE_OPTION) {
				try {
					selectedFile = fileChooserContent.getSelectedFile();
					contentFile = selectedFile.getAbsolutePath();
					// TimeStampInfo takes the content first and the timestamp file second, the
					// same order as the detached SignatureInfo constructor.
					new TimeStampInfo(contentFile, timeStampFile).init();
				} catch (Exception e) {
					SignerDialog.showMessageDialog(null, "Ocorreu um erro desconhecido na validação do Carimbo do Tempo", "Erro", JOptionPane.ERROR_MESSAGE);
				}
			} else if (returnValue == JFileChooser.CANCEL_OPTION) {
				SignerDialog.showMessageDialog(null, "Ação cancelada pelo usuário", "Cancelado", JOptionPane.INFORMATION_MESSAGE);
			}
		} else if (returnValue == JFileChooser.CANCEL_OPTION) {
			SignerDialog.showMessageDialog(null, "Ação cancelada pelo usuário", "Cancelado", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Método central da opção Arquivo Normal, dentro da interface de carimbo do tempo
	 */
	public void fileTimestamp() {

		// The timeStampOnly type lets Commons.timeStamp stamp an ordinary file without signing it,
		// with the result written out as a file.
		SignRequest request = new SignRequest();
		request.setType("timeStampOnly");
		request.setOutputDataType("file");

		Commons.timeStamp(request);

	}
}
