// Stand-in for the outside signer library (not served by any registry): XAdES checker (ICP-Brasil policies) on the
// JDK's javax.xml.crypto.
package org.galdanor.signer.policy.impl.xades.xml.impl;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.datatype.DatatypeFactory;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.xades.XMLSignatureInformations;
import org.galdanor.signer.policy.impl.xades.util.DocumentUtils;
import org.galdanor.signer.policy.impl.xades.util.PolicyUtils;
import org.galdanor.signer.timestamp.TimeStampClient;
import org.galdanor.signer.timestamp.Timestamp;
import org.galdanor.signer.xmldsig.impl.XMLDsigChecker;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLChecker {

	private final List<XMLSignatureInformations> signaturesInfo = new ArrayList<>();

	/** XML text with enveloped signatures. */
	public boolean check(String xml) {
		return check(DocumentUtils.parseXML(xml), null, null);
	}

	public boolean check(byte[] xml) {
		return check(DocumentUtils.parseXML(xml), null, null);
	}

	/** The file at path, or (isFile false) path holds the XML itself. */
	public boolean check(boolean isFile, String path) {
		return check(isFile ? DocumentUtils.loadXMLDocument(path) : DocumentUtils.parseXML(path), null, null);
	}

	/** A signature document over content kept apart. */
	public boolean check(byte[] content, byte[] signatureXml) {
		return check(DocumentUtils.parseXML(signatureXml), content, null);
	}

	/** A signature document over a digest computed elsewhere. */
	public boolean checkHash(byte[] digest, byte[] signatureXml) {
		return check(DocumentUtils.parseXML(signatureXml), null, digest);
	}

	/** One entry per ds:Signature of the last document checked; never null. */
	public List<XMLSignatureInformations> getSignaturesInfo() {
		return signaturesInfo;
	}

	private boolean check(Document doc, byte[] content, byte[] digest) {
		signaturesInfo.clear();
		for (Element element : XMLDsigChecker.signatures(doc)) {
			XMLSignatureInformations info = new XMLSignatureInformations();
			Element qp = null;
			for (Element object : children(element, XMLSignature.XMLNS, "Object")) {
				qp = qp != null ? qp : path(object, "QualifyingProperties");
			}
			Element ssp = path(qp, "SignedProperties", "SignedSignatureProperties");
			Element time = path(ssp, "SigningTime");
			try {
				if (time != null) {
					info.setSignDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(time.getTextContent().trim())
							.toGregorianCalendar().getTime());
				}
			} catch (Exception e) {
				info.getValidatorErrors().add("Data da assinatura (SigningTime) inválida: " + time.getTextContent());
			}
			XMLSignature signature = XMLDsigChecker.validate(element, content, digest, info);
			if (signature != null) {
				checkProperties(element, signature, qp, ssp, info);
				XMLDsigChecker.checkCertificate(info, info.getTimeStampSigner() == null ? null : info.getTimeStampSigner().getDate());
			}
			info.setInvalidSignature(!info.getValidatorErrors().isEmpty());
			signaturesInfo.add(info);
		}
		return XMLDsigChecker.valid(signaturesInfo);
	}

	private void checkProperties(Element element, XMLSignature signature, Element qp, Element ssp,
			XMLSignatureInformations info) {
		LinkedList<String> errors = info.getValidatorErrors();
		if (ssp == null) {
			errors.add("A assinatura não contém as propriedades assinadas XAdES (SignedProperties)");
			return;
		}
		String target = "#" + ((Element) ssp.getParentNode()).getAttribute("Id");
		if (signature.getSignedInfo().getReferences().stream().noneMatch(r -> target.equals(r.getURI()))) {
			errors.add("As propriedades assinadas XAdES (SignedProperties) não são cobertas pela assinatura");
		}
		X509Certificate signer = info.getChain().getFirst();
		Element certDigest = path(ssp, "SigningCertificate", "Cert", "CertDigest");
		try {
			if (certDigest == null || !Arrays.equals(digestValue(certDigest),
					XMLSigner.digest(XMLSigner.jcaDigest(digestMethod(certDigest)), signer.getEncoded()))) {
				errors.add("O certificado do assinante não confere com o indicado na assinatura (SigningCertificate)");
			}
		} catch (Exception e) {
			errors.add("Não foi possível verificar o certificado indicado na assinatura (SigningCertificate): " + e.getMessage());
		}

		Element policy = path(ssp, "SignaturePolicyIdentifier", "SignaturePolicyId");
		Element identifier = path(policy, "SigPolicyId", "Identifier");
		Element stamp = path(qp, "UnsignedProperties", "UnsignedSignatureProperties", "SignatureTimeStamp", "EncapsulatedTimeStamp");
		if (identifier == null) {
			info.getValidatorWarnins().add("A assinatura não indica uma política de assinatura");
		} else {
			String id = identifier.getTextContent().trim();
			String oid = id.substring(id.lastIndexOf(':') + 1);
			Element uri = path(policy, "SigPolicyQualifiers", "SigPolicyQualifier", "SPURI");
			info.setSignaturePolicy(new XMLSignatureInformations.SignaturePolicy(id, oid, uri == null ? null : uri.getTextContent().trim()));
			PolicyFactory.Policies known = PolicyUtils.getPolicyByOid(oid);
			if (known == null) {
				info.getValidatorWarnins().add("Não foi encontrada a política " + id + " na lista do componente");
			} else if (stamp == null && known.hasTimeStamp()) {
				errors.add("A política de assinatura " + id + " exige carimbo do tempo, que a assinatura não contém");
			}
		}
		if (stamp != null) {
			try {
				Timestamp timestamp = TimeStampClient.verify(new TimeStampToken(new CMSSignedData(
						Base64.getMimeDecoder().decode(stamp.getTextContent()))), XMLSigner.canonicalSignatureValue(element), false);
				info.setTimeStampSigner(timestamp);
				if (!CAManager.getInstance().isTrusted(CAManager.getInstance().getCertificateChain(timestamp.getCertificate(), List.of()))) {
					info.getValidatorWarnins().add("A autoridade de carimbo do tempo não é confiavel (não pertence à ICP-Brasil)");
				}
			} catch (Exception e) {
				errors.add(e.getMessage());
			}
		}
	}

	private static String digestMethod(Element digestParent) {
		return children(digestParent, XMLSignature.XMLNS, "DigestMethod").get(0).getAttribute("Algorithm");
	}

	private static byte[] digestValue(Element digestParent) {
		return Base64.getMimeDecoder().decode(children(digestParent, XMLSignature.XMLNS, "DigestValue").get(0).getTextContent());
	}

	/** Follows child elements of the XAdES namespace by local name; null when a step is missing. */
	private static Element path(Element from, String... names) {
		for (String name : names) {
			if (from == null) {
				return null;
			}
			List<Element> found = children(from, XMLSigner.XADES, name);
			from = found.isEmpty() ? null : found.get(0);
		}
		return from;
	}

	private static List<Element> children(Element parent, String ns, String name) {
		List<Element> result = new ArrayList<>();
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ns.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
				result.add((Element) n);
			}
		}
		return result;
	}
}
