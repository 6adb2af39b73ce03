/* Stand-in for the outside signer library (see README.md, "Stand-ins"): checks a PDF document timestamp. */
package org.galdanor.signer.policy.impl.pades.pkcs7.impl;

import java.util.Collections;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.timestamp.TimeStampClient;
import org.galdanor.signer.timestamp.Timestamp;

public class PAdESTimeStampSigner {

    /** The timestamp of /Contents when it stamps the byte range and comes from a trusted authority, else null. */
    public Timestamp checkTimeStampPDFWithContent(byte[] tokenFromContents, byte[] byteRangeContent) {
        try {
            Timestamp timestamp = TimeStampClient.verify(new TimeStampToken(new CMSSignedData(PAdESChecker.withoutPadding(tokenFromContents))), byteRangeContent, false);
            CAManager ca = CAManager.getInstance();
            return ca.isTrusted(ca.getCertificateChain(timestamp.getCertificate(), Collections.emptyList())) ? timestamp : null;
        } catch (Exception e) {
            return null;
        }
    }
}
