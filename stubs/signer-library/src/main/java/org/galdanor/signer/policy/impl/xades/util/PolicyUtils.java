// Stand-in for the outside signer library (not served by any registry): XAdES policy lookup by OID.
package org.galdanor.signer.policy.impl.xades.util;

import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.xades.XMLPoliciesOID;

public class PolicyUtils {

	/**
	 * The policy with this OID; an OID of another version of an ICP-Brasil XAdES policy (only the last arc differs)
	 * gives the version known here. Null when the OID names no known policy.
	 */
	public static PolicyFactory.Policies getPolicyByOid(String oid) {
		PolicyFactory.Policies policy = PolicyFactory.Policies.byOID(oid);
		for (XMLPoliciesOID xades : XMLPoliciesOID.values()) {
			if (policy == null && family(xades.getOID()).equals(family(oid))) {
				policy = PolicyFactory.Policies.valueOf(xades.name());
			}
		}
		return policy;
	}

	private static String family(String oid) {
		return oid.substring(0, Math.max(oid.lastIndexOf('.'), 0));
	}
}
