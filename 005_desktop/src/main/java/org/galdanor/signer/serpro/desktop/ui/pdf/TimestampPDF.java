/*
 * Adds a document timestamp to a PDF. The constructor opens the file, adds a DocTimeStamp
 * signature dictionary with the ETSI.RFC3161 subfilter and saves incrementally to a new path.
 * During the save, PDFBox calls requestTimeStamp with the bytes to be covered. requestTimeStamp
 * sends those bytes in base64 to the TimeStamp command as a "raw" JSON request and returns the
 * decoded token, which PDFBox embeds. All the work happens in the constructor, so getStampedPath
 * refers to a finished file.
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.serpro.desktop.command.timestamp.TimeStamp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Carimbo do tempo de documento em um PDF (ETSI.RFC3161): o carimbo, pedido pelo comando
 * TimeStamp sobre o conteúdo do PDF, é gravado em "&lt;nome&gt;-time.pdf" ao lado do original.
 */
public class TimestampPDF {

	private final String stampedPath;

	public TimestampPDF(String fileName) throws Exception {
		// A final ".pdf" in any case is replaced, so "a/Doc.PDF" becomes "a/Doc-time.pdf".
		String replaced = fileName.replaceAll("(?i).pdf$", "-time.pdf");
		// When nothing was replaced, the suffix is appended, so "notes" becomes "notes-time.pdf".
		stampedPath = replaced.equals(fileName) ? fileName + "-time.pdf" : replaced;
		// try-with-resources closes both the document and the output stream, even when the
		// timestamp request fails.
		try (PDDocument document = PDDocument.load(new File(fileName));
				OutputStream out = new FileOutputStream(stampedPath)) {
			PDSignature signature = new PDSignature();
			signature.setType(COSName.DOC_TIME_STAMP);
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));
			// The lambda acts as the SignatureInterface. PDFBox calls it during saveIncremental
			// with the bytes outside the Contents placeholder and writes its return value into
			// that placeholder.
			document.addSignature(signature, content -> requestTimeStamp(IOUtils.toByteArray(content)));
			document.saveIncremental(out);
		}
	}

	/** Pede ao comando TimeStamp o carimbo do conteúdo (o usuário escolhe o certificado). */
	private byte[] requestTimeStamp(byte[] content) throws IOException {
		JsonObject request = new JsonObject();
		request.addProperty("type", "raw");
		request.addProperty("inputData", Base64Utils.base64Encode(content));
		try {
			JsonObject answer = JsonParser.parseString(new TimeStamp().doCommand(request.toString(), null))
					.getAsJsonObject();
			// A cancel becomes an IOException, which aborts the save and makes the constructor
			// throw.
			if (answer.get("actionCanceled").getAsBoolean()) {
				throw new IOException("Ação cancelada pelo usuário");
			}
			return Base64Utils.base64Decode(answer.get("signatureWithTimeStamp").getAsString());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public String getStampedPath() {
		return stampedPath;
	}
}
