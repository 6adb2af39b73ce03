// Stand-in for the outside signer library (not served by any registry): XAdES signer (ICP-Brasil policies) on the
// JDK's javax.xml.crypto. The signature carries the qualifying properties signing time, signing certificate and
// signature policy identifier, and for the policies above AD-RB a signature timestamp from the TSA. With
// ConfigurationRepo's CRL check on, the signer certificate is first looked up in its CRL.
package org.galdanor.signer.policy.impl.xades.xml.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.core.crl.CRLValidator;
import org.galdanor.signer.core.exception.CertificateValidatorCRLException;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.xades.XMLPoliciesOID;
import org.galdanor.signer.policy.impl.xades.util.DocumentUtils;
import org.galdanor.signer.policy.impl.xades.util.PolicyUtils;
import org.galdanor.signer.timestamp.TimeStampClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLSigner {

	static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
	static final String SIGNED_PROPERTIES = "http://uri.etsi.org/01903#SignedProperties";
	/** Signature algorithm name: signature method, digest method, JCA digest name. */
	private static final Map<String, String[]> ALGORITHMS = Map.of(
			"SHA256withRSA", new String[] { SignatureMethod.RSA_SHA256, DigestMethod.SHA256, "SHA-256" },
			"SHA512withRSA", new String[] { SignatureMethod.RSA_SHA512, DigestMethod.SHA512, "SHA-512" });
	private static final Map<String, String> DIGESTS = Map.of(DigestMethod.SHA1, "SHA-1", DigestMethod.SHA256, "SHA-256",
			"http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA-384", DigestMethod.SHA512, "SHA-512");

	private final XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
	private Certificate[] certificateChain;
	private PrivateKey privateKey;
	private String signatureAlgorithm = "SHA256withRSA";
	private String policyId = XMLPoliciesOID.AD_RB_XADES_2_4.getOID();

	public void setCertificateChain(Certificate[] certificateChain) {
		this.certificateChain = certificateChain;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		if (signatureAlgorithm == null || !ALGORITHMS.containsKey(signatureAlgorithm)) {
			throw new IllegalArgumentException("Algoritmo de assinatura não suportado: " + signatureAlgorithm);
		}
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public Document signEnveloped(String xml) {
		return signEnveloped(DocumentUtils.parseXML(xml));
	}

	public Document signEnveloped(byte[] xml) {
		return signEnveloped(DocumentUtils.parseXML(xml));
	}

	/** The file at path, or (isFile false) path holds the XML itself. */
	public Document signEnveloped(boolean isFile, String path) {
		return signEnveloped(isFile ? DocumentUtils.loadXMLDocument(path) : DocumentUtils.parseXML(path));
	}

	/** A signature document over a digest computed elsewhere (a reference without URI). */
	public Document signDetachedEnveloped(byte[] digest) {
		Document doc = DocumentUtils.newDocument();
		return sign(doc, doc, null, digest);
	}

	/** A signature document over content kept apart, referenced by name. */
	public Document signDetachedEnveloped(byte[] content, String name) {
		Document doc = DocumentUtils.newDocument();
		return sign(doc, doc, name, digest(ALGORITHMS.get(signatureAlgorithm)[2], content));
	}

	private Document signEnveloped(Document doc) {
		return sign(doc, doc.getDocumentElement(), "", null);
	}

	/** Signs into parent: with a digest, over the content it stands for (at uri); else over the whole document. */
	private Document sign(Document doc, Node parent, String uri, byte[] digest) {
		if (certificateChain == null || certificateChain.length == 0 || privateKey == null) {
			throw new IllegalStateException("Certificado ou chave privada do assinante não informados");
		}
		PolicyFactory.Policies policy = PolicyUtils.getPolicyByOid(policyId);
		if (policy == null) {
			throw new IllegalArgumentException("Política de assinatura desconhecida: " + policyId);
		}
		X509Certificate cert = (X509Certificate) certificateChain[0];
		if (ConfigurationRepo.getInstance().isValidateLCR()) {
			List<X509Certificate> known = new ArrayList<>();
			Arrays.stream(certificateChain).forEach(c -> known.add((X509Certificate) c));
			LinkedList<X509Certificate> chain = CAManager.getInstance().getCertificateChain(cert, known);
			if (chain.size() < 2) {
				throw new CertificateValidatorCRLException("Não foi possível encontrar o emissor do certificado para consultar a LCR", null);
			}
			CRLValidator.validate(cert, chain.get(1));
		}
		try {
			String[] alg = ALGORITHMS.get(signatureAlgorithm);
			DigestMethod dm = fac.newDigestMethod(alg[1], null);
			Transform c14n = fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null);
			String id = "Signature-" + UUID.randomUUID();

			Element qp = doc.createElementNS(XADES, "xades:QualifyingProperties");
			qp.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xades", XADES);
			qp.setAttribute("Target", "#" + id);
			Element sp = add(qp, XADES, "SignedProperties");
			sp.setAttribute("Id", id + "-SignedProperties");
			Element ssp = add(sp, XADES, "SignedSignatureProperties");
			add(ssp, XADES, "SigningTime").setTextContent(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
			Element signingCert = add(add(ssp, XADES, "SigningCertificate"), XADES, "Cert");
			addDigest(add(signingCert, XADES, "CertDigest"), DigestMethod.SHA256, digest("SHA-256", cert.getEncoded()));
			Element issuerSerial = add(signingCert, XADES, "IssuerSerial");
			add(issuerSerial, XMLSignature.XMLNS, "X509IssuerName").setTextContent(cert.getIssuerX500Principal().getName());
			add(issuerSerial, XMLSignature.XMLNS, "X509SerialNumber").setTextContent(cert.getSerialNumber().toString());
			Element policyIdElement = add(add(ssp, XADES, "SignaturePolicyIdentifier"), XADES, "SignaturePolicyId");
			Element identifier = add(add(policyIdElement, XADES, "SigPolicyId"), XADES, "Identifier");
			identifier.setAttribute("Qualifier", "OIDAsURN");
			identifier.setTextContent("urn:oid:" + policyId);
			// the policy documents aren't at hand, so the policy hash is taken over the policy's address
			addDigest(add(policyIdElement, XADES, "SigPolicyHash"), DigestMethod.SHA256, digest("SHA-256", policy.getURI().getBytes()));
			add(add(add(policyIdElement, XADES, "SigPolicyQualifiers"), XADES, "SigPolicyQualifier"), XADES, "SPURI")
					.setTextContent(policy.getURI());

			Reference content = digest == null
					? fac.newReference(uri, dm, List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), c14n), null, null)
					: fac.newReference(uri, fac.newDigestMethod(digestMethod(digest.length), null), null, null, null, digest);
			Reference properties = fac.newReference("#" + sp.getAttribute("Id"), dm, List.of(c14n), SIGNED_PROPERTIES, null);
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			XMLSignature signature = fac.newXMLSignature(
					fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
							fac.newSignatureMethod(alg[0], null), List.of(content, properties)),
					kif.newKeyInfo(List.of(kif.newX509Data(Arrays.asList(certificateChain)))),
					List.of(fac.newXMLObject(List.of(new DOMStructure(qp)), null, null, null)), id, id + "-SignatureValue");
			DOMSignContext ctx = new DOMSignContext(privateKey, parent);
			ctx.setDefaultNamespacePrefix("ds");
			ctx.setIdAttributeNS(sp, null, "Id");
			signature.sign(ctx);

			if (policy.hasTimeStamp()) {
				Element stamp = add(add(add(qp, XADES, "UnsignedProperties"), XADES, "UnsignedSignatureProperties"), XADES,
						"SignatureTimeStamp");
				add(stamp, XMLSignature.XMLNS, "CanonicalizationMethod").setAttribute("Algorithm", CanonicalizationMethod.INCLUSIVE);
				byte[] token = TimeStampClient.stamp(canonicalSignatureValue((Element) qp.getParentNode().getParentNode()), false,
						privateKey, certificateChain).getEncoded();
				add(stamp, XADES, "EncapsulatedTimeStamp").setTextContent(Base64.getEncoder().encodeToString(token));
			}
			return doc;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Erro ao gerar a assinatura XML: " + e.getMessage(), e);
		}
	}

	/** JCA name of an XML-DSig digest method URI. */
	static String jcaDigest(String uri) {
		String name = DIGESTS.get(uri);
		if (name == null) {
			throw new IllegalArgumentException("Algoritmo de resumo não suportado: " + uri);
		}
		return name;
	}

	static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The canonical form (inclusive C14N) of the ds:SignatureValue of a signature: what its timestamp covers. */
	static byte[] canonicalSignatureValue(Element signature) throws Exception {
		List<Node> nodes = new ArrayList<>();
		collect(signature.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").item(0), nodes);
		CanonicalizationMethod c14n = XMLSignatureFactory.getInstance("DOM")
				.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
		return ((OctetStreamData) c14n.transform((NodeSetData<Node>) nodes::iterator, null)).getOctetStream().readAllBytes();
	}

	/** The subtree of node, without comments, as an XPath node-set. */
	private static void collect(Node node, List<Node> nodes) {
		if (node.getNodeType() != Node.COMMENT_NODE) {
			nodes.add(node);
			for (int i = 0; node.getAttributes() != null && i < node.getAttributes().getLength(); i++) {
				nodes.add(node.getAttributes().item(i));
			}
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				collect(child, nodes);
			}
		}
	}

	/** The digest method URI for a digest of the given length. */
	private static String digestMethod(int length) {
		switch (length) {
		case 32: return DigestMethod.SHA256;
		case 48: return "http://www.w3.org/2001/04/xmldsig-more#sha384";
		case 64: return DigestMethod.SHA512;
		default: throw new IllegalArgumentException("Resumo (hash) com tamanho inválido: " + length + " bytes");
		}
	}

	private static Element add(Element parent, String ns, String name) {
		Element e = parent.getOwnerDocument().createElementNS(ns, (XADES.equals(ns) ? "xades:" : "ds:") + name);
		parent.appendChild(e);
		return e;
	}

	private static void addDigest(Element parent, String method, byte[] value) {
		add(parent, XMLSignature.XMLNS, "DigestMethod").setAttribute("Algorithm", method);
		add(parent, XMLSignature.XMLNS, "DigestValue").setTextContent(Base64.getEncoder().encodeToString(value));
	}
}
