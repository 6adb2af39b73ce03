package org.galdanor.signer.serpro.desktop.command.cert;

/**
 * A certificate of the user as the list command shows it (dates "dd MMM yyyy HH:mm:ss z", GMT).
 */
public class Certificate {

    private String alias;
    private String provider;
    private String subject;
    private String notAfter;
    private String notBefore;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setNotAfter(String notAfter) {
        this.notAfter = notAfter;
    }

    public void setNotBefore(String notBefore) {
        this.notBefore = notBefore;
    }
}
