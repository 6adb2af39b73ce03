package org.galdanor.signer.serpro.desktop.ui;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.galdanor.signer.policy.impl.pades.pkcs7.impl.PAdESTimeStampSigner;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.ui.pdf.ScreenVerifyPdf.Assinatura;
import org.galdanor.signer.serpro.desktop.ui.pdf.ScreenVerifyPdf.StatusValidacao;
import org.galdanor.signer.serpro.desktop.ui.pdf.VerifyPDFTimeStamp;
import org.galdanor.signer.serpro.desktop.utils.DateUtils;
import org.galdanor.signer.timestamp.Timestamp;

/**
 * Validação de um carimbo do tempo: o de um PDF (carimbo de documento) ou um carimbo desanexado
 * (.p7s) com o arquivo a que se refere. O resultado aparece na tela de verificação de assinaturas.
 */
public class TimeStampInfo {

	private final String content;
	private final String timeStamp;
	private final VerifyPDFTimeStamp verifyPDF;

	public TimeStampInfo(String content, String timeStamp) {
		this.content = content;
		this.timeStamp = timeStamp;
		this.verifyPDF = null;
	}

	/** PDF já aberto por testSignature. */
	public TimeStampInfo(VerifyPDFTimeStamp verify) {
		this.content = null;
		this.timeStamp = null;
		this.verifyPDF = verify;
	}

	public void init() throws Exception {
		Assinatura assinatura;
		Main.showLoadingScreen("");
		try {
			Timestamp ts = verifyPDF != null ? verifyPDF.verifyTimeStamp()
					: new PAdESTimeStampSigner().checkTimeStampPDFWithContent(Files.readAllBytes(Paths.get(timeStamp)),
							Files.readAllBytes(Paths.get(content)));
			if (ts == null) {
				throw new Exception("O carimbo do tempo não é válido para o arquivo informado");
			}
			// a autoridade vem como nome X.500: mostra-se o seu CN
			String autoridade = String.valueOf(ts.getTimeStampAuthorityInfo()).replaceFirst("(?s).*CN=([^,]+).*", "$1");
			String data = DateUtils.formatarDataCarimbo(ts.getTimeStamp());
			assinatura = new Assinatura(autoridade, "Número de série: " + ts.getSerialNumber(),
					"Carimbo do tempo emitido em " + data, StatusValidacao.VALIDA, autoridade, null);
			assinatura.hasTimestamp = true;
			assinatura.timestampDate = data;
		} catch (Exception e) {
			assinatura = new Assinatura("Carimbo do Tempo", null, "(Data não disponível)", StatusValidacao.INVALIDA,
					"Autoridade não identificada", null, new ArrayList<>(Collections.singletonList(e.getMessage())));
		} finally {
			Main.hideLoadingScreen();
		}
		SignatureInfo.showResult(content,
				new ArrayList<>(Collections.singletonList(assinatura)));
	}
}
