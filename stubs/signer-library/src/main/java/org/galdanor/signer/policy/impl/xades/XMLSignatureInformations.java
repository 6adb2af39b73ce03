// Stand-in for the outside signer library (not served by any registry): result of checking one XAdES signature (its
// signing time, policy and signature timestamp besides the XML-DSig result).
package org.galdanor.signer.policy.impl.xades;

public class XMLSignatureInformations extends org.galdanor.signer.xmldsig.XMLSignatureInformations {

	/** The signature policy the signature names, null when it names none. */
	@Override
	public SignaturePolicy getSignaturePolicy() {
		return (SignaturePolicy) super.getSignaturePolicy();
	}

	public static class SignaturePolicy extends org.galdanor.signer.policy.impl.cades.SignaturePolicy {

		private final String identifier;

		public SignaturePolicy(String identifier, String oid, String uri) {
			super(oid, uri, null);
			this.identifier = identifier;
		}

		/** As the signature writes it, for example "urn:oid:2.16.76.1.7.1.6.2.4". */
		public String getIdentifier() {
			return identifier;
		}
	}
}
