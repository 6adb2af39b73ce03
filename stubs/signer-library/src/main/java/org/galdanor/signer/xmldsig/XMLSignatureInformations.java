// Stand-in for the outside signer library (not served by any registry): result of checking one XML signature. It
// keeps what a CMS check keeps (chain with the signer first, signer certificate, errors, warnings).
package org.galdanor.signer.xmldsig;

import org.galdanor.signer.policy.impl.cades.SignatureInformations;

public class XMLSignatureInformations extends SignatureInformations {
}
