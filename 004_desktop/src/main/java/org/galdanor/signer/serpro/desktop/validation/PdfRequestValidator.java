/*
 * Checks a verify request before it is processed: first that a type is present, then, by type,
 * which of inputData and inputSignature must be filled. Only the "pdf" type also gets a length
 * limit and a Base64 decode test on inputData, and "file" or unrecognized types pass with no
 * further checks. Each failure is logged at error level and thrown as a ValidationException, so
 * the first broken rule stops validation.
 */
package org.galdanor.signer.serpro.desktop.validation;

import java.util.Base64;

import org.galdanor.signer.serpro.desktop.command.verifier.VerifyRequest;
import org.galdanor.signer.serpro.desktop.exception.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validador específico para requisições de PDF
 * Implementa regras de validação específicas para PDFs
 */
public class PdfRequestValidator {
    
    private static final Logger logger = LoggerFactory.getLogger(PdfRequestValidator.class);
    
    /**
     * Valida uma requisição específica para PDF
     */
    public void validate(VerifyRequest request) throws ValidationException {
        // validateType must run first, because validateTypeSpecificFields calls toLowerCase on the
        // type without a null check.
        validateType(request);
        validateTypeSpecificFields(request);
    }
    
    /**
     * Valida o tipo do comando
     */
    private void validateType(VerifyRequest request) throws ValidationException {
        if (request.getType() == null || request.getType().trim().isEmpty()) {
            String message = "Não foi informado um tipo para validação, use: file||pdf||hash||text||base64";
            logger.error(message);
            throw new ValidationException(message);
        }
    }
    
    /**
     * Valida campos específicos baseado no tipo
     */
    private void validateTypeSpecificFields(VerifyRequest request) throws ValidationException {
        // The type is trimmed and lowercased before matching, so " PDF " selects the pdf branch.
        String type = request.getType().toLowerCase().trim();
        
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
            case "file":
                // File type validation is not applicable here
                break;
            default:
                // Tipo não reconhecido - outros validadores específicos tratarão isso
                break;
        }
    }
    
    /**
     * Valida requisições PDF
     */
    private void validatePdfRequest(VerifyRequest request) throws ValidationException {
        if (request.getInputData() == null || request.getInputData().trim().isEmpty()) {
            String message = "Não foi fornecido (inputData) o arquivo PDF (em base64) para ser validado";
            logger.error(message);
            throw new ValidationException(message);
        }
        
        // The blank check above must come first, since check50Mb reads the length without a null
        // check. The length check runs before decoding, so oversized input is rejected without a
        // decode attempt.
        check50Mb(request);
        checkBase64(request);
    }

    private void check50Mb(VerifyRequest request) throws ValidationException {

        // At most 70,000,000 Base64 characters decode to about 70,000,000 × 3 / 4 = 52,500,000
        // bytes. The raw length is compared, whitespace included, because whitespace is only
        // stripped later in isValidBase64.
        String MAX_PDF_SIZE = "70000000"; // 70 milhões de caracteres base64 (base64 é ~33% maior que binário)
        
        // Only a length strictly above the limit fails; exactly 70,000,000 characters pass.
        if (request.getInputData().length() > Integer.parseInt(MAX_PDF_SIZE)) {
            String message = "PDF excede tamanho máximo permitido (50MB)";
            logger.error(message);
            throw new ValidationException(message);
        } 
    }

        
    private void checkBase64(VerifyRequest request) throws ValidationException {
        
        if (!isValidBase64(request.getInputData())) {
            String message = "inputData não está em Base64 válido";
            logger.error(message);
            throw new ValidationException(message);
        }
    }
    
    /**
     * Valida requisições Hash
     */
    private void validateHashRequest(VerifyRequest request) throws ValidationException {
        // Hash and text requests need both the data and the signature, but only their presence is
        // checked here, not their format.
        if (request.getInputData() == null || request.getInputData().trim().isEmpty()) {
            String message = "Não foi fornecido (inputData) um resumo de arquivo (Hash) para ser validado";
            logger.error(message);
            throw new ValidationException(message);
        }
        
        if (request.getInputSignature() == null || request.getInputSignature().trim().isEmpty()) {
            String message = "Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada";
            logger.error(message);
            throw new ValidationException(message);
        }
    }
    
    /**
     * Valida requisições Text
     */
    private void validateTextRequest(VerifyRequest request) throws ValidationException {
        if (request.getInputData() == null || request.getInputData().trim().isEmpty()) {
            String message = "Não foi fornecido (inputData) um texto para ser validado";
            logger.error(message);
            throw new ValidationException(message);
        }
        
        if (request.getInputSignature() == null || request.getInputSignature().trim().isEmpty()) {
            String message = "Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada";
            logger.error(message);
            throw new ValidationException(message);
        }
    }
    
    /**
     * Valida requisições Base64
     */
    private void validateBase64Request(VerifyRequest request) throws ValidationException {
        // Base64 requests need only the signature; inputData is not examined for this type.
        if (request.getInputSignature() == null || request.getInputSignature().trim().isEmpty()) {
            String message = "Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada";
            logger.error(message);
            throw new ValidationException(message);
        }
    }
    
    /**
     * Verifica se uma string está em formato Base64 válido
     */
    private boolean isValidBase64(String input) {
        if (input == null || input.isEmpty()) {
            return false;
        }
        
        // Every whitespace character, line breaks included, is removed before decoding, so Base64
        // wrapped over several lines is accepted. The basic decoder throws
        // IllegalArgumentException on any character outside its alphabet or on malformed padding.
        try {
            // Remove possíveis espaços em branco
            String cleanInput = input.replaceAll("\\s", "");
            
            // Tenta decodificar
            Base64.getDecoder().decode(cleanInput);
            // The decoded bytes are discarded; all that matters is whether decoding succeeded.
            return true;
            
        } catch (IllegalArgumentException e) {
            // The cause is logged only at debug level; checkBase64 logs the error and throws.
            logger.debug("Base64 inválido: " + e.getMessage());
            return false;
        }
    }
}
