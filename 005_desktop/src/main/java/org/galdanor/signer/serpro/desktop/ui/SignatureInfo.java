package org.galdanor.signer.serpro.desktop.ui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.AppVersion;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.ui.pdf.ScreenVerifyPdf;
import org.galdanor.signer.serpro.desktop.ui.pdf.ScreenVerifyPdf.Assinatura;
import org.galdanor.signer.serpro.desktop.ui.pdf.ScreenVerifyPdf.InfoDocumento;
import org.galdanor.signer.serpro.desktop.ui.pdf.ScreenVerifyPdf.StatusValidacao;
import org.galdanor.signer.serpro.desktop.ui.pdf.ScreenVerifyPdfAdapter;
import org.galdanor.signer.serpro.desktop.ui.pdf.VerifyPDFSignature;
import org.galdanor.signer.serpro.desktop.utils.HashUtils;

/**
 * Validação de assinaturas CAdES (arquivo .p7s anexado, ou .p7s desanexado com o arquivo original)
 * e PAdES (PDF assinado). O resultado aparece na tela de verificação de assinaturas
 * (ScreenVerifyPdf, montada por ScreenVerifyPdfAdapter).
 */
public class SignatureInfo {

	protected final String content;
	protected final String signature;
	private final VerifyPDFSignature verifyPDF;

	/** Assinatura com o conteúdo anexado. */
	public SignatureInfo(String attachedSignature) {
		this(null, attachedSignature, null);
	}

	/** Assinatura desanexada e o arquivo assinado. */
	public SignatureInfo(String content, String signature) {
		this(content, signature, null);
	}

	/** PDF assinado, já aberto por testSignature. */
	public SignatureInfo(VerifyPDFSignature verify) {
		this(null, verify.getFileName(), verify);
	}

	private SignatureInfo(String content, String signature, VerifyPDFSignature verifyPDF) {
		this.content = content;
		this.signature = signature;
		this.verifyPDF = verifyPDF;
	}

	public void init() throws Exception {
		Main.showLoadingScreen("");
		ScreenVerifyPdfAdapter adapter;
		try {
			if (verifyPDF != null) {
				verifyPDF.finishVerification();
				adapter = ScreenVerifyPdfAdapter.fromPDFFile(signature);
			} else {
				List<SignatureInformations> result = check(new CAdESChecker(), Files.readAllBytes(Paths.get(signature)));
				if (result == null || result.isEmpty()) {
					result = new ArrayList<>();
					result.add(invalid("A assinatura não é válida ou não corresponde ao arquivo informado."));
				}
				// o documento validado: o arquivo original, ou o .p7s que o traz anexado
				String document = content != null ? content : signature;
				adapter = new ScreenVerifyPdfAdapter(result, new File(document).getName());
				adapter.getInfoDocumento().hashSha256 = HashUtils.calculateSHA256(document);
			}
		} finally {
			Main.hideLoadingScreen();
		}
		adapter.showScreen();
	}

	/** Verifica a assinatura lida do arquivo .p7s. */
	protected List<SignatureInformations> check(CAdESChecker checker, byte[] signatureBytes) throws Exception {
		if (content == null) {
			return checker.checkAttachedSignature(signatureBytes);
		}
		return checker.checkDetachedSignature(Files.readAllBytes(Paths.get(content)), signatureBytes);
	}

	private static SignatureInformations invalid(String message) {
		SignatureInformations info = new SignatureInformations();
		LinkedList<String> errors = new LinkedList<>();
		errors.add(message);
		info.setValidatorErrors(errors);
		info.setInvalidSignature(true);
		return info;
	}

	/**
	 * Mostra na tela de verificação as assinaturas já convertidas (XML e carimbo do tempo): a
	 * validação geral é inválida se alguma for inválida, indeterminada se alguma for indeterminada.
	 * Sem o caminho do arquivo (PDF já aberto), o relatório não traz nome nem resumo do arquivo.
	 */
	static void showResult(String fileName, List<Assinatura> assinaturas) throws Exception {
		StatusValidacao status = StatusValidacao.VALIDA;
		for (Assinatura a : assinaturas) {
			if (a.status == StatusValidacao.INVALIDA) {
				status = StatusValidacao.INVALIDA;
			} else if (a.status == StatusValidacao.INDETERMINADA && status == StatusValidacao.VALIDA) {
				status = StatusValidacao.INDETERMINADA;
			}
		}
		String validacao = new SimpleDateFormat("dd/MM/yyyy 'às' HH:mm").format(new Date());
		InfoDocumento info = fileName == null ? new InfoDocumento("Documento PDF", validacao, null)
				: new InfoDocumento(new File(fileName).getName(), validacao, HashUtils.calculateSHA256(fileName));
		info.versaoAssinador = AppVersion.version;
		new ScreenVerifyPdf(status, info, assinaturas).setVisible(true);
	}
}
