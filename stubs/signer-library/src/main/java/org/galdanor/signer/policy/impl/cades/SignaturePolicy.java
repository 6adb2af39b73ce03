/* Stand-in for the outside signer library (see README.md, "Stand-ins"): the signature policy a CMS signature names. */
package org.galdanor.signer.policy.impl.cades;

public class SignaturePolicy {

    private final String policyOID;
    private final String uri;
    private final String hashAlgorithmOID;

    public SignaturePolicy(String policyOID, String uri, String hashAlgorithmOID) {
        this.policyOID = policyOID;
        this.uri = uri;
        this.hashAlgorithmOID = hashAlgorithmOID;
    }

    public String getSignPolicyURI() {
        return uri;
    }

    public SignPolicyInfo getSignPolicyInfo() {
        return new SignPolicyInfo();
    }

    public HashAlgorithm getSignPolicyHashAlg() {
        return new HashAlgorithm();
    }

    public class SignPolicyInfo {
        public ObjectIdentifier getSignPolicyIdentifier() {
            return new ObjectIdentifier(policyOID);
        }
    }

    public class HashAlgorithm {
        public ObjectIdentifier getAlgorithm() {
            return new ObjectIdentifier(hashAlgorithmOID);
        }
    }

    public static class ObjectIdentifier {
        private final String value;

        ObjectIdentifier(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
