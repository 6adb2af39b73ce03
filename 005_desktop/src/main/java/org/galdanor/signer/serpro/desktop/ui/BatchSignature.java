/*
 * Drives batch signing from the desktop UI. The String constructor gets a mode from
 * BatchSelection, opens a multi-select chooser and rejects any file over the configured size
 * before calling startBatchSignature. That method signs the files one by one on the calling thread
 * while a ProgressBar runs on its own thread, then reports successes and collected errors in
 * dialogs. For PDFs, loadFile and signaturePosition share the doc, actualPage, posX and posY
 * fields, which makePDFSignature passes on as the stamp page and location. The File constructor
 * only loads a document and computes that position.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.signer.Sign;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.command.xml.sign.RequestSignXML;
import org.galdanor.signer.serpro.desktop.command.xml.sign.SignXML;
import org.galdanor.signer.serpro.desktop.ui.commons.BatchSelection;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.pdf.SignerPDF;
import org.galdanor.signer.serpro.desktop.ui.pdf.SignerPDF_ITI;
import org.galdanor.signer.serpro.desktop.utils.CertNotAfterWarn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchSignature extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(BatchSignature.class);

	PDPageTree pages;

	/**
	 * indice da pagina atual
	 */
	private int actualPage = 0;

	BufferedImage imagePage = null;

	BufferedImage imgStamp = null;

	/**
	 * Starting stamp coordinates, kept unless signaturePosition overwrites them. Within one batch,
	 * the previous file's values carry over.
	 */
	int posX = 2000;

	int posY = 2000;

	PDDocument doc;

	private String policy = "RB";
	
	boolean isUsePBAD = false;

	private Date certExpDate = null;
	
	private boolean attached = false;

	private boolean detached = false;
	
	/**
	 * Position chosen in BatchSelection, where {-1,-1} means none. It replaces this default only
	 * when its first value is positive.
	 */
	private int[] replaceStampPos = {-1,-1};
	
	private SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

	public BatchSignature(String policy) throws Exception {
		try {
			if (policy != null){
				this.policy = policy;
			}
			JFileChooser fileChooser = new JFileChooser();

			BatchSelection bs;
			if(this.policy.contentEquals("RV")){
				bs = new BatchSelection(false);
			}else{
				bs = new BatchSelection(true);
			}
			int op = bs.showSelectDialog();

			if(bs.getStampPosition()[0] > 0){
				replaceStampPos = bs.getStampPosition();
			}
			
			// ATTACHED and DETACHED only set flags and leave the chooser unfiltered. PDF and XML
			// restrict the chooser to their extensions. CANCEL ends the constructor with nothing
			// signed.
			switch (op) {

			case BatchSelection.CANCEL:
				return;

			case BatchSelection.PDF:
				fileChooser.setAcceptAllFileFilterUsed(false);
				FileNameExtensionFilter filter = new FileNameExtensionFilter("pdf", "Pdf", "pDf", "pdF", "PDF", "pDF",
						"PdF", "PDf");
				fileChooser.addChoosableFileFilter(filter);
				break;

			case BatchSelection.ATTACHED:
				attached = true;
				break;

			case BatchSelection.DETACHED:
				detached = true;
				break;

			case BatchSelection.XML:
				fileChooser.setAcceptAllFileFilterUsed(false);
				FileNameExtensionFilter filterXML = new FileNameExtensionFilter("xml", "XML");
				fileChooser.addChoosableFileFilter(filterXML);

				break;

			default:
				break;
			}

			// selecionar o(s) arquivo(s)
			fileChooser.setMultiSelectionEnabled(true);
			int returnValue = fileChooser.showOpenDialog(null);
			// investigando o retorno
			if (returnValue == JFileChooser.APPROVE_OPTION) {
				File[] files = fileChooser.getSelectedFiles();
				
				for (File f : files) {
					long fileSize = f.length();
					// Limit in bytes from the configured size in MB, e.g. 10 gives 10 × 1 048 576
					// = 10 485 760. A single oversize file aborts the whole batch before any
					// signing starts.
					long fileLimite = (1024 * 1024) * configSigner.getSizePDF();
					if( fileSize > fileLimite){
						throw new Exception("O arquivo "+f.getName()+" é maior que "+configSigner.getSizePDF()+" MB!\n Verifique suas configurações para definir um limite maior!");
					}
				}
				
				startBatchSignature(files);
			}
			return;

		} catch (Exception error) {
			logger.error(error.getMessage());
			throw new Exception(error.getMessage());
		}
	}

	public void startBatchSignature(File[] files) {
		ArrayList<String> listErrors = new ArrayList<String>();
		int i = 0;
		// Inicia a barra de progresso em outra thread
		ProgressBar pbBatch = new ProgressBar(files.length);
		
		Thread trBatch = new Thread(pbBatch);
		trBatch.start();

		String msCAPIAlias = null;

		// i is declared outside the loop, so afterward it equals files.length, which the success
		// count below relies on.
		for (i = 0; i < files.length; i++) {
			pbBatch.setQtPassed(i);
			String fileName = files[i].getAbsolutePath();
			// libera a referencia ao arquivo ja lido
			files[i] = null;
			try {
				//assinar os arquivos
				if (fileName.toLowerCase().endsWith("pdf") && !detached && !attached){
					msCAPIAlias = makePDFSignature(fileName, msCAPIAlias);
				} else if (fileName.toLowerCase().endsWith("xml") && !detached && !attached){
					makeXMLSignature(fileName);
				} else {
					// demais casos: assinatura anexada ou destacada
					makeSignature(fileName);
				}
			} catch (Exception e) {
				logger.error("Erro ao assinar o arquivo:" + fileName + "\n" + e.getMessage());
				listErrors.add("<span style='font-size:9px;'>" + i + "- Erro ao assinar o arquivo:<br>" + fileName
						+ "<br> Erro:" + e.getMessage() + "<br>");
			}
			// Set after each file, so the first file is signed with batch off and later ones with
			// it on. After the loop, both this flag and the last driver are reset.
			SerproSignerConfigurations.getInstance().setBatch(true);
		}
		SerproSignerConfigurations.getInstance().setBatch(false);
		SerproSignerConfigurations.getInstance().setLastDriverUsed("");

		pbBatch.dispose();
		trBatch.interrupt();

		if (!listErrors.isEmpty()) {
			logger.error("Ocorreram os seguintes erros: \n" + listErrors.toString());
			SignerDialog.showMessageDialog(null, "Ocorreram os seguintes erros: <br>" + listErrors.toString(), "Falha",
					JOptionPane.ERROR_MESSAGE);
		}

		// Successes are the file count minus the errors, e.g. 5 files with 2 failures shows "3
		// arquivos assinados". The certificate-expiry warning appears only in the single-success
		// branch.
		if ((i - listErrors.size()) > 1) {
			SignerDialog.showMessageDialog(null, (i - listErrors.size() + " arquivos assinados"), "Sucesso",
					JOptionPane.DEFAULT_OPTION);
		} else if ((i - listErrors.size()) > 0) {
			SignerDialog.showMessageDialog(null, (i - listErrors.size() + " arquivo assinado"), "Sucesso",
					JOptionPane.DEFAULT_OPTION);
			CertNotAfterWarn.showWarn(certExpDate);
		}

	}

	/**
	 * detecta a melhor posicao para assinar a pagina
	 * 
	 * @throws Exception
	 */
	private void signaturePosition() throws Exception {
		// com carimbo fixo, a posicao escolhida pelo usuario tem prioridade
		if (SerproSignerConfigurations.getInstance().isFixedStamp()) {
			if (replaceStampPos[0] > 0) {
				int[] pos = replaceStampPos;
				// Both values are scaled by 2.54 and truncated, e.g. a chosen (100, 200) gives
				// posX 254 and posY 508. actualPage keeps its current value on this path.
				posX = (int) (pos[0] * 2.54);
				posY = (int) (pos[1] * 2.54);
				return;
			}
		}

		actualPage = doc.getNumberOfPages() - 1;

		PDFRenderer pdfRenderer = new PDFRenderer(doc);

		// dimensoes aproximadas do carimbo
		final int STAMPW = 145;
		final int STAMPH = 60;

		int color = 100;
		boolean ok = false;
		BufferedImage img, newImage;
		int imgPosX = 0, imgPosY = 0;
		// The search runs from the last page toward the first. If no page has a clear block, the
		// loop ends with actualPage at -1 and posX and posY left as they were.
		while ((ok == false) && (actualPage >= 0)) {
			img = pdfRenderer.renderImage(actualPage);
			// Redrawn into an opaque RGB image so that getRGB returns -1 (0xFFFFFFFF) exactly for
			// pure white pixels.
			newImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_BGR);
			Graphics2D g2d = newImage.createGraphics();
			g2d.drawImage(img, 0, 0, null);
			int varPosX = newImage.getWidth() - 1;
			int varPosY = newImage.getHeight() - 1;
			imgPosX = varPosX;
			imgPosY = varPosY;
			// percorrendo a imagem de baixo para cima
			for (int line = varPosY; line > 1; line--) {
				for (int colun = varPosX; colun > 1; colun--) {
					for (int y = line; (y > (line - STAMPH) && y > 1); y--) {
						int val = colun- STAMPW;
						for (int x = colun; x > val && val > 0 && x != 0; x--) {
							try{
								color = newImage.getRGB(x, y);
							}catch(Exception e){
								logger.warn("valor de x: "+x+" e y: "+y);
							}
							if (color != -1){
								ok = false;
								break;
							}else{
								imgPosX = x;
								imgPosY = y;
								ok = true;
							}
						}
						if (ok == false){
							break;
						}
					}
					// The stored position is the last white pixel checked, the upper-left end of
					// the block. For example, a fully white block with its corner at (600, 800)
					// yields (456, 741).
					if (ok == true) {
						posX = imgPosX;
						posY = imgPosY;
						pdfRenderer = null;
						return;
					}
				}
			}
			actualPage--;
		}
		pdfRenderer = null;
	}

	/**
	 * Builds a file-in, file-out request carrying the batch policy and, when set, the attached
	 * flag, and uses the last driver. Any Throwable is rethrown as an Exception so that
	 * startBatchSignature records it and moves on.
	 */
	private void makeSignature(String fileName) throws Exception {
		SignRequest request = new SignRequest();
		request.setType("file");
		request.setOutputDataType("file");
		request.setFileName(fileName);
		if(attached){
			request.setAttached("true");
		}
		request.setSignaturePolicy(this.policy);

		Sign sign = new Sign();
		try{
			sign.doCommand(request, configSigner.getLastDriverUsed());
			this.certExpDate = sign.getCertExpDate();
		}catch(Throwable e){
			logger.error("Erro ao tentar assinar o documento" + fileName + "em lote \n" + e.getMessage(), e);
			throw new Exception("Erro ao tentar assinar o documento" + fileName + e.getMessage());
		}
	}
	
	private String makePDFSignature(String fileName, String alias) throws Exception {

		this.isUsePBAD = SerproSignerConfigurations.getInstance().isUsePBAD(); 
		
		// Carrega o conteudo do arquivo para a memória
		this.loadFile(fileName);
		// localiza uma coordenada livre, da ultima pagina para a primeira;
		// tambem considera as configurações de posição fixa

		try {
			this.signaturePosition();
		} catch (Exception e) {
			// The loaded document is closed before the exception propagates, so the file is not
			// left held open.
			this.doc.close();
			throw e;
		}

		SignerPDF sPDF = null;
		String reuseDriver = configSigner.getLastDriverUsed();
		// Regra para se o MSCapi for o unico usado ele não recarregue toda
		// vez.
		if (alias != null) {
			reuseDriver = alias;
		}
		
		String outputFileName = fileName.replaceAll("(?i).pdf$", "-assinado.pdf");
		
		// doc is closed before the signer is built from the file path. The PBAD setting picks
		// SignerPDF_ITI, otherwise SignerPDF, and both get the same page, position, policy and
		// driver.
		if (this.isUsePBAD ){
			
			this.doc.close();
			sPDF = new SignerPDF_ITI(fileName,
					outputFileName,
					this.actualPage, this.posX, this.posY,
					this.policy, reuseDriver);

			this.certExpDate = sPDF.getCertExpDate();
			
		} else {
			
			this.doc.close();
			
			sPDF = new SignerPDF(fileName, 
					outputFileName,
					this.actualPage, this.posX, this.posY,
					this.policy, reuseDriver);

			this.certExpDate = sPDF.getCertExpDate();

		}
		
		// substitui o original pelo arquivo assinado
		File tmpFile = new File( fileName );
        // The original is replaced only if it could be deleted; otherwise the signed copy stays
        // beside it under the -assinado name.
        if( tmpFile.delete() ){
            FileUtils.moveFile(new File(outputFileName), new File(fileName) );
        }

		// Regra para se o MSCapi for o unico usado ele não recarregue toda
		// vez.
		return sPDF.getMsCAPIAlias();
	}
	
	private void makeXMLSignature(String fileName) throws Exception {
		RequestSignXML requestXML = new RequestSignXML();
		requestXML.setType("file");
		requestXML.setOutputDataType("file");
		requestXML.setFileName(fileName);
		requestXML.setSignaturePolicy(this.policy);

		SignXML signXML = new SignXML();
		try{
			signXML.doCommand(requestXML, configSigner.getLastDriverUsed());
			this.certExpDate = signXML.getCertExpDate();
		}catch(Throwable e){
			logger.error("Erro ao tentar assinar o documento " + fileName + " em lote \n" + e.getMessage(), e);
			throw new Exception("Erro ao tentar assinar o documento " + fileName + " em lote \n" + e.getMessage());
		}
	}

	/**
	 * The loading screen is hidden in finally, so a parse or password failure does not leave it
	 * showing. doc stays open for signaturePosition and is closed in makePDFSignature.
	 */
	private void loadFile(String fileName) throws InvalidPasswordException, IOException {
		File file = new File(fileName);

		try {
			Main.showLoadingScreen("");
			this.doc = PDDocument.load(file);
			this.setPages(doc.getPages());
		} finally {
			Main.hideLoadingScreen();
		}
	}

	public PDPageTree getPages() {
		return pages;
	}

	public void setPages(PDPageTree pages) {
		this.pages = pages;
	}

	public BufferedImage getImagePage() {
		return imagePage;
	}

	public void setImagePage(BufferedImage imagePage) {
		this.imagePage = imagePage;
	}

	public BufferedImage getImgStamp() {
		return imgStamp;
	}

	public void setImgStamp(BufferedImage imgStamp) {
		this.imgStamp = imgStamp;
	}

	/**
	 * Every exception is logged and swallowed, so doc may stay null. pages is set only when
	 * loading worked.
	 */
	public BatchSignature(File file) {
		try {
			this.doc = PDDocument.load(file);
			this.signaturePosition();
		} catch (IOException e) {
			logger.error(e.getMessage());
		} catch (NumberFormatException e) {
			logger.error(e.getMessage());
		} catch (InterruptedException e) {
			logger.error(e.getMessage());
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		if (this.doc != null) {
			this.setPages(this.doc.getPages());
		}
	}

}
