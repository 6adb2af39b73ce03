/*
 * Verifies the signatures in a PDF with PDFBox and PAdESChecker and reports each signature's
 * result as SignatureInformations. testSignature copies the named file into PDF_FOLDER, loads it
 * into the shared document and reports whether it holds any signature dictionaries.
 * verifySignature reads that document: it first inspects form fields and scans the bytes appended
 * after each signature for page, content, annotation, form or metadata markers, then checks each
 * signature over its ByteRange, sending timing statistics on separate threads. finishVerification
 * then closes the document and deletes the local copy, whether verification succeeded or threw.
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.galdanor.signer.policy.impl.pades.pkcs7.impl.PAdESChecker;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewVerifyPDFSignature extends VerifyPDFSignature {

    /**
     * Messages are logged under the parent class's logger name.
     */
    private static final Logger logger = LoggerFactory.getLogger(VerifyPDFSignature.class);

    /**
     * verifySignature does not use this instance; it builds a fresh Statistics per signature in a
     * local of the same name.
     */
    private final Statistics instaSta = new Statistics();

    public NewVerifyPDFSignature(String fileName) {
        super(fileName);
    }

    public NewVerifyPDFSignature(byte[] pdfContent) throws IOException {
        super(pdfContent);
    }

    /**
     * Throws IOException for an empty name; the copy keeps only the last path segment, so
     * "/home/u/docs/a.pdf" lands at PDF_FOLDER/a.pdf.
     */
    private String saveFileLocally(String fileName) throws IOException {
        if (fileName.isEmpty()) {
            throw new IOException("arquivo inválido ou vazio");
        }
        // Verificar se o diretório existe, se não criar
        if (!Files.exists(PDF_FOLDER) || !Files.isDirectory(PDF_FOLDER)) {
            Files.createDirectories(PDF_FOLDER);
        }
        Path sourcePath = Paths.get(fileName);
        Path targetPath = Paths.get(PDF_FOLDER.toString(), sourcePath.getFileName().toString());
        // Se o arquivo tiver no repositório então é excluído
        if (Files.exists(targetPath)) {
            // Files.copy without REPLACE_EXISTING throws when the target exists, so an earlier
            // copy with the same name is removed first.
            Files.delete(targetPath);
        }
        // Copia o arquivo original para o repositório local
        logger.info("Salvando o arquivo localmente no caminho: " + targetPath);
        Files.copy(sourcePath, targetPath);
        return targetPath.toString();
    }

    @Override
    public List<SignatureInformations> verifySignature() throws Exception {
        // document is set by testSignature when the file is opened.
        if (document == null) {
            throw new IOException("File has not signature or invalid file");
        }

        List<SignatureInformations> result = new ArrayList<>();
        List<SignatureInformations> results = new ArrayList<>();
        logger.info("Carregando assinadoras do arquivo (LOCAL) [" + finalFileLocalPath + "]");
        int indexOfSignatures = 0;
        Integer rangeMax = 0;
        Integer sizeOfPdf = (int) new File(finalFileLocalPath).length();
        try {
            // Nova verificação
            verifyFormFields();
            // Findings are only logged; they do not change the returned results.
            List<String> incrementalChanges =detectIncrementalChanges();
            if (!incrementalChanges.isEmpty()) {
                logger.info("Alterações incrementais detectadas: " + incrementalChanges);
            }
            for (PDSignature sig : document.getSignatureDictionaries()) {
                FileInputStream fis = null;
                int[] byteRange = sig.getByteRange();
                // End of the signed range, e.g. ByteRange [0, 840, 960, 240] gives 960 + 240 =
                // 1200.
                rangeMax = byteRange[byteRange.length - 2] + byteRange[byteRange.length - 1];
                COSDictionary sigDict = sig.getCOSObject();
                COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);
                // A path of one character or fewer falls back to the in-memory bytes in
                // pdfContentsFile.
                if (!finalFileLocalPath.isEmpty() && finalFileLocalPath.length() > 1) {
                    fis = new FileInputStream(finalFileLocalPath);
                }
                byte[] buf = null;
                try {                    
                    if (fis != null) {
                        // getSignedContent returns the bytes covered by the ByteRange, i.e. the
                        // whole file minus the /Contents hole that holds the signature.
                        buf = sig.getSignedContent(fis);
                    } else {
                        buf = sig.getSignedContent(pdfContentsFile);
                    }
                } finally {
                    if (fis != null) {
                        fis.close();                        
                    }
                }

                PAdESChecker checker = new PAdESChecker();
                Statistics instaSta = new Statistics();
                instaSta.setAction("verify-pdf");
                instaSta.setLengthOriginalContent(buf.length);
                instaSta.setLengthSignature(contents.getBytes().length);
                instaSta.setStart(System.currentTimeMillis());
                result.clear();
                // The raw /Contents bytes are checked as a detached signature over the signed
                // bytes.
                result = checker.checkDetachedSignature(buf, contents.getBytes());
                instaSta.setEnd(System.currentTimeMillis());


                // Obtem os dados da assinatura para envio para o InstaSta
                try {
                    // Everything here only fills statistics fields; any failure (no result, no
                    // policy, fewer than three tokens, no AIA entry) is swallowed so verification
                    // continues.
                    SignatureInformations info = result.iterator().next();
                    if (info.getSignaturePolicy() != null) {
                        String policy = info.getSignaturePolicy().getSignPolicyURI();
                        StringTokenizer st = new StringTokenizer(policy);
                        String part = st.nextToken("/");
                        part = st.nextToken("/");
                        part = st.nextToken("/");
                        instaSta.setSignaturePolicy(part);
                        instaSta.setAlgorithm(SignerAlgorithmEnum.getSignerOIDAlgorithmHashEnum(
                                info.getSignaturePolicy().getSignPolicyHashAlg().getAlgorithm().getValue()).name());
                    }
                    instaSta.setCaURL(info
                            .getIcpBrasilcertificate().getAuthorityInfoAccess()
                            .iterator().next());
                } catch (Throwable e) {

                }

                if (result == null || result.isEmpty()) {
                    instaSta.setSuccess(false);
                    // Statistics is started as a Runnable without joining, so the record is sent
                    // asynchronously on both branches.
                    Thread trPdfVeri1 = new Thread(instaSta);
                    trPdfVeri1.start();
                } else {
                    instaSta.setSuccess(true);
                    // getContent returns the /Contents of the last signature that produced
                    // results.
                    bufContents = contents.getBytes();
                    // indexOfSignatures counts successful signatures, so with one entry per check
                    // this appends results in signature order.
                    results.addAll(indexOfSignatures, result);
                    indexOfSignatures++;
                    //Grava statistica
                    Thread trPdfVeri2 = new Thread(instaSta);
                    trPdfVeri2.start();
                }
            }
        } catch (Throwable error) {
            // Any error, including one from the field or increment scans, becomes a single entry
            // flagged invalid carrying the error message, added after the results gathered so far.
            SignatureInformations varSignatureInformations = new SignatureInformations();
            LinkedList<String> validatorErrors = new LinkedList<>();
            validatorErrors.add(error.getMessage());
            varSignatureInformations.setValidatorErrors(validatorErrors);
            varSignatureInformations.setInvalidSignature(true);

            result = new ArrayList<>();
            result.add(varSignatureInformations);
            results.addAll(indexOfSignatures, result);
            indexOfSignatures++;
            return results;
        } finally {
            // Runs on both the normal and the error path, so the document is closed and the local
            // copy removed before any return.
            finishVerification();
            if (results != null && !results.isEmpty()) {
                return results;
            }
        }
        return results;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getFinalFileLocalPath() {
        return finalFileLocalPath;
    }

    @Override
    public void setFinalFileLocalPath(String finalFileLocalPath) {
        this.finalFileLocalPath = finalFileLocalPath;
    }

    @Override
    public void finishVerification() throws IOException {
        document.close();
        // Both conditions test the same thing: a non-empty path.
        if (!finalFileLocalPath.isEmpty() && finalFileLocalPath.length() > 0) {
            if (Files.exists(Paths.get(finalFileLocalPath))) {
                Files.delete(Paths.get(finalFileLocalPath));
            }
            logger.info("Finalizou o arquivo (LOCAL) [" + finalFileLocalPath + "]");
        }
    }

    @Override
    public byte[] getContent() {
        return bufContents;
    }

    @Override
    public boolean testSignature() throws InvalidPasswordException, IOException {
        // Sets finalFileLocalPath and document, which verifySignature and finishVerification read
        // afterwards.
        finalFileLocalPath = saveFileLocally(fileName);
        document = PDDocument.load(new File(finalFileLocalPath));

        if (document.getSignatureDictionaries().isEmpty()) {
            // On an unsigned file the document is closed here and false returned; the copy in
            // PDF_FOLDER is left in place.
            document.close();
            return false;
        }
        return true;
    }

    /**
     * Returns the values of editable fields; the result is empty when the form is absent or the
     * field counts match.
     */
    private List<String> verifyFormFields() {
        List<String> retList = new ArrayList<String>();

        final PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
        if (acroForm != null) {
            try {
                // Equal counts of signature fields and top-level fields skip the walk; an
                // IOException here is logged and the walk proceeds.
                if ( document.getSignatureFields().size() == acroForm.getFields().size() ) {
                    return retList;
                }
            } catch (IOException e) {
                logger.error("Erro verificação formulário: " + e.getMessage());
            }
            final PDResources resources = new PDResources();
            // Replaces the form's default resources in the loaded document with an empty set
            // before walking.
            acroForm.setDefaultResources(resources);
            // The walk runs over a copy of the top-level field list.
            final List<PDField> fields = new ArrayList<PDField>(acroForm.getFields());
            verifyFormFields(fields, resources, retList);

        }

        return retList;

    }

    private void verifyFormFields(List<PDField> fields, PDResources resources, List<String> invalidFields) {
        for (PDField f : fields) {
            if (f instanceof PDSignatureField) {
                // Meeting a signature field ends the walk of this list, so fields after it at this
                // level are not visited.
                return;
            }

            try {
                if (!f.isReadOnly()) {
                    // Values of fields not marked read-only are collected.
                    invalidFields.add(f.getValueAsString());
                }
            } catch (Exception e) {
                logger.error("Erro na validação do formulário: " + e.getMessage());
            }
            if (f instanceof PDNonTerminalField) {
                // A non-terminal field's own value is collected before its children are walked.
                verifyFormFields(((PDNonTerminalField) f).getChildren(), resources, invalidFields);
            }
        }

    }

    /**
     * Detecta alterações incrementais no documento após as assinaturas
     */
    private List<String> detectIncrementalChanges() throws IOException {
        // Returns messages describing suspicious bytes between each signature's end and the next
        // signature's /Contents hole, or up to the end of the file after the last one.
        List<String> changes = new ArrayList<>();

        List<PDSignature> signatures = document.getSignatureDictionaries();
        // Bytes are fetched before the empty check, so a missing source throws even for unsigned
        // documents.
        byte[] documentBytes = getDocumentBytes();

        if (signatures.isEmpty()) {
            return changes;
        }
        // Ordena assinaturas pela posição final do ByteRange
        signatures.sort((sig1, sig2) -> {
            int[] range1 = sig1.getByteRange();
            int[] range2 = sig2.getByteRange();
            // Ordena pela posição FINAL da assinatura, não pelo início
            long end1 = byteRangeEnd(range1); // onde termina esta assinatura
            long end2 = byteRangeEnd(range2); // onde termina a outra assinatura
            return Long.compare(end1, end2);
        });
        // Analisa conteúdo após cada assinatura até a próxima
        for (int i = 0; i < signatures.size(); i++) {
            PDSignature currentSig = signatures.get(i);
            int[] currentRange = currentSig.getByteRange();
            long currentSignatureEnd = byteRangeEnd(currentRange);
            // Signatures with an invalid range, or one ending past the file, are skipped.
            if (currentSignatureEnd < 0 || currentSignatureEnd > documentBytes.length) {
                continue;
            }
            // Define o range para análise incremental
            // Começa imediatamente após a assinatura atual
            int nextAnalysisStart = (int) currentSignatureEnd;
            int nextAnalysisEnd = documentBytes.length;
            // Se há próxima assinatura, analisa até o início do conteúdo dela
            if (i + 1 < signatures.size()) {
                PDSignature nextSig = signatures.get(i + 1);
                int[] nextRange = nextSig.getByteRange();
                if (nextRange != null && nextRange.length >= 2 && nextRange[1] >= 0) {
                    // nextRange[1] is the length of the first signed segment, i.e. the offset
                    // where the next signature's hole starts; e.g. ends of 1500 and a next range
                    // [0, 2000, 2200, 400] give the region 1500 to 2000.
                    nextAnalysisEnd = Math.min(nextRange[1], documentBytes.length);
                }
            }
            // Analisa região incremental
            if (nextAnalysisStart < nextAnalysisEnd) {
                byte[] incrementalContent = new byte[nextAnalysisEnd - nextAnalysisStart];
                System.arraycopy(documentBytes, nextAnalysisStart, incrementalContent, 0, incrementalContent.length);
                // Passes a 1-based signature number used in the messages.
                List<String> suspiciousChanges = analyzeIncrementalContent(incrementalContent, i + 1);
                changes.addAll(suspiciousChanges);
            }
        }
        return changes;
    }

    /**
     * Needs at least four entries with non-negative offset and length in the second pair; the sum
     * is taken as long so large values cannot overflow int.
     */
    private static long byteRangeEnd(int[] range) {
        if (range == null || range.length < 4 || range[2] < 0 || range[3] < 0) {
            return -1;
        }
        return (long) range[2] + range[3];
    }

    /**
     * Analisa o conteúdo incremental para identificar possíveis alterações
     */
    private List<String> analyzeIncrementalContent(byte[] content, int signatureIndex) {
        List<String> suspiciousChanges = new ArrayList<>();
        if (content.length == 0) {
            return suspiciousChanges;
        }
        // Converte bytes para string para análise de padrões
        String contentStr = new String(content);
        // Control characters, including line breaks, become spaces, so a key split across lines
        // such as "/FT" newline "/Sig" still matches "/FT /Sig".
        String cleanContent = contentStr.replaceAll("[\\x00-\\x1F\\x7F]", " ").trim();
        if (cleanContent.isEmpty()) {
            return suspiciousChanges;
        }

        logger.debug("Analisando conteúdo incremental após assinatura " + signatureIndex + " (" + content.length + " bytes)");

        // Ignora conteúdos que são APENAS objetos de assinatura digital
        boolean isOnlySignatureField = cleanContent.contains("/Widget") &&
                cleanContent.contains("/FT /Sig") &&
                cleanContent.contains("/Contents") &&
                !cleanContent.contains("/Type /Page") &&
                !cleanContent.contains("/Subtype /FreeText") &&
                !cleanContent.contains("/Subtype /Text") &&
                !cleanContent.contains("/Subtype /Highlight") &&
                !cleanContent.contains("/Subtype /Ink") &&
                !cleanContent.contains("/Subtype /Square") &&
                !cleanContent.contains("/Subtype /Circle") &&
                !cleanContent.contains("/AcroForm") &&
                !cleanContent.contains("/Fields");

        // Ignora Informações de LTV (DSS)
        boolean isOnlyLTV = cleanContent.contains("/DSS") || cleanContent.contains("/VRI");

        // Se contém apenas conteúdo de assinatura digital, não reporta como alteração
        if (!isOnlySignatureField && !isOnlyLTV) {
            // Index 1 gives "após primeira assinatura", index 3 gives "após assinatura 3".
            String positionDesc = signatureIndex == 1 ? "após primeira assinatura" : "após assinatura " + signatureIndex;

            if (cleanContent.contains("/Type /Page")) {
                suspiciousChanges.add("Alteração de página detectada " + positionDesc);
            }

            // /Contents without signature markers is read as changed page content.
            if (cleanContent.contains("/Contents") && !cleanContent.contains("/FT /Sig") && !cleanContent.contains("/Widget")) {
                suspiciousChanges.add("Alteração de conteúdo de página detectada " + positionDesc);
            }

            // Annotation markers are reported unless both "/Widget" and "/FT /Sig" appear;
            // "/Annot" also matches "/Annots".
            if ((cleanContent.contains("/Annot") ||
                    cleanContent.contains("/Subtype /FreeText") ||
                    cleanContent.contains("/Subtype /Text") ||
                    cleanContent.contains("/Subtype /Highlight") ||
                    cleanContent.contains("/Subtype /Ink") ||
                    cleanContent.contains("/Subtype /Square") ||
                    cleanContent.contains("/Subtype /Circle")) &&
                    (!cleanContent.contains("/Widget") || !cleanContent.contains("/FT /Sig"))) {
                suspiciousChanges.add("Anotação adicionada " + positionDesc);
            }

            if (cleanContent.contains("/AcroForm") || cleanContent.contains("/Fields")) {
                suspiciousChanges.add("Alteração em formulário detectada " + positionDesc);
            }

            if ((cleanContent.contains("/Info") || cleanContent.contains("/Metadata")) && !isOnlyLTV) {
                suspiciousChanges.add("Alteração em metadados detectada " + positionDesc);
            }
            // When no specific rule fired, a generic message with the region's byte count is
            // added, so any non-exempt region yields at least one finding.
            if (suspiciousChanges.isEmpty() ) {
                suspiciousChanges.add("Alteração incremental suspeita detectada " + positionDesc +
                        " (" + content.length + " bytes)");
            }
        }

        return suspiciousChanges;
    }

    // Verifica se contém anotações que não sejam de assinatura
    private boolean containsAnnotations(String content) {
        // True for annotation markers only when the text is not also a signature widget as judged
        // by isSignatureAnnotation.
        return (content.contains("/Annot") ||
                content.contains("/Subtype /Text") ||
                content.contains("/Subtype /FreeText") ||
                content.contains("/Subtype /Highlight") ||
                content.contains("/Subtype /Ink") ||
                content.contains("/Subtype /Square") ||
                content.contains("/Subtype /Circle")) &&
                !isSignatureAnnotation(content);
    }

    /**
     * Validation data wins outright; otherwise the text must have the widget and signature markers
     * and neither a page nor a /Contents key.
     */
    private boolean isOnlyVisualSignatureOrLTV(String content) {
        // Verifica se contém DSS/VRI (LTV)
        if (content.contains("/DSS") || content.contains("/VRI")) {
            return true;
        }
        // Verifica se contém APENAS visual de assinatura E sem outros elementos críticos
        boolean hasOnlySignatureVisual = content.contains("/Widget") &&
                content.contains("/FT /Sig") &&
                !content.contains("/Type /Page") && // Não é página
                !content.contains("/Contents");    // Não é conteúdo de página

        return hasOnlySignatureVisual;
    }

    private boolean isSignatureRelatedContent(String content) {
        // && binds tighter than ||, so the third case requires both "/AP" and "/Sig".
        return content.contains("/FT /Sig") ||
                content.contains("/Widget") ||
                content.contains("/AP") && content.contains("/Sig");
    }

    private boolean isSignatureAnnotation(String content) {
        return content.contains("/Widget") &&
                content.contains("/FT /Sig");
    }

    private byte[] getDocumentBytes() throws IOException {
        // In-memory bytes take precedence over the local file.
        if (pdfContentsFile != null) {
            return pdfContentsFile;
        }

        if (!finalFileLocalPath.isEmpty()) {
            return Files.readAllBytes(Paths.get(finalFileLocalPath));
        }

        // Reached when there are no in-memory bytes and the local path is empty.
        throw new IOException("Não foi possível obter os bytes do documento");
    }

    // Método auxiliar para salvar arquivo de padrões suspeitos
    private void saveIncrementalContentToFile(String content, int signatureIndex) {
        String uuid = UUID.randomUUID().toString();
        // Signature index 2 gives a name like "inc-2-3-<uuid>.txt"; the UUID keeps repeated saves
        // from colliding.
        String fileName = "inc-" + signatureIndex + "-" + (signatureIndex + 1) + "-" + uuid + ".txt";
        Path targetPath = Paths.get("/tmp/analise-incrementos/", fileName);

        try {
            // Files.write does not create the directory, so a missing directory ends in the logged
            // error rather than an exception.
            Files.write(targetPath, content.getBytes("UTF-8"));
            logger.info("Conteúdo incremental salvo em: " + targetPath);
        } catch (IOException e) {
            logger.error("Erro ao salvar conteúdo incremental: " + e.getMessage());
        }
    }
}
