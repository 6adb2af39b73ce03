/* Stand-in for the outside signer library (see README.md, "Stand-ins"): a checked RFC 3161 timestamp. */
package org.galdanor.signer.timestamp;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.bouncycastle.tsp.TimeStampToken;

public class Timestamp {

    private final Date date;
    private final String authority;
    private final String serialNumber;
    private final X509Certificate certificate;

    public Timestamp(TimeStampToken token, X509Certificate certificate) {
        this.date = token.getTimeStampInfo().getGenTime();
        this.authority = token.getTimeStampInfo().getTsa() != null ? token.getTimeStampInfo().getTsa().getName().toString()
                : certificate.getSubjectX500Principal().getName();
        this.serialNumber = token.getTimeStampInfo().getSerialNumber().toString();
        this.certificate = certificate;
    }

    /** "dd-MMM-yyyy HH:mm:ss:SSS z", pt-BR. */
    public String getTimeStamp() {
        return new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss:SSS z", new Locale("pt", "BR")).format(date);
    }

    public String getTimeStampAuthorityInfo() {
        return authority;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public Date getDate() {
        return date;
    }

    /** The timestamp authority's certificate. */
    public X509Certificate getCertificate() {
        return certificate;
    }
}
