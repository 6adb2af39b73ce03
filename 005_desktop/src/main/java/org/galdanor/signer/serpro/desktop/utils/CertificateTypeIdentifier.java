/*
 * Classifies each signature of a PDF for the verification screen. For every signature dictionary,
 * it takes the signer certificate from the CMS in Contents and tags it with each certificate type
 * it matches. It then picks one platform from the dictionary text and the certificate names.
 * Results are keyed by the signature's position, starting at 1. A signature whose CMS cannot be
 * read still gets an entry, with no types and with the platform decided only from the dictionary
 * text and reason.
 */
package org.galdanor.signer.serpro.desktop.utils;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.galdanor.signer.core.extension.BasicCertificate;

/**
 * Tipo do certificado (ICP-Brasil, selo eletrônico, gov.br, NeoSigner) e plataforma que fez cada
 * assinatura de um PDF, para os ícones e textos da tela de verificação.
 */
public class CertificateTypeIdentifier {

	/** Prefixo das políticas de certificado da ICP-Brasil. */
	private static final String ICP_BRASIL_POLICIES = "2.16.76.1.2.";
	/** Motivo que o Assinador grava nas assinaturas de PDF. */
	private static final String MOTIVO_ASSINADOR = "Assinador Digital";

	/**
	 * A certificate can carry several of these types. OUTRO appears only when no other type
	 * matched.
	 */
	public enum CertificateType {
		ICP_BRASIL, SELO_ELETRONICO, GOV_BR, NEOSIGNER, OUTRO
	}

	/**
	 * Exactly one platform is chosen per signature: the first test in platform that matches.
	 */
	public enum SignaturePlatform {
		NEOSIGNER, ASSINADOR_SERPRO, SERPRO_ID, GOV_BR, DOCUSIGN, UNKNOWN
	}

	public static class SignatureInfo {

		private final SignaturePlatform platform;
		private final List<CertificateType> certificateTypes;

		SignatureInfo(SignaturePlatform platform, List<CertificateType> certificateTypes) {
			this.platform = platform;
			this.certificateTypes = certificateTypes;
		}

		public SignaturePlatform getPlatform() {
			return platform;
		}

		public List<CertificateType> getCertificateTypes() {
			return certificateTypes;
		}
	}

	private CertificateTypeIdentifier() {
	}

	/** Uma entrada por assinatura do PDF, numeradas a partir de 1 na ordem do documento. */
	public static Map<Integer, SignatureInfo> identifyCertificatesInPdf(File pdf) throws IOException {
		Map<Integer, SignatureInfo> result = new HashMap<>();
		try (PDDocument document = PDDocument.load(pdf)) {
			int index = 1;
			for (PDSignature signature : document.getSignatureDictionaries()) {
				X509Certificate cert = signerCertificate(signature);
				List<CertificateType> types = new ArrayList<>();
				// When no certificate can be read, types stays empty rather than holding OUTRO.
				// OUTRO marks a readable certificate of unknown kind.
				if (cert != null) {
					types = certificateTypes(cert);
				}
				result.put(index++, new SignatureInfo(platform(signature, cert), types));
			}
		}
		return result;
	}

	/** Certificados emitidos para a plataforma NeoSigner (NeoID). */
	public static boolean isNeoSigner(X509Certificate cert) {
		// The issuer and subject names are concatenated and lowercased, so "NeoID" anywhere in
		// either one matches.
		String names = (cert.getIssuerX500Principal().getName() + cert.getSubjectX500Principal().getName()).toLowerCase();
		return names.contains("neosigner") || names.contains("neoid");
	}

	private static boolean isGovBr(X509Certificate cert) {
		String issuer = cert.getIssuerX500Principal().getName().toLowerCase();
		// Only the issuer counts here, and it must contain "gov.br" or "gov-br" in any case.
		return issuer.contains("gov.br") || issuer.contains("gov-br");
	}

