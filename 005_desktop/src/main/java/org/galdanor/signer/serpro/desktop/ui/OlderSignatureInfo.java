package org.galdanor.signer.serpro.desktop.ui;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;

/**
 * Validação das assinaturas feitas pela versão Applet do Assinador, em que o .p7s traz, como
 * conteúdo, a assinatura desanexada do arquivo original.
 */
public class OlderSignatureInfo extends SignatureInfo {

	public OlderSignatureInfo(String content, String signature) {
		super(content, signature);
	}

	@Override
	protected List<SignatureInformations> check(CAdESChecker checker, byte[] signatureBytes) throws Exception {
		byte[] innerSignature = checker.getAttached(signatureBytes, false).getExtractedContent();
		return checker.checkDetachedSignature(Files.readAllBytes(Paths.get(content)), innerSignature);
	}
}
