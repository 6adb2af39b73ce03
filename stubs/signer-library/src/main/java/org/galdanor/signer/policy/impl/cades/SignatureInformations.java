/* Stand-in for the outside signer library (see README.md, "Stand-ins"): the result of checking one CAdES/PAdES signer. */
package org.galdanor.signer.policy.impl.cades;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.timestamp.Timestamp;

public class SignatureInformations {

    private LinkedList<X509Certificate> chain;
    private Date signDate;
    private Date notAfter;
    private Timestamp timeStampSigner;
    private SignaturePolicy signaturePolicy;
    private BasicCertificate icpBrasilcertificate;
    private LinkedList<String> validatorErrors = new LinkedList<>();
    private final LinkedList<String> validatorWarnins = new LinkedList<>();
    private final LinkedList<ValidationMessageCode> validatorErrorCodes = new LinkedList<>();
    private final LinkedList<ValidationMessageCode> validatorWarningCodes = new LinkedList<>();
    private boolean invalidSignature;

    /** Signer certificate first, root last. */
    public LinkedList<X509Certificate> getChain() {
        return chain;
    }

    public void setChain(LinkedList<X509Certificate> chain) {
        this.chain = chain;
    }

    public Date getSignDate() {
        return signDate;
    }

    public void setSignDate(Date signDate) {
        this.signDate = signDate;
    }

    public String getSignDateGMT() {
        if (signDate == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss z");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(signDate);
    }

    /** The signer certificate's end of validity. */
    public Date getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    public Timestamp getTimeStampSigner() {
        return timeStampSigner;
    }

    public void setTimeStampSigner(Timestamp timeStampSigner) {
        this.timeStampSigner = timeStampSigner;
    }

    public SignaturePolicy getSignaturePolicy() {
        return signaturePolicy;
    }

    public void setSignaturePolicy(SignaturePolicy signaturePolicy) {
        this.signaturePolicy = signaturePolicy;
    }

    public BasicCertificate getIcpBrasilcertificate() {
        return icpBrasilcertificate;
    }

    public void setIcpBrasilcertificate(BasicCertificate icpBrasilcertificate) {
        this.icpBrasilcertificate = icpBrasilcertificate;
    }

    public LinkedList<String> getValidatorErrors() {
        return validatorErrors;
    }

    public void setValidatorErrors(LinkedList<String> validatorErrors) {
        this.validatorErrors = validatorErrors;
    }

    public LinkedList<String> getValidatorWarnins() {
        return validatorWarnins;
    }

    public LinkedList<ValidationMessageCode> getValidatorErrorCodes() {
        return validatorErrorCodes;
    }

    public LinkedList<ValidationMessageCode> getValidatorWarningCodes() {
        return validatorWarningCodes;
    }

    public boolean isInvalidSignature() {
        return invalidSignature;
    }

    public void setInvalidSignature(boolean invalidSignature) {
        this.invalidSignature = invalidSignature;
    }
}
