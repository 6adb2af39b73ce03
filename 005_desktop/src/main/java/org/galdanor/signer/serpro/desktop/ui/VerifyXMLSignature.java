/*
 * Verifies the XML signatures in one file and reports the outcome both as a list of
 * XMLSignatureInformations and through a Statistics object run on its own thread. verifySignature
 * times the XMLChecker run and copies the first signature's policy identifier and CA address into
 * the statistics. It turns a failure of the check into a single entry marked invalid that carries
 * the error message. testSignature only looks for XML-DSig Signature elements and does not
 * validate them.
 */
package org.galdanor.signer.serpro.desktop.ui;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.galdanor.signer.policy.impl.xades.XMLSignatureInformations;
import org.galdanor.signer.policy.impl.xades.util.DocumentUtils;
import org.galdanor.signer.policy.impl.xades.xml.impl.XMLChecker;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class VerifyXMLSignature {

	private String fileName;
	/**
	 * Public and reused: each verifySignature call overwrites its action, times and success flag
	 * before starting it on a thread.
	 */
	public Statistics instaSta = new Statistics();
	private final static Logger logger = LoggerFactory.getLogger(VerifyXMLSignature.class);
	
	public VerifyXMLSignature(String fileName) {
		super();
		this.fileName = fileName;
	}
	
	public List<XMLSignatureInformations> verifySignature() throws Exception {
	
		List<XMLSignatureInformations> result = new ArrayList<XMLSignatureInformations>();
		List<XMLSignatureInformations> results = new ArrayList<XMLSignatureInformations>();
		int indexOfSignatures = 0;

		try {

			XMLChecker xadesChecker = new XMLChecker();
            
            instaSta.setAction("verify-xml");
            instaSta.setStart(System.currentTimeMillis());
			result.clear();
            // Checks the file named by fileName; the per-signature results are read back from the
            // checker afterwards.
            xadesChecker.check( true, fileName );
            result = xadesChecker.getSignaturesInfo();
            instaSta.setEnd(System.currentTimeMillis());

			try {
				// The statistics come from the first signature only. An empty list, a missing
				// certificate or an empty authority-info list throws here, and the error is only
				// logged, so the verification results are still returned.
				XMLSignatureInformations info = result.iterator().next();
				if(info.getSignaturePolicy() != null){
					String policy = info.getSignaturePolicy().getIdentifier();
					instaSta.setSignaturePolicy(policy);
				}
				instaSta.setCaURL( info.getIcpBrasilcertificate().getAuthorityInfoAccess().iterator().next() );
			} catch (Throwable error) {
				logger.error(error.getMessage());
			}
			
			if ((result != null) && (!result.isEmpty())) {
				instaSta.setSuccess(true);
                // indexOfSignatures is 0 here, so the entries are copied into the empty results
                // list from the front; for example, two signatures give a two-entry list and
                // success true.
                results.addAll( indexOfSignatures, result );
                indexOfSignatures++;
                // Statistics runs as a Runnable on a new thread, and start returns at once, so
                // reporting does not hold up the return.
                Thread trXMLVeri2 = new Thread(instaSta);
                trXMLVeri2.start();
			} else{
				instaSta.setSuccess(false);
                Thread trXMLVeri1 = new Thread(instaSta);
                trXMLVeri1.start();
			}

		} catch (Throwable error) {
			logger.error(error.getMessage());
			// A failure while checking becomes one entry flagged invalid, whose validator errors
			// hold the exception message, so the caller gets the failure as data instead of an
			// exception.
			XMLSignatureInformations varSignatureInformations = new XMLSignatureInformations();
			LinkedList<String> validatorErrors = new LinkedList<String>();
			validatorErrors.add(error.getMessage());
			varSignatureInformations.setValidatorErrors(validatorErrors);
			varSignatureInformations.setInvalidSignature(true);
			result.add(varSignatureInformations);
			results.addAll( indexOfSignatures, result );
	        indexOfSignatures++;
	        return results;
		}finally{
			if ((results != null) && (!results.isEmpty())) {
				return results;
			}
		}
		return results;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean testSignature() {
		// Counts only Signature elements in the XML-DSig namespace; true means at least one
		// exists, not that any of them is valid.
		Document doc = DocumentUtils.loadXMLDocument(fileName);
		NodeList signatureListTags = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		int sizeSigList = signatureListTags.getLength();

		if (sizeSigList < 1) {
			return false;
		}
		return true;
	}
}
