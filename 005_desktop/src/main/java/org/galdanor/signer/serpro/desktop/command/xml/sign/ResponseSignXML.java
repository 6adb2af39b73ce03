/*
 * The answer of signxml: the fields of SignerResponse plus a list of original contents that starts
 * empty and is filled through the getter.
 */
package org.galdanor.signer.serpro.desktop.command.xml.sign;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.serpro.desktop.command.signer.SignerResponse;

public class ResponseSignXML extends SignerResponse {

    private List<String> listOfOriginalContents = new ArrayList<String>();

    public List<String> getListOfOriginalContents() {
        return listOfOriginalContents;
    }
}
