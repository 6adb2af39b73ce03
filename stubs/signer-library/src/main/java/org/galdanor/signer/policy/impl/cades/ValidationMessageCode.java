/* Stand-in for the outside signer library (see README.md, "Stand-ins"): codes of the verification errors and warnings. */
package org.galdanor.signer.policy.impl.cades;

public enum ValidationMessageCode {
    CRL_NOT_ACCESS, CERTIFICATE_CHAIN_FAILED, POLICY_NOT_FOUND, TIMESTAMP_VALIDATION_FAILED, SIGNED_ATTRIBUTE_TABLE_NOT_FOUND
}
