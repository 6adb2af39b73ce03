/* Stand-in for the outside signer library (see README.md, "Stand-ins"): signature algorithms; DEFAULT is SHA-512 with RSA. */
package org.galdanor.signer.policy.impl.cades;

public enum SignerAlgorithmEnum {
    DEFAULT("SHA512withRSA", "2.16.840.1.101.3.4.2.3"),
    SHA256withRSA("SHA256withRSA", "2.16.840.1.101.3.4.2.1"),
    SHA512withRSA("SHA512withRSA", "2.16.840.1.101.3.4.2.3");

    private final String algorithm;
    private final String hashOID;

    SignerAlgorithmEnum(String algorithm, String hashOID) {
        this.algorithm = algorithm;
        this.hashOID = hashOID;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /** The algorithm whose hash has this OID, or null. */
    public static SignerAlgorithmEnum getSignerOIDAlgorithmHashEnum(String hashOID) {
        for (SignerAlgorithmEnum value : new SignerAlgorithmEnum[] {SHA256withRSA, SHA512withRSA}) {
            if (value.hashOID.equals(hashOID)) {
                return value;
            }
        }
        return null;
    }
}
