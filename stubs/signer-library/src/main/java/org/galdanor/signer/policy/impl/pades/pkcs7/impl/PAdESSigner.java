/*
 * Stand-in for the outside signer library (see README.md, "Stand-ins"): PAdES signer; the CMS for a PDF signature's
 * byte range (doDetachedSign), made as the CAdES signer makes it, under the PAdES or CAdES policy set.
 */
package org.galdanor.signer.policy.impl.pades.pkcs7.impl;

import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESSigner;

public class PAdESSigner extends CAdESSigner {
}
