package org.galdanor.signer.serpro.desktop.command.cert;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * The request of list; useCertFor is the action named in the PIN or password prompt.
 */
public class ListCertsRequest extends Request {

    private String useCertFor = "Listar Certificados";

    public String getUseCertFor() {
        return useCertFor;
    }

    public void setUseCertFor(String useCertFor) {
        this.useCertFor = useCertFor;
    }
}
