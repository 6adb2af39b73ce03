/* Stand-in for the outside signer library (see README.md, "Stand-ins"): the content wrapped in an attached CMS. */
package org.galdanor.signer.policy.impl.cades;

public class AttachedContentValidation {

    private final byte[] extractedContent;

    public AttachedContentValidation(byte[] extractedContent) {
        this.extractedContent = extractedContent;
    }

    /** Null when the CMS is detached. */
    public byte[] getExtractedContent() {
        return extractedContent;
    }
}
