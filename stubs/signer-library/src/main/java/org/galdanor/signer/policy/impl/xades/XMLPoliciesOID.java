// Stand-in for the outside signer library (not served by any registry): the ICP-Brasil XAdES signature policies v2.4.
package org.galdanor.signer.policy.impl.xades;

import org.galdanor.signer.policy.engine.factory.PolicyFactory;

public enum XMLPoliciesOID {

	AD_RB_XADES_2_4, AD_RT_XADES_2_4, AD_RV_XADES_2_4, AD_RC_XADES_2_4, AD_RA_XADES_2_4;

	/** The OID of the policy of the same name. */
	public String getOID() {
		return PolicyFactory.Policies.valueOf(name()).getOID();
	}
}
