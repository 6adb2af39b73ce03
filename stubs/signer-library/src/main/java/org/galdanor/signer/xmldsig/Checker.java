// Stand-in for the outside signer library (not served by any registry): checker of plain XML signatures (XML-DSig).
package org.galdanor.signer.xmldsig;

import java.util.List;

public interface Checker {

	boolean check(String xml);

	boolean check(byte[] xml);

	/** The file at path, or (isFile false) path holds the XML itself. */
	boolean check(boolean isFile, String path);

	/** One entry per ds:Signature of the last document checked; never null. */
	List<XMLSignatureInformations> getSignaturesInfo();
}
