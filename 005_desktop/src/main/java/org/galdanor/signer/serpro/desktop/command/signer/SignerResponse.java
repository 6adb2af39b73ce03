/*
 * Fields are set through setters and read only by Gson when AbstractCommand serializes the answer;
 * by is written with its alias, provider, subject and validity strings.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

/**
 * The answer of a signing command: the signatures and the certificate that made them.
 */
public class SignerResponse extends Response {

    private List<String> listOfSignatures = new ArrayList<String>();
    private String publicKey;
    private Certificate by;
    /**
     * A Date, so Gson writes it in its own default date format, unlike the text dates inside by.
     */
    private Date notAfterDateCertificate;

    public List<String> getListOfSignatures() {
        return listOfSignatures;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setBy(Certificate by) {
        this.by = by;
    }

    public void setNotAfterDateCertificate(Date notAfterDateCertificate) {
        this.notAfterDateCertificate = notAfterDateCertificate;
    }
}
