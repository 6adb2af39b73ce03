/* Stand-in for the outside signer library (see README.md, "Stand-ins"): the ICP-Brasil certificate fields. */
package org.galdanor.signer.core.extension;

public enum ICPBrasilExtensionType {
    CPF, ID_NUMBER, IDENTITY_DISPATCHER, UF_IDENTITY_DISPATCHER, NAME, EMAIL, BIRTH_DATE
}
