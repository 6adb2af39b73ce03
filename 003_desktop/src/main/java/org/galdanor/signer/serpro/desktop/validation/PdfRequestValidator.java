/*
 * Checks a VerifyRequest before verification: the type must be present, then the fields that type
 * needs are checked, and the first failed check is logged and thrown as a ValidationException. For
 * "pdf" the input must be non-blank, no longer than the Base64 length of the configured maximum
 * PDF size, and decodable as Base64; "hash" and "text" need both inputData and inputSignature, and
 * "base64" needs only inputSignature.
 */
package org.galdanor.signer.serpro.desktop.validation;

import java.util.Base64;

import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifyRequest;
import org.galdanor.signer.serpro.desktop.exception.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfRequestValidator {
	
	private static final Logger logger = LoggerFactory.getLogger(PdfRequestValidator.class);
	
	/**
	 * The type check must run first, because validateTypeSpecificFields calls toLowerCase on the
	 * type and would throw NullPointerException on a null type.
	 */
	public void validate(VerifyRequest request) throws ValidationException {
		validateType(request);
		validateTypeSpecificFields(request);
	}

	private void validateType(VerifyRequest request) throws ValidationException {
	    if (request.getType() == null || request.getType().trim().isEmpty()) {
			logger.error("Não foi informado um tipo para validação, use: file||pdf||hash||text||base64");
	        throw new ValidationException("Não foi informado um tipo para validação, use: file||pdf||hash||text||base64");
	    }
	}
	
	private void validateTypeSpecificFields(VerifyRequest request) throws ValidationException {
	    String type = request.getType().toLowerCase().trim();
	    
	    // The type is lowercased and trimmed, so " PDF " selects the pdf case; "file" and any
	    // unlisted type match no case and pass with no further check.
	    switch (type) {
	        case "pdf":
	            validatePdfRequest(request);
	            break;
	        case "hash":
	            validateHashRequest(request);
	            break;
	        case "text":
	            validateTextRequest(request);
	            break;
	        case "base64":
	            validateBase64Request(request);
	            break;
	    }
	}
	
	private void validatePdfRequest(VerifyRequest request) throws ValidationException {
		if (request.getInputData() == null || request.getInputData().trim().isEmpty()) {
			logger.error("Não foi fornecido (inputData) o arquivo PDF (em base64) para ser validado");
			throw new ValidationException("Não foi fornecido (inputData) o arquivo PDF (em base64) para ser validado");
		}
		
		// The maximum size is read in megabytes from the shared configuration on every call.
		int sizePdfMB = SerproSignerConfigurations.getInstance().getSizePDF();

		// Base64 encodes 3 bytes as 4 characters, so the limit is the byte limit times 4/3; for 10
		// MB, 10*1024*1024*4 = 41943040, and integer division by 3 gives 13981013 characters. The
		// 1024L literals make the product a long, so large sizes do not overflow int.
		long maxBase64Length = (sizePdfMB * 1024L * 1024L * 4) / 3;

		// The raw length, whitespace included, is compared, and this runs before decoding, so
		// oversized input is rejected without being decoded.
		if (request.getInputData().length() > maxBase64Length) {
			String msg = "PDF excede tamanho máximo permitido (" + sizePdfMB + "MB)";
			logger.error(msg);
			throw new ValidationException(msg);
		}

		if (!isValidBase64(request.getInputData())) {
			logger.error(PdfValidationConstants.Messages.INVALID_BASE64);
			throw new ValidationException(PdfValidationConstants.Messages.INVALID_BASE64);
		}
	}

	private void validateHashRequest(VerifyRequest request) throws ValidationException {
		if (request.getInputData() == null || request.getInputData().trim().isEmpty()) {
			logger.error("Não foi fornecido (inputData) um resumo de arquivo (Hash) para ser validado");
			throw new ValidationException("Não foi fornecido (inputData) um resumo de arquivo (Hash) para ser validado");
		}
		if (request.getInputSignature() == null || request.getInputSignature().trim().isEmpty()) {
			logger.error("Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada");
			throw new ValidationException("Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada");
		}
	}

	private void validateTextRequest(VerifyRequest request) throws ValidationException {
		if (request.getInputData() == null || request.getInputData().trim().isEmpty()) {
			logger.error("Não foi fornecido (inputData) um texto para ser validado");
			throw new ValidationException("Não foi fornecido (inputData) um texto para ser validado");
		}
		if (request.getInputSignature() == null || request.getInputSignature().trim().isEmpty()) {
			logger.error("Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada");
			throw new ValidationException("Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada");		}
	}

	/**
	 * Only the signature is required for this type; inputData is not checked.
	 */
	private void validateBase64Request(VerifyRequest request) throws ValidationException {
		if (request.getInputSignature() == null || request.getInputSignature().trim().isEmpty()) {
			logger.error("Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada");
			throw new ValidationException("Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada");
		}
	}
	
	/**
	 * Returns false for null or empty input and for any string the standard decoder rejects; the
	 * decoded bytes are discarded, so this only tests that the input is well formed.
	 */
	private boolean isValidBase64(String input) {
	    if (input == null || input.isEmpty()) {
	        return false;
	    }
	    try {
	        // Whitespace such as line breaks is removed first, so wrapped input is accepted; any other
	        // character outside the Base64 alphabet is rejected by the decoder.
	        Base64.getDecoder().decode(input.replaceAll("\\s", ""));
	        return true;
	    } catch (IllegalArgumentException e) {
	        logger.debug("Base64 inválido: " + e.getMessage());
		}
	    return false;
	}
}
