package org.galdanor.signer.serpro.desktop.validation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * Procura alterações feitas num PDF depois da última assinatura: cada assinatura cobre o arquivo
 * até o fim do seu intervalo assinado (ByteRange); bytes além do intervalo da última assinatura
 * são uma atualização incremental que nenhuma assinatura cobre.
 */
public class PdfContentAnalyzer {

	/**
	 * Descrições das alterações encontradas (lista vazia quando não há). O conteúdo do PDF vem de
	 * pdfBytes ou, se for null, do arquivo em path.
	 */
	public List<String> detectIncrementalChanges(PDDocument document, byte[] pdfBytes, String path)
			throws IOException {
		List<String> changes = new ArrayList<>();
		byte[] pdf = pdfBytes != null ? pdfBytes : Files.readAllBytes(Paths.get(path));
		long signedEnd = 0;
		for (PDSignature signature : document.getSignatureDictionaries()) {
			int[] range = signature.getByteRange();
			if (range != null && range.length >= 2) {
				signedEnd = Math.max(signedEnd, (long) range[range.length - 2] + range[range.length - 1]);
			}
		}
		if (signedEnd == 0) {
			return changes;
		}
		long end = pdf.length;
		// espaços e quebras de linha depois do %%EOF não alteram o documento
		while (end > signedEnd && Character.isWhitespace(pdf[(int) end - 1])) {
			end--;
		}
		if (end > signedEnd) {
			changes.add("Conteúdo acrescentado ao documento após a última assinatura (" + (end - signedEnd) + " bytes)");
		}
		return changes;
	}
}
