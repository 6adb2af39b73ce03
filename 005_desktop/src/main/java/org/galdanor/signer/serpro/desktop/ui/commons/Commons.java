/*
 * Runs the file-signing commands started from the UI and reports each outcome in a dialog.
 * SignOrdinaryFiles, SignXMLFiles and timeStamp each run one command. Each then passes through
 * canceled, which hides the loading screen and reports a cancel, and ends in either success or
 * error. The two signing paths also pass the certificate's expiry date to CertNotAfterWarn.
 * coSigner works differently: it asks for a .p7s and its content file, checks that they match with
 * CAdESChecker, signs the content as base64 and merges the new signer into the same .p7s through
 * addSigners. It lets cancels and failures propagate to its caller.
 */
package org.galdanor.signer.serpro.desktop.ui.commons;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.CollectionStore;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.command.signer.Sign;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.command.signer.SignResponse;
import org.galdanor.signer.serpro.desktop.command.xml.sign.RequestSignXML;
import org.galdanor.signer.serpro.desktop.command.xml.sign.ResponseSignXML;
import org.galdanor.signer.serpro.desktop.command.xml.sign.SignXML;
import org.galdanor.signer.serpro.desktop.utils.CertNotAfterWarn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assinaturas de arquivos feitas pelas telas (menu da bandeja e janela de opções): os comandos Sign
 * e SignXML escolhem o arquivo e gravam o resultado ao lado dele; aqui se mostra o resultado.
 */
public class Commons {

	private static final Logger logger = LoggerFactory.getLogger(Commons.class);

	private Commons() {
	}

	/** Assinatura CAdES de um arquivo, gravada em "&lt;arquivo&gt;.p7s" (anexada se o pedido disser). */
	public static void SignOrdinaryFiles(SignRequest request) {
		// Any Throwable, including Errors, is caught here, so a failure inside the command ends in
		// a logged error dialog instead of propagating.
		try {
			Sign sign = new Sign();
			SignResponse response = sign.doCommand(request);
			// canceled must run after every completed command because it is also where the loading
			// screen is hidden. The expiry warning follows only a signing that was not cancelled.
			if (!canceled(response.getActionCanceled())) {
				success("Assinatura gerada com sucesso: " + response.getSignature());
				CertNotAfterWarn.showWarn(sign.getCertExpDate());
			}
		} catch (Throwable e) {
			error("Erro ao assinar o arquivo", e);
		}
	}

	/** Assinatura XAdES de um arquivo XML, gravada em "&lt;arquivo&gt;_assinado.xml". */
	public static void SignXMLFiles(RequestSignXML request) {
		try {
			SignXML signXML = new SignXML();
			ResponseSignXML response = signXML.doCommand(request);
			if (!canceled(response.getActionCanceled())) {
				// Only the first entry of the response's signature list is shown to the user.
				success("Arquivo XML assinado com sucesso: " + response.getListOfSignatures().get(0));
				CertNotAfterWarn.showWarn(signXML.getCertExpDate());
			}
		} catch (Throwable e) {
			error("Erro ao assinar o arquivo XML", e);
		}
	}

	/** Carimbo do tempo de um arquivo (pedido do tipo "timeStampOnly"), gravado em "&lt;arquivo&gt;.timestamp.p7s". */
	public static void timeStamp(SignRequest request) {
		try {
			// No expiry warning follows a timestamp, so the Sign instance is not kept.
			SignResponse response = new Sign().doCommand(request);
			if (!canceled(response.getActionCanceled())) {
				success("Carimbo do tempo gerado com sucesso: " + response.getSignature());
			}
		} catch (Throwable e) {
			error("Erro ao gerar o carimbo do tempo", e);
		}
	}

