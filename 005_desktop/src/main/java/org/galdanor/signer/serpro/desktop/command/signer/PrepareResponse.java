package org.galdanor.signer.serpro.desktop.command.signer;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of preparesign: the prepared CMS structures (Base64 DER), one per input.
 */
public class PrepareResponse extends SignerResponse {

    private List<String> listOfCMSSignedData = new ArrayList<String>();
    private String msgError;

    public List<String> getListOfCMSSignedData() {
        return listOfCMSSignedData;
    }

    public void setMsgError(String msgError) {
        this.msgError = msgError;
    }
}