	private static List<CertificateType> certificateTypes(X509Certificate cert) {
		List<CertificateType> types = new ArrayList<>();
		// The checks are independent and run in a fixed order. A certificate passing both the
		// ICP-Brasil and gov.br tests gets [ICP_BRASIL, GOV_BR].
		if (new BasicCertificate(cert).hasCertificateSE()) {
			types.add(CertificateType.SELO_ELETRONICO);
		}
		if (isIcpBrasil(cert)) {
			types.add(CertificateType.ICP_BRASIL);
		}
		if (isGovBr(cert)) {
			types.add(CertificateType.GOV_BR);
		}
		if (isNeoSigner(cert)) {
			types.add(CertificateType.NEOSIGNER);
		}
		if (types.isEmpty()) {
			types.add(CertificateType.OUTRO);
		}
		return types;
	}

	/** Política de certificado da ICP-Brasil, ou CPF / CNPJ nos campos otherName da ICP-Brasil. */
	private static boolean isIcpBrasil(X509Certificate cert) {
		// getExtensionValue returns the DER OCTET STRING wrapper, so the value is unwrapped before
		// the policies are parsed.
		byte[] ext = cert.getExtensionValue(Extension.certificatePolicies.getId());
		if (ext != null) {
			for (PolicyInformation policy : CertificatePolicies
					.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getPolicyInformation()) {
				// Any policy identifier under the ICP-Brasil prefix is enough; the first match
				// returns at once.
				if (policy.getPolicyIdentifier().getId().startsWith(ICP_BRASIL_POLICIES)) {
					return true;
				}
			}
		}
		// Without such a policy, an otherName with either of these two OIDs in the subject
		// alternative name is enough.
		return CpfCnpjUtils.otherName(cert, "2.16.76.1.3.1") != null || CpfCnpjUtils.otherName(cert, "2.16.76.1.3.3") != null;
	}

	private static SignaturePlatform platform(PDSignature signature, X509Certificate cert) {
		// Prop_Build may be absent, in which case it adds nothing. When present, its toString is
		// searched as plain text together with the filter and the signer name.
		COSDictionary app = signature.getCOSObject().getCOSDictionary(COSName.getPDFName("Prop_Build"));
		String text = (signature.getFilter() + " " + signature.getName() + " " + (app == null ? "" : app.toString()))
				.toLowerCase();
		// The order of these tests sets precedence: a DocuSign mark in the dictionary wins over
		// every certificate test, and the reason is checked last.
		if (text.contains("docusign")) {
			return SignaturePlatform.DOCUSIGN;
		}
		if (cert != null && isNeoSigner(cert)) {
			return SignaturePlatform.NEOSIGNER;
		}
		if (cert != null && isGovBr(cert)) {
			return SignaturePlatform.GOV_BR;
		}
		if (cert != null && cert.getIssuerX500Principal().getName().toLowerCase().contains("serproid")) {
			return SignaturePlatform.SERPRO_ID;
		}
		// An exact, case-sensitive comparison with the reason the Assinador writes into its PDF
		// signatures.
		if (MOTIVO_ASSINADOR.equals(signature.getReason())) {
			return SignaturePlatform.ASSINADOR_SERPRO;
		}
		return SignaturePlatform.UNKNOWN;
	}

	private static X509Certificate signerCertificate(PDSignature signature) {
		try {
			// Any failure here is caught and yields null, for example a missing Contents entry, a
			// value that is not CMS, or no signers.
			COSString contents = (COSString) signature.getCOSObject().getDictionaryObject(COSName.CONTENTS);
			CMSSignedData cms = new CMSSignedData(contents.getBytes());
			// Only the first SignerInfo is used. Its certificate is found by matching the signer
			// identifier against the embedded certificates.
			SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
			@SuppressWarnings("unchecked")
			Collection<X509CertificateHolder> matches = cms.getCertificates().getMatches(signer.getSID());
			return matches.isEmpty() ? null : new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
		} catch (Exception e) {
			return null;
		}
	}
}