	/**
	 * Acrescenta a assinatura do usuário a uma assinatura desanexada (.p7s) existente: pede a
	 * assinatura e o arquivo assinado, confere que a assinatura é desse arquivo, assina o arquivo e
	 * grava no mesmo .p7s as assinaturas anteriores mais a nova. Cancelamento e erros são lançados.
	 */
	public static void coSigner(SignRequest request) throws Throwable {
		// choose throws when a dialog is dismissed, so a cancel ends the method with an exception
		// before any file is read.
		File signatureFile = choose("Selecione a assinatura (.p7s) que será co-assinada",
				new FileNameExtensionFilter("Assinatura (.p7s)", "p7s", "P7S"), null);
		// The content chooser opens in the folder of the chosen signature.
		File contentFile = choose("Selecione o arquivo original da assinatura", null, signatureFile.getParentFile());

		byte[] signature = Files.readAllBytes(signatureFile.toPath());
		byte[] content = Files.readAllBytes(contentFile.toPath());
		// The loading screen covers only the verification, and the finally block hides it even
		// when the checker throws.
		Main.showLoadingScreen("");
		List<SignatureInformations> current;
		try {
			current = new CAdESChecker().checkDetachedSignature(content, signature);
		} finally {
			Main.hideLoadingScreen();
		}
		// A null or empty verification result is treated as a mismatch, and the method stops
		// before asking for a new signature.
		if (current == null || current.isEmpty()) {
			throw new Exception("A assinatura selecionada não corresponde ao arquivo informado.");
		}

		// The caller's type and file name are overwritten: the chosen content file is signed and
		// the CMS comes back in base64, which is decoded below for the merge.
		request.setType("file");
		request.setFileName(contentFile.getAbsolutePath());
		request.setOutputDataType("base64");
		Sign sign = new Sign();
		SignResponse response = sign.doCommand(request);
		// Here a cancel is thrown rather than shown, the same as in the file choosers, so the
		// caller decides how to report it.
		if (response.getActionCanceled()) {
			throw new Exception("Co-assinatura cancelada pelo usuário");
		}

		// The .p7s bytes read at the start are merged with the new signature and written back over
		// the same file, so its path stays the same.
		byte[] coSigned = addSigners(signature, Base64Utils.base64Decode(response.getSignature()));
		Files.write(signatureFile.toPath(), coSigned);
		logger.info("Co-assinatura gravada em " + signatureFile.getAbsolutePath());
		success("Co-assinatura gravada com sucesso: " + signatureFile.getAbsolutePath());
		CertNotAfterWarn.showWarn(sign.getCertExpDate());
	}

	/** A assinatura desanexada original com os assinantes e certificados de added acrescentados. */
	static byte[] addSigners(byte[] original, byte[] added) throws Exception {
		// The first structure keeps its encapsulated content state, attribute certificates and
		// CRLs. Only the signers and certificates are taken from the second.
		CMSSignedData first = new CMSSignedData(original);
		CMSSignedData second = new CMSSignedData(added);
		// Signers are concatenated with no duplicate check, with the original ones first.
		List<SignerInformation> signers = new ArrayList<>(first.getSignerInfos().getSigners());
		signers.addAll(second.getSignerInfos().getSigners());
		// getMatches(null) returns every certificate in the store. A certificate from the second
		// is added only when no equal one is already in the list, so a shared chain appears once.
		List<X509CertificateHolder> certificates = new ArrayList<>(first.getCertificates().getMatches(null));
		for (X509CertificateHolder certificate : second.getCertificates().getMatches(null)) {
			if (!certificates.contains(certificate)) {
				certificates.add(certificate);
			}
		}
		// replaceSigners rebuilds the SignerInfos along with the digest algorithm set.
		// replaceCertificatesAndCRLs then swaps in the merged certificates and keeps the first
		// structure's attribute certificates and CRLs.
		CMSSignedData result = CMSSignedData.replaceSigners(first, new SignerInformationStore(signers));
		result = CMSSignedData.replaceCertificatesAndCRLs(result, new CollectionStore<>(certificates),
				first.getAttributeCertificates(), first.getCRLs());
		return result.getEncoded();
	}

	/**
	 * coSigner is the only caller here. A cancel throws with the co-signing message, and the
	 * loading screen is hidden before the modal chooser opens.
	 */
	private static File choose(String title, FileNameExtensionFilter filter, File folder) throws Exception {
		JFileChooser chooser = new FileChooserSigner();
		chooser.setDialogTitle(title);
		// With a filter, the all-files option is removed, so only matching extensions can be
		// picked from the list.
		if (filter != null) {
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.addChoosableFileFilter(filter);
		}
		if (folder != null) {
			chooser.setCurrentDirectory(folder);
		}
		Main.hideLoadingScreen();
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			throw new Exception("Co-assinatura cancelada pelo usuário");
		}
		return chooser.getSelectedFile();
	}

	/**
	 * Hides the loading screen whatever the outcome, shows an information dialog only for a
	 * cancel, and returns its argument unchanged.
	 */
	private static boolean canceled(boolean canceled) {
		Main.hideLoadingScreen();
		if (canceled) {
			SignerDialog.showMessageDialog(null, "Ação cancelada pelo usuário", "Cancelado", JOptionPane.INFORMATION_MESSAGE);
		}
		return canceled;
	}

	private static void success(String message) {
		SignerDialog.showMessageDialog(null, message, "Sucesso", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Logs the full stack trace. The dialog shows the exception message, or a restart hint when
	 * the message is null or empty.
	 */
	private static void error(String title, Throwable e) {
		Main.hideLoadingScreen();
		logger.error(title + ": " + e.getMessage(), e);
		String message = e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage()
				: "Um erro inesperado ocorreu, reinicie o aplicativo.";
		SignerDialog.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
	}
}
