package org.galdanor.signer.serpro.desktop.command.signer;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * The request of packagesign: prepared CMS structures (Base64 DER ContentInfo) to sign with the certificate alias.
 */
public class PackageRequest extends Request {

    private List<String> listOfInputData = new ArrayList<String>();
    private String alias = "";

    public List<String> getListOfInputData() {
        return listOfInputData;
    }

    public String getAlias() {
        return alias;
    }
}
