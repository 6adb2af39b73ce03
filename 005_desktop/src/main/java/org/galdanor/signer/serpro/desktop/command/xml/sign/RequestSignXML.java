package org.galdanor.signer.serpro.desktop.command.xml.sign;

import org.galdanor.signer.serpro.desktop.command.signer.PrepareRequest;

/**
 * The request of signxml: type hash, xml, file, xmlBase64 or contentBase64; outputDataType xml, base64 or file.
 */
public class RequestSignXML extends PrepareRequest {
}
