package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.io.IOException;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;

/**
 * Assinatura de PDF no padrão brasileiro (PBAD, políticas PAdES da ICP-Brasil), com o selo
 * visível de SignerPDF. A política PAdES vale já na assinatura feita pelo construtor.
 */
public class SignerPDF_ITI extends SignerPDF {

	public SignerPDF_ITI(String fileName, String signedFile, int page, int x, int y, String typeSignature)
			throws IOException {
		super();
		sign(fileName, signedFile, page, x, y, typeSignature);
	}

	/** Assinatura em lote: sem o repositório do Windows (MSCAPI), reaproveita o driver da assinatura anterior. */
	public SignerPDF_ITI(String fileName, String signedFile, int page, int x, int y, String typeSignature,
			String reuseDriver) throws IOException {
		super();
		if (SerproSignerConfigurations.getInstance().isMsCAPIOff()) {
			SerproSignerConfigurations.getInstance().setLastDriverUsed(reuseDriver);
		}
		sign(fileName, signedFile, page, x, y, typeSignature);
	}

	private void sign(String fileName, String signedFile, int page, int x, int y, String typeSignature)
			throws IOException {
		isPAdES = true;
		posX = x;
		posY = y;
		this.page = page;
		setTypeSignature(typeSignature);
		doSigner(fileName, signedFile, page, null, PDFsignature(), false);
	}
}
