package br.com.zalleto.signature.utils.DTO;

/**
 * A request on a PDF: contentPath is the PDF, changed in place by the endpoints that write it; certificatePath and
 * password are the PKCS#12 file used to sign, design the signature, generate or list certificates; name is the
 * holder's name of a generated certificate; text is the stamp's text.
 */
public class SignatureDTO {
    private String contentPath;
    private String certificatePath;
    private String password;
    private String name;
    private String text;

    public String getContentPath() {
        return contentPath;
    }

    public void setContentPath(String contentPath) {
        this.contentPath = contentPath;
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    public void setCertificatePath(String certificatePath) {
        this.certificatePath = certificatePath;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
