/*
 * The answer of list: the key entries found, as Certificates in the keystore's alias order, in a
 * list that starts empty and is filled through the getter.
 */
package org.galdanor.signer.serpro.desktop.command.cert;

import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;

public class ListCertsResponse extends Response {

    private List<Certificate> certificates = new ArrayList<Certificate>();

    public List<Certificate> getCertificates() {
        return certificates;
    }
}
