package org.galdanor.signer.serpro.desktop.utils;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Autoridade de Registro (AR) que emitiu o certificado ICP-Brasil, lida das unidades (OU) do
 * titular: a AR aparece pelo CNPJ (14 dígitos) e pelo nome ("AR ...").
 */
public class ARInformationUtil {

	private ARInformationUtil() {
	}

	/** Nome da AR, ou null quando o certificado não o traz. */
	public static String getNameAR(X509Certificate cert) {
		for (String ou : unidades(cert)) {
			if (ou.toUpperCase().startsWith("AR ")) {
				return ou;
			}
		}
		return null;
	}

	/** CNPJ formatado da AR, ou null quando o certificado não o traz. */
	public static String getCnpjAR(X509Certificate cert) {
		for (String ou : unidades(cert)) {
			if (ou.matches("\\d{14}")) {
				return CpfCnpjUtils.formatCpfCnpj(ou);
			}
		}
		return null;
	}

	private static String[] unidades(X509Certificate cert) {
		RDN[] rdns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.OU);
		String[] values = new String[rdns.length];
		for (int i = 0; i < rdns.length; i++) {
			values[i] = IETFUtils.valueToString(rdns[i].getFirst().getValue()).trim();
		}
		return values;
	}
}
