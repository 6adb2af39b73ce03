/*
 * Signs PDF bytes through SignerPDF and decides where a visible stamp goes. The stamp can go at a
 * configured fixed position, at a page and position given by the caller, or nowhere for an
 * invisible signature. Otherwise its place is found by searching rendered pages, from the last
 * page back, for an all-white area. makeSignature loads the document only to run that search, then
 * signs the original bytes, keeps the result and shows a loading screen while it works. Any
 * failure closes the document and is rethrown as an Exception whose message begins with "Erro ao
 * assinar".
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageTree;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.signer.BatchSignatureContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebIntegratedSignature {

	private static final Logger logger = LoggerFactory.getLogger(WebIntegratedSignature.class);

	PDPageTree pages;
	// uso no stamp como padrao
	private int actualPage = 0;
	BufferedImage imagePage = null; // PDF page converted to an image.
	BufferedImage imgStamp = null;
	int posX = 0;// position x and y on PDF where stamp will be added
	int posY = 0;
	private boolean settedPositions = false;
	PDDocument doc;
	/**
	 * Replaced only by a non-blank policy argument in a constructor.
	 */
	String policy = "RB";

	private byte[] byteArrayOriginalInputData = null;
	private byte[] byteArraySigned = null;

	/**
	 * Both arrays use -1 to mean unset; only a first value above zero counts as a position.
	 */
	private int[] replaceStampPos = { -1, -1 };
	private int[] stampPosition = { -1, -1 };

	private boolean invisibleSignature = false;
	private BatchSignatureContext batchSignatureContext;

	public WebIntegratedSignature(String parmPolicy, byte[] parmByteArrayOriginalInputData,
			BatchSignatureContext batchSignatureContext) {
		if (parmPolicy != null && !parmPolicy.trim().isEmpty()) {
			policy = parmPolicy;
		}
		setByteArrayOriginalInputData(parmByteArrayOriginalInputData);
		this.batchSignatureContext = batchSignatureContext;
	}

	/**
	 * Setting settedPositions here means makeSignature skips signaturePosition, so neither the
	 * white-area search nor the fixed-stamp position is applied.
	 */
	public WebIntegratedSignature(String parmPolicy, byte[] parmByteArrayOriginalInputData,
			BatchSignatureContext batchSignatureContext, int parmPosX, int parmPosY, int parmPage) {
		if (parmPolicy != null && !parmPolicy.trim().isEmpty()) {
			policy = parmPolicy;
		}
		posX = parmPosX;
		posY = parmPosY;
		actualPage = (parmPage - 1); // subtrai 1 porque a pagina comeca em 0
		settedPositions = true;
		setByteArrayOriginalInputData(parmByteArrayOriginalInputData);
		this.batchSignatureContext = batchSignatureContext;
	}

	/**
	 * Marks positions as set, so no stamp position is searched for even when
	 * parmInsivibleSignature is false.
	 */
	public WebIntegratedSignature(String parmPolicy, byte[] parmByteArrayOriginalInputData,
			boolean parmInsivibleSignature, BatchSignatureContext batchSignatureContext) {
		if (parmPolicy != null && !parmPolicy.trim().isEmpty()) {
			policy = parmPolicy;
		}
		settedPositions = true; // para nao tentar buscar position
		invisibleSignature = parmInsivibleSignature;
		setByteArrayOriginalInputData(parmByteArrayOriginalInputData);
		this.batchSignatureContext = batchSignatureContext;
	}

	/**
	 * Reached from makeSignature only when no position was given. It stores its result in posX,
	 * posY and actualPage for the SignerPDF call.
	 */
	private void signaturePosition() throws Exception {

		if (SerproSignerConfigurations.getInstance().isFixedStamp() && replaceStampPos[0] > 0) {
			// The configured values are scaled by 2.54 and truncated, so an x of 100 becomes 254.
			posX = (int) (replaceStampPos[0] * 2.54);
			posY = (int) (replaceStampPos[1] * 2.54);
			return;
		}

		if (settedPositions == true) {
			return;
		}

		// Ultima pagina <<<<
		actualPage = (doc.getNumberOfPages() - 1);
		// The search starts on the last page and moves toward the first. If no page has room,
		// the stamp goes on the first page and posX/posY keep their earlier values.
		PDFRenderer pdfRenderer = new PDFRenderer(doc);
		int hmax;
		int STAMPW = 145;
		int STAMPH = 60;
		int val;
		int color = 100;
		boolean ok = false;

		while (ok == false && actualPage >= 0) {

			BufferedImage img = pdfRenderer.renderImage(actualPage);
			// Drawing onto a TYPE_INT_BGR copy gives every pixel an RGB value that can be compared
			// with Color.WHITE.
			BufferedImage newImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_BGR);

			Graphics2D g2d = newImage.createGraphics();
			g2d.drawImage(img, 0, 0, null);

			int startX = newImage.getWidth() - 1;
			int startY = newImage.getHeight() - 1;

			// Varrendo quadrante direito, em baixo
			int imgPosX = startX;
			int imgPosY = startY;

			// Candidate corners run from the bottom-right pixel leftward and then upward, so the
			// lowest, right-most free area is found first.
			for (int y = startY; y > 1; y--) {

				for (int x = startX; x > 1; x--) {
					hmax = y - STAMPH;
					val = x - STAMPW;

					// procura uma area toda branca do tamanho do carimbo
					for ( int dy = y; dy > hmax && dy > 1 ; dy--) {
						// When x is 145 or less, val is not positive and no pixel is checked, so
						// ok keeps its false value and the candidate is rejected.
						for (int dx = x; dx > val && val > 0 && dx != 0 ; dx--)
						{
							try {
								color = newImage.getRGB(dx, dy);
							} catch (Exception ae) {
								logger.warn("valor de x: " + dx + " e y: " + dy);
							}
							if (color != Color.WHITE.getRGB()) {
								ok = false;
								break;
							} else {
								imgPosX = dx;
								imgPosY = dy;
								ok = true;
							}
						}
						if (ok == false) {
							break;
						}

					}
					if (ok == true) {
						// The last white pixel visited is the box's top-left corner, for example
						// (356, 641) in the case above.
						posX = imgPosX;
						posY = imgPosY;
						pdfRenderer = null;
						return;
					}

				}
			}
			actualPage--;
		}
		actualPage = 0;
		pdfRenderer = null;
	}

	public byte[] makeSignature() throws Exception {

		ByteArrayInputStream target = new ByteArrayInputStream(getByteArrayOriginalInputData());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n = 0;
		String msgErro = "";

		// A configured fixed stamp position is copied into replaceStampPos only when its x is
		// above zero, and signaturePosition then uses it.
		if (SerproSignerConfigurations.getInstance().isFixedStamp()) {
			stampPosition = SerproSignerConfigurations.getInstance().getStampPosition();
		}

		if (stampPosition[0] > 0) {
			replaceStampPos = stampPosition;
		}

		while ((n = target.read(buf)) >= 0) {
			baos.write(buf, 0, n);
		}
		byte[] bytes = baos.toByteArray();

		InputStream contentForPDF = null;
		contentForPDF = new ByteArrayInputStream(bytes);

		// This document serves only the position search; SignerPDF receives the original byte
		// array, not this loaded copy.
		doc = PDDocument.load(contentForPDF);

		pages = doc.getPages();

		// Se posicoes, nao tem primeira pagina nem ultima pagina
		if (!settedPositions) {
			try {
				signaturePosition();
			} catch (Exception e) {
				doc.close();
				throw e;
			}
		}

		boolean hasError = false;
		try {
			Main.showLoadingScreen("");
			SignerPDF sPDF;
			// The invisible variant takes no page or coordinates; the visible one passes the
			// 0-based page and the position chosen above.
			if (invisibleSignature) {
				sPDF = new SignerPDF(getByteArrayOriginalInputData(), policy, invisibleSignature, batchSignatureContext);
			} else {
				sPDF = new SignerPDF(getByteArrayOriginalInputData(), actualPage, posX, posY, policy,
						batchSignatureContext);
			}
			setByteArraySigned(sPDF.getSignerContent());
			Main.hideLoadingScreen();
			doc.close();
			return getByteArraySigned();
		} catch (IOException e) {
			logger.error(e.getMessage());
			msgErro = e.getMessage();
			Main.hideLoadingScreen();
			hasError = true;
		} catch (Throwable e1) {
			logger.error(e1.getMessage());
			msgErro = e1.getMessage();
			Main.hideLoadingScreen();
			hasError = true;
		} finally {
			if (!hasError) {
				Main.hideLoadingScreen();
			} else {
				logger.error("finally do WebIntegrated");
				doc.close();
				throw new Exception("Erro ao assinar " + msgErro);
			}

		}
		return getByteArraySigned();
	}

	public byte[] getByteArrayOriginalInputData() {
		return byteArrayOriginalInputData;
	}

	public void setByteArrayOriginalInputData(byte[] byteArrayOriginalInputData) {
		this.byteArrayOriginalInputData = byteArrayOriginalInputData;
	}

	public byte[] getByteArraySigned() {
		return byteArraySigned;
	}

	public void setByteArraySigned(byte[] byteArraySigned) {
		this.byteArraySigned = byteArraySigned;
	}
}
