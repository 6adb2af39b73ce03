package org.galdanor.signer.serpro.desktop.command.xml.verify;

import org.galdanor.signer.serpro.desktop.command.verifier.VerifyRequest;

/**
 * The request of verifyxml: type xml, hash, xmlBase64, contentBase64 or file.
 */
public class RequestVerifyXML extends VerifyRequest {
}
