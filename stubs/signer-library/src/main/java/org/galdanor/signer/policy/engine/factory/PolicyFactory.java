/* Stand-in for the outside signer library (see README.md, "Stand-ins"): the ICP-Brasil signature policies. */
package org.galdanor.signer.policy.engine.factory;

public class PolicyFactory {

    /**
     * OID and document of each policy. The PAdES identifiers are those the callers recognise (2.16.76.1.2.1.14.x, with
     * x = 1 RB, 2 RT, 3 RC, 4 RA).
     */
    public enum Policies {
        AD_RB_CADES_2_3("2.16.76.1.7.1.1.2.3", "PA_AD_RB_v2_3.der"),
        AD_RT_CADES_2_3("2.16.76.1.7.1.2.2.3", "PA_AD_RT_v2_3.der"),
        AD_RV_CADES_2_3("2.16.76.1.7.1.3.2.3", "PA_AD_RV_v2_3.der"),
        AD_RC_CADES_2_3("2.16.76.1.7.1.4.2.3", "PA_AD_RC_v2_3.der"),
        AD_RA_CADES_2_4("2.16.76.1.7.1.5.2.4", "PA_AD_RA_v2_4.der"),
        AD_RB_PADES_1_1("2.16.76.1.2.1.14.1.1", "PA_PAdES_AD_RB_v1_1.der"),
        AD_RT_PADES_1_1("2.16.76.1.2.1.14.2.1", "PA_PAdES_AD_RT_v1_1.der"),
        AD_RC_PADES_1_2("2.16.76.1.2.1.14.3.2", "PA_PAdES_AD_RC_v1_2.der"),
        AD_RA_PADES_1_2("2.16.76.1.2.1.14.4.2", "PA_PAdES_AD_RA_v1_2.der"),
        AD_RB_XADES_2_4("2.16.76.1.7.1.6.2.4", "PA_AD_RB_v2_4.xml"),
        AD_RT_XADES_2_4("2.16.76.1.7.1.7.2.4", "PA_AD_RT_v2_4.xml"),
        AD_RV_XADES_2_4("2.16.76.1.7.1.8.2.4", "PA_AD_RV_v2_4.xml"),
        AD_RC_XADES_2_4("2.16.76.1.7.1.9.2.4", "PA_AD_RC_v2_4.xml"),
        AD_RA_XADES_2_4("2.16.76.1.7.1.10.2.4", "PA_AD_RA_v2_4.xml");

        private final String oid;
        private final String document;

        Policies(String oid, String document) {
            this.oid = oid;
            this.document = document;
        }

        public String getOID() {
            return oid;
        }

        public String getURI() {
            return "http://politicas.icpbrasil.gov.br/" + document;
        }

        /** Every policy above AD-RB carries a signature timestamp. */
        public boolean hasTimeStamp() {
            return !name().startsWith("AD_RB");
        }

        /** The policy with this OID (a "urn:oid:" prefix is allowed), or null. */
        public static Policies byOID(String oid) {
            for (Policies policy : values()) {
                if (policy.oid.equals(oid.replace("urn:oid:", ""))) {
                    return policy;
                }
            }
            return null;
        }
    }
}
