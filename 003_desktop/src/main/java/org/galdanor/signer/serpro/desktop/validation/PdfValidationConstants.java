/*
 * Shared constants for PDF request validation: PDF name tokens grouped into arrays, user-facing
 * Portuguese messages, and one numeric threshold.
 */
package org.galdanor.signer.serpro.desktop.validation;

public final class PdfValidationConstants {
    
    private PdfValidationConstants() {
    }

  
    /**
     * Each entry is a PDF name, or a name followed by its value after one space, as written in PDF
     * syntax; for example, /FT /Sig pairs the field-type key with the signature value.
     */
    public static final String[] SIGNATURE_KEYWORDS = {
        "/FT /Sig", "/Widget", "/ByteRange"
    };

    public static final String[] LTV_KEYWORDS = {
        "/DSS", "/VRI"
    };
    
    public static final String[] FORM_KEYWORDS = {
        "/AcroForm", "/Fields"
    };
    
    /**
     * Every entry pairs the /Subtype key with one of six annotation type names.
     */
    public static final String[] ANNOTATION_SUBTYPES = {
    	    "/Subtype /FreeText", "/Subtype /Text", "/Subtype /Highlight",
    	    "/Subtype /Ink", "/Subtype /Square", "/Subtype /Circle"
    	};

    public static final String[] SUSPICIOUS_CHANGES = {
        "/Type /Page", "/Contents", "/Annot", "/Info", "/Metadata"
    };
    
    /**
     * Of these messages, PdfRequestValidator refers only to INVALID_BASE64; its other error texts
     * are written inline with the same wording, so editing a constant here leaves those messages
     * unchanged.
     */
    public static final class Messages {
        public static final String INVALID_EMPTY_INPUT = "inputData não pode ser vazio";
        public static final String INVALID_BASE64 = "inputData não está em Base64 válido";
        public static final String INVALID_TYPE = "Não foi informado um tipo para validação, use: file||pdf||hash||text||base64";
        public static final String INVALID_SIGNATURE_MISSING = "Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada";
        public static final String INVALID_HASH_MISSING = "Não foi fornecido (inputData) um resumo de arquivo (Hash) para ser validado";
        public static final String INVALID_TEXT_MISSING = "Não foi fornecido (inputData) um texto para ser validado";
        public static final String INVALID_PDF_MISSING = "Não foi fornecido (inputData) o arquivo PDF (em base64) para ser validado";

        public static final String PDF_NO_SIGNATURE = "Arquivo não possui assinatura ou é inválido";
        public static final String PDF_CORRUPTED = "PDF corrompido ou inválido";

        /**
         * Two wordings for a change found after signing, one calling it incremental and one plain.
         */
        public static final String INCREMENTAL_CHANGE_DETECTED = "Foi identificada uma modificação incremental após a assinatura!";
        public static final String INCREMENTAL_CHANGE_SIMPLE = "Alteração no documento detectada após a primeira assinatura";
    }
    
    public static final int MIN_INCREMENTAL_CHANGE_SIZE = 100;
    
}
