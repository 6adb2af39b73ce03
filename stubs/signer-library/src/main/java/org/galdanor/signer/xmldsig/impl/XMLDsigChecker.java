// Stand-in for the outside signer library (not served by any registry): checker of plain XML signatures (XML-DSig,
// no policy) on the JDK's javax.xml.crypto; the XAdES checker builds on its validate method.
package org.galdanor.signer.xmldsig.impl;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.core.crl.CRLValidator;
import org.galdanor.signer.core.exception.CertificateValidatorCRLException;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.policy.impl.xades.util.DocumentUtils;
import org.galdanor.signer.xmldsig.Checker;
import org.galdanor.signer.xmldsig.XMLSignatureInformations;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLDsigChecker implements Checker {

	private final List<XMLSignatureInformations> signaturesInfo = new ArrayList<>();

	@Override
	public boolean check(String xml) {
		return check(DocumentUtils.parseXML(xml));
	}

	@Override
	public boolean check(byte[] xml) {
		return check(DocumentUtils.parseXML(xml));
	}

	@Override
	public boolean check(boolean isFile, String path) {
		return check(isFile ? DocumentUtils.loadXMLDocument(path) : DocumentUtils.parseXML(path));
	}

	@Override
	public List<XMLSignatureInformations> getSignaturesInfo() {
		return signaturesInfo;
	}

	private boolean check(Document doc) {
		signaturesInfo.clear();
		for (Element element : signatures(doc)) {
			XMLSignatureInformations info = new XMLSignatureInformations();
			if (validate(element, null, null, info) != null) {
				checkCertificate(info, null);
			}
			signaturesInfo.add(info);
		}
		return valid(signaturesInfo);
	}

	/** True when there is at least one signature and none has errors. */
	public static boolean valid(List<? extends XMLSignatureInformations> infos) {
		return !infos.isEmpty() && infos.stream().allMatch(i -> i.getValidatorErrors().isEmpty());
	}

	/** Every ds:Signature element of the document, at any depth. */
	public static List<Element> signatures(Document doc) {
		NodeList list = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		List<Element> result = new ArrayList<>();
		for (int i = 0; i < list.getLength(); i++) {
			result.add((Element) list.item(i));
		}
		return result;
	}

	/**
	 * Checks one ds:Signature: its value over SignedInfo with the key of the certificate in KeyInfo, each reference
	 * (a reference to a URI outside the document against content, one without URI against digest); sets the signer's
	 * certificate and chain. Errors go to info. Returns the unmarshalled signature, null when it can't be read or names
	 * no certificate.
	 */
	public static XMLSignature validate(Element element, byte[] content, byte[] digest, XMLSignatureInformations info) {
		LinkedList<String> errors = info.getValidatorErrors();
		try {
			DOMValidateContext ctx = new DOMValidateContext(new KeySelector() {
				@Override
				public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) {
					return signer(certificates(keyInfo))::getPublicKey; // validate returns first when there is no signer
				}
			}, element);
			registerIds(ctx, element.getOwnerDocument().getDocumentElement());
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			ctx.setURIDereferencer((ref, context) -> {
				String uri = ref.getURI();
				if (uri == null || uri.isEmpty() || uri.startsWith("#")) {
					return fac.getURIDereferencer().dereference(ref, context);
				}
				if (content == null) {
					throw new URIReferenceException("o conteúdo assinado '" + uri + "' não foi informado");
				}
				return new OctetStreamData(new ByteArrayInputStream(content), uri, null);
			});
			XMLSignature signature = fac.unmarshalXMLSignature(ctx);
			List<X509Certificate> certificates = certificates(signature.getKeyInfo());
			X509Certificate signer = signer(certificates);
			if (signer == null) {
				errors.add("A assinatura não contém o certificado do assinante");
				info.setInvalidSignature(true);
				return null;
			}
			info.setIcpBrasilcertificate(new BasicCertificate(signer));
			info.setChain(CAManager.getInstance().getCertificateChain(signer, certificates));
			if (!signature.getSignatureValue().validate(ctx)) {
				errors.add("Assinatura inválida: o valor da assinatura não confere com o certificado do assinante");
			}
			for (Reference ref : signature.getSignedInfo().getReferences()) {
				String name = ref.getURI() == null ? "ao resumo (hash)" : "'" + ref.getURI() + "'";
				try {
					boolean ok = ref.getURI() == null ? Arrays.equals(ref.getDigestValue(), digest) : ref.validate(ctx);
					if (!ok) {
						errors.add("O conteúdo assinado foi alterado: a referência " + name + " não confere com a assinatura");
					}
				} catch (Exception e) {
					errors.add("Não foi possível verificar a referência " + name + ": " + e.getMessage());
				}
			}
			info.setInvalidSignature(!errors.isEmpty());
			return signature;
		} catch (Exception e) {
			errors.add("Erro na validação da assinatura XML: " + e.getMessage());
			info.setInvalidSignature(true);
			return null;
		}
	}

	/**
	 * Trust, validity and CRL of the signer's chain (set by validate). A certificate expired now is only a warning; with a
	 * timestamp inside its validity, the warning says the timestamp preserves the signature.
	 */
	public static void checkCertificate(XMLSignatureInformations info, Date stamped) {
		LinkedList<X509Certificate> chain = info.getChain();
		X509Certificate signer = chain.getFirst();
		if (!CAManager.getInstance().isTrusted(chain)) {
			info.getValidatorErrors().add("O certificado do assinante não pertence a nenhuma cadeia confiável (não é ICP-Brasil)");
		}
		if (signer.getNotAfter().before(new Date())) {
			String until = new SimpleDateFormat("dd/MM/yyyy").format(signer.getNotAfter());
			info.getValidatorWarnins().add(stamped != null && !stamped.after(signer.getNotAfter()) && !stamped.before(signer.getNotBefore())
					? "O certificado do assinante está atualmente expirado (em " + until
							+ "), mas era válido no momento da assinatura: o carimbo de tempo preserva a assinatura"
					: "O certificado do assinante está fora da data de validade: expirado em " + until);
		}
		for (int i = 0; ConfigurationRepo.getInstance().isValidateLCR() && i + 1 < chain.size(); i++) {
			try {
				Date revoked = CRLValidator.revocationDate(chain.get(i), chain.get(i + 1));
				if (revoked != null) {
					info.getValidatorErrors().add("O certificado " + new BasicCertificate(chain.get(i)).getName() + " foi revogado em "
							+ new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(revoked));
				}
			} catch (CertificateValidatorCRLException e) {
				info.getValidatorWarnins().add(e.getMessage());
			}
		}
		info.setInvalidSignature(!info.getValidatorErrors().isEmpty());
	}

	/** The certificates of the X509Data in KeyInfo. */
	private static List<X509Certificate> certificates(KeyInfo keyInfo) {
		List<X509Certificate> result = new ArrayList<>();
		if (keyInfo != null) {
			for (Object data : keyInfo.getContent()) {
				if (data instanceof X509Data) {
					for (Object o : ((X509Data) data).getContent()) {
						if (o instanceof X509Certificate) {
							result.add((X509Certificate) o);
						}
					}
				}
			}
		}
		return result;
	}

	/** The end-entity certificate (the first one that is not a CA), else the first one. */
	private static X509Certificate signer(List<X509Certificate> certificates) {
		return certificates.stream().filter(c -> c.getBasicConstraints() < 0).findFirst()
				.orElse(certificates.isEmpty() ? null : certificates.get(0));
	}

	/** Id attributes (Id, ID, id) of every element, so that references "#..." find them. */
	private static void registerIds(DOMValidateContext ctx, Element element) {
		for (String name : new String[] { "Id", "ID", "id" }) {
			if (element.hasAttributeNS(null, name)) {
				ctx.setIdAttributeNS(element, null, name);
			}
		}
		for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				registerIds(ctx, (Element) n);
			}
		}
	}
}
