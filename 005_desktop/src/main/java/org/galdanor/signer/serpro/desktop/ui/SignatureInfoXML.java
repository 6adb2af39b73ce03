/*
 * Runs verifySignature, turns each returned signature information into an Assinatura row, and
 * passes the rows with the file name to SignatureInfo.showResult, which sets the overall status.
 * The loading screen is hidden in finally, and a verification exception still propagates.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.policy.impl.xades.XMLSignatureInformations;
import org.galdanor.signer.policy.impl.xades.util.PolicyUtils;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.ui.pdf.ScreenVerifyPdf.Assinatura;
import org.galdanor.signer.serpro.desktop.ui.pdf.ScreenVerifyPdf.StatusValidacao;
import org.galdanor.signer.serpro.desktop.utils.CpfCnpjUtils;
import org.galdanor.signer.serpro.desktop.utils.DateUtils;
import org.galdanor.signer.serpro.desktop.utils.StringUtil;
import org.galdanor.signer.timestamp.Timestamp;

/**
 * Validação das assinaturas (XAdES) de um arquivo XML, mostrada na tela de verificação de
 * assinaturas: uma assinatura com erros é inválida; os avisos aparecem como observações.
 */
public class SignatureInfoXML {

	private final VerifyXMLSignature verify;

	public SignatureInfoXML(VerifyXMLSignature verify) {
		this.verify = verify;
	}

	public void init() throws Exception {
		Main.showLoadingScreen("");
		List<Assinatura> assinaturas = new ArrayList<>();
		try {
			for (XMLSignatureInformations info : verify.verifySignature()) {
				assinaturas.add(convert(info));
			}
		} finally {
			Main.hideLoadingScreen();
		}
		SignatureInfo.showResult(verify.getFileName(), assinaturas);
	}

	private Assinatura convert(XMLSignatureInformations info) throws Exception {
		// These defaults stay when the certificate data is missing; cpf stays null when the chain
		// is empty.
		String nome = "Certificado não identificado";
		String cpf = null;
		String emissor = "Emissor não identificado";
		List<X509Certificate> chain = new ArrayList<>();
		if (info.getChain() != null) {
			for (X509Certificate cert : info.getChain()) {
				chain.add(cert);
			}
		}
		BasicCertificate bc = info.getIcpBrasilcertificate();
		if (bc != null) {
			nome = StringUtil.removeCPFfromName(bc.getName());
		}
		if (!chain.isEmpty()) {
			cpf = CpfCnpjUtils.extractCpfFromCertificate(chain.get(0));
			// The issuer name comes from the second chain entry, or from the only one in a
			// one-element chain. A chain of 3 uses index 1, and a chain of 1 uses index 0.
			emissor = new BasicCertificate(chain.get(chain.size() > 1 ? 1 : 0)).getName();
		}
		String data = info.getSignDateGMT() != null ? "Assinatura realizada em " + info.getSignDateGMT()
				: "(Data não disponível)";
		// An empty error list counts as no errors: only a non-empty list makes the signature
		// INVALIDA. Warnings never change the status.
		List<String> erros = info.getValidatorErrors() == null || info.getValidatorErrors().isEmpty() ? null
				: new ArrayList<>(info.getValidatorErrors());
		Assinatura assinatura = new Assinatura(nome, cpf, data,
				erros == null ? StatusValidacao.VALIDA : StatusValidacao.INVALIDA, emissor, null, erros);
		if (info.getValidatorWarnins() != null && !info.getValidatorWarnins().isEmpty()) {
			assinatura.observacoes = new ArrayList<>(info.getValidatorWarnins());
		}
		Timestamp timestamp = info.getTimeStampSigner();
		if (timestamp != null && timestamp.getTimeStamp() != null) {
			assinatura.hasTimestamp = true;
			assinatura.timestampDate = DateUtils.formatarDataCarimbo(timestamp.getTimeStamp());
		}
		if (info.getSignaturePolicy() != null) {
			String oid = info.getSignaturePolicy().getIdentifier();
			// The identifier is cut after its last colon before the lookup, so "a:b:1.2.3" gives
			// "1.2.3". An identifier without a colon is used whole.
			assinatura.signaturePolicy = PolicyUtils.getPolicyByOid(oid.substring(oid.lastIndexOf(':') + 1)).name();
		}
		return assinatura;
	}
}
