package org.galdanor.signer.serpro.desktop.utils;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * CPF e CNPJ dos certificados ICP-Brasil (campos otherName do subjectAltName ou nome do titular) e
 * sua formatação.
 */
public class CpfCnpjUtils {

	/** otherName da pessoa física: data de nascimento (8) seguida do CPF (11). */
	private static final String OID_PF = "2.16.76.1.3.1";
	/** otherName do responsável pela pessoa jurídica: data de nascimento (8) seguida do CPF (11). */
	private static final String OID_PJ_RESPONSAVEL = "2.16.76.1.3.4";

	private static final Pattern CPF_NO_NOME = Pattern.compile("CN=[^,:]*:(\\d{11})(?:[,\\s]|$)");

	private CpfCnpjUtils() {
	}

	/** CPF formatado a partir do otherName de pessoa física, ou null quando não há. */
	public static String extractCpfFromOtherNameDirect(X509Certificate cert) {
		return formatCpfCnpj(cpfFromOtherName(cert, OID_PF));
	}

	/** CPF formatado do titular ou, em certificado de pessoa jurídica, do responsável; null quando não há. */
	public static String extractCpfFromCertificate(X509Certificate cert) {
		String cpf = cpfFromOtherName(cert, OID_PF);
		return formatCpfCnpj(cpf != null ? cpf : cpfFromOtherName(cert, OID_PJ_RESPONSAVEL));
	}

	/** CPF formatado que segue o nome no CN ("CN=FULANO:12345678901"), ou null. */
	public static String extractCpfFromSubject(String subject) {
		if (subject == null) {
			return null;
		}
		Matcher m = CPF_NO_NOME.matcher(subject);
		return m.find() ? formatCpfCnpj(m.group(1)) : null;
	}

	/** 11 dígitos como CPF (000.000.000-00), 14 como CNPJ (00.000.000/0000-00); outros valores como vieram. */
	public static String formatCpfCnpj(String value) {
		if (value == null) {
			return null;
		}
		String d = value.replaceAll("\\D", "");
		if (d.length() == 11) {
			return d.replaceFirst("(\\d{3})(\\d{3})(\\d{3})(\\d{2})", "$1.$2.$3-$4");
		}
		if (d.length() == 14) {
			return d.replaceFirst("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})", "$1.$2.$3/$4-$5");
		}
		return value;
	}

	/** Valor do otherName indicado no subjectAltName do certificado, ou null. */
	static String otherName(X509Certificate cert, String oid) {
		byte[] ext = cert.getExtensionValue(Extension.subjectAlternativeName.getId());
		if (ext == null) {
			return null;
		}
		try {
			GeneralNames names = GeneralNames
					.getInstance(ASN1OctetString.getInstance(ext).getOctets());
			for (GeneralName name : names.getNames()) {
				if (name.getTagNo() != GeneralName.otherName) {
					continue;
				}
				ASN1Sequence seq = ASN1Sequence.getInstance(name.getName());
				if (!ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0)).getId().equals(oid)) {
					continue;
				}
				ASN1Primitive value = ASN1TaggedObject.getInstance(seq.getObjectAt(1)).getExplicitBaseObject()
						.toASN1Primitive();
				if (value instanceof ASN1OctetString) {
					return new String(((ASN1OctetString) value).getOctets(), "ISO-8859-1");
				}
				if (value instanceof ASN1String) {
					return ((ASN1String) value).getString();
				}
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
		return null;
	}

	private static String cpfFromOtherName(X509Certificate cert, String oid) {
		String value = otherName(cert, oid);
		if (value == null || value.length() < 19) {
			return null;
		}
		String cpf = value.substring(8, 19);
		return cpf.matches("\\d{11}") && !cpf.equals("00000000000") ? cpf : null;
	}
}
