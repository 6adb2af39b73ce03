package org.galdanor.signer.serpro.desktop.utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.galdanor.signer.serpro.desktop.CertificateExpiring;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;

/**
 * Depois de uma assinatura, avisa que o certificado usado vence em breve (CertificateExpiring),
 * a não ser que o usuário tenha pedido para não ser avisado.
 */
public class CertNotAfterWarn {

	/** Dias antes do vencimento a partir dos quais o aviso aparece. */
	static final long DAYS_TO_WARN = 30;

	private CertNotAfterWarn() {
	}

	public static void showWarn(Date certNotAfter) {
		if (certNotAfter == null || SerproSignerConfigurations.getInstance().getCertificateDateExpNoShow() != null) {
			return;
		}
		long daysLeft = TimeUnit.MILLISECONDS.toDays(certNotAfter.getTime() - System.currentTimeMillis());
		if (daysLeft <= DAYS_TO_WARN) {
			new CertificateExpiring(certNotAfter, daysLeft).setVisible(true);
		}
	}
}
