/*
 * Checks the digital signatures of a PDF and builds one or more SignatureInformations results per
 * signature, including placeholder entries for signatures that cannot be checked. A PDF given as
 * bytes is loaded at once by the constructor; a PDF given by path must first go through
 * testSignature, which copies it into a temporary folder, reads its bytes and loads it.
 * verifySignature then scans the form fields, optionally runs incremental change detection, and
 * hands each signature's signed byte ranges and /Contents to PAdESChecker, falling back to raw
 * PKCS#7 parsing for certificates. The fields document, pdfContentsFile and finalFileLocalPath are
 * shared across these calls, and verifySignature always ends by closing the document and deleting
 * the local copy, so an instance serves one verification.
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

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
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.Store;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.pades.pkcs7.impl.PAdESChecker;
import org.galdanor.signer.serpro.desktop.validation.PdfContentAnalyzer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsable for validate the PDF signature and extract certificates.
 * This implementation handles malformed and uncommon signatures gracefully.
 */
public class VerifyPDFSignature {
    
    // The loaded PDF document
    protected PDDocument document;
    
    // Name of the file to read
    protected String fileName;
    
    // Name of the file to be saved locally and to be deleted at the end of the validation
    protected String finalFileLocalPath = "";
    
    // Contents of the last checked signature
    public byte[] bufContents;
    
    // Store original PDF bytes for incremental analysis
    public byte[] pdfContentsFile = null;
    
    // Flag: if true, only the most recent signature will be fully validated
    private boolean lastSignatureOnly = false;
    
    // List of detected incremental changes
    private List<String> detectedIncrementalChanges = new ArrayList<>();
    
    // Content analyzer
    private final PdfContentAnalyzer contentAnalyzer = new PdfContentAnalyzer();
    
    // File with folder for the PDFs in the temporary folder
    protected final static Path PDF_FOLDER = Paths.get(System.getProperty("java.io.tmpdir"), "serpro-signer-files");
    
    // The logger object
    private static final Logger logger = LoggerFactory.getLogger(VerifyPDFSignature.class);
    
    static {
        // Lower network timeouts to 5s unless already set
        if (System.getProperty("sun.net.client.defaultConnectTimeout") == null) {
            // These properties are JVM-wide and affect every later URLConnection in the process;
            // they are only set when absent, so a value given on the command line wins.
            System.setProperty("sun.net.client.defaultConnectTimeout", "5000"); 
        }
        if (System.getProperty("sun.net.client.defaultReadTimeout") == null) {
            System.setProperty("sun.net.client.defaultReadTimeout", "5000");
        }
        // Ensure AIA is disabled unless already set
        if (System.getProperty("org.galdanor.signer.core.ca.manager.aia.disabled") == null) {
            // Like the timeouts, the property named by this string is only set to true when
            // nothing has set it already.
            System.setProperty("org.galdanor.signer.core.ca.manager.aia.disabled", "true");
        }
    }

    /**
     * Only records the path; document stays null until testSignature loads it, and verifySignature
     * throws IOException if called before that.
     */
    public VerifyPDFSignature(String fileName) {
        this.fileName = fileName;
    }
    
    /**
     * The document is parsed here, and the same bytes are kept so getSignedContent and incremental
     * change detection work from memory without a local file.
     */
    public VerifyPDFSignature(byte[] pdfContent) throws IOException {
        if (pdfContent ==  null || pdfContent.length == 0 )  {
            throw new IOException("inputData não pode ser vazio");
        }
        this.document = PDDocument.load(pdfContent);
        this.pdfContentsFile = pdfContent;
    }

    /**
     * When true, verifySignature skips incremental change detection and checks only the last entry
     * of the signature list.
     */
    public void setLastSignatureOnly(boolean lastSignatureOnly) {
        this.lastSignatureOnly = lastSignatureOnly;
    }
    
    /**
     * Returns a copy, so callers cannot alter the list held here; it is empty until
     * verifySignature runs detection.
     */
    public List<String> getIncrementalChanges() {
        return new ArrayList<>(detectedIncrementalChanges);
    }

    /**
     * Copies the source file into PDF_FOLDER and returns the copy's path, which finishVerification
     * later deletes.
     */
    private String saveFileLocally(String fileName) throws IOException {
        if (fileName == null || fileName.trim().isEmpty()) {
            throw new IOException("Arquivo inválido ou vazio");
        }
        if (!Files.exists(PDF_FOLDER)) {
           Files.createDirectories(PDF_FOLDER);
        }
        Path sourcePath = Paths.get(fileName);
        Path targetPath = PDF_FOLDER.resolve(sourcePath.getFileName());
        // If the source already lives in PDF_FOLDER under this name, copying onto itself is
        // impossible and deleting the target would delete the source, so a fresh unique name is
        // created instead.
        if (Files.exists(targetPath) && Files.isSameFile(sourcePath, targetPath)) {
            targetPath = Files.createTempFile(PDF_FOLDER, null, "-" + sourcePath.getFileName());
        }
        // Files.copy without REPLACE_EXISTING fails when the target exists, so a stale file of the
        // same name, or the empty temp file just created, is removed first.
        if (Files.exists(targetPath)) {
        	Files.delete(targetPath);
        }
        logger.info("Salvando arquivo localmente: {}", targetPath);
        Files.copy(sourcePath, targetPath);
        return targetPath.toString();
    }

    // Errors are caught per signature and for the whole validation phase.
    public List<SignatureInformations> verifySignature() throws Exception {
        if (this.document == null) {
            throw new IOException("Arquivo não possui assinatura ou é inválido");
        }
        
        // Each signature adds at least one entry to results, even when its check throws, so the UI
        // can show every signature.
        List<SignatureInformations> results = new ArrayList<>();
        List<PDSignature> signatures = document.getSignatureDictionaries();
        logger.info("Validando {} assinatura(s) do PDF", signatures.size());
        
        // Any Throwable escaping the steps below, including form and incremental checks, adds one
        // error entry and returns what was gathered so far.
        try {
            // 1. Validate form fields
            validateFormFields();
            
            // 2. Detect incremental changes (if enabled)
            if (!lastSignatureOnly) {
                // Receives both the in-memory bytes and the local path; either may be unset
                // depending on which constructor was used.
                detectedIncrementalChanges = contentAnalyzer.detectIncrementalChanges(document, pdfContentsFile, finalFileLocalPath);
                if (!detectedIncrementalChanges.isEmpty()) {
                    logger.warn("Alterações incrementais detectadas: {}", detectedIncrementalChanges);
                }
            }
            
            // 3. Validate signatures (individual try-catch)
            if (lastSignatureOnly && !signatures.isEmpty()) {
                // The last entry in the order PDFBox lists the signature dictionaries is the one
                // checked in this mode.
                PDSignature sig = signatures.get(signatures.size() - 1);
                try {
                    results.addAll(verifyIndividualSignature(sig));
                } catch (Exception e) {
                    logger.error("Erro ao validar a última assinatura individualmente: " + e.getMessage(), e);
                    SignatureInformations errorInfo = createErrorSignatureInfo(e.getMessage());
                    results.add(errorInfo);
                }
            } else {
                // indexOfSignatures always equals results.size() here, since results starts empty
                // and grows by exactly the amount added, so each insert appends and keeps document
                // order.
                int indexOfSignatures = 0;
                for (PDSignature sig : signatures) {
                    try {
                        List<SignatureInformations> signatureResult = verifyIndividualSignature(sig);
                        results.addAll(indexOfSignatures, signatureResult);
                        indexOfSignatures += signatureResult.size();
                    } catch (Exception e) {
                        logger.error("Erro fatal ao validar a assinatura #{}. Criando placeholder. Erro: {}", indexOfSignatures + 1, e.getMessage());
                        SignatureInformations errorInfo = createErrorSignatureInfo(e.getMessage());
                        
                        // Try to extract certificates from error (safety fallback)
                        try {
                            // Reads /Contents again so that a placeholder for a signature that
                            // threw can still show its signer.
                            COSString contents = (COSString) sig.getCOSObject().getDictionaryObject(COSName.CONTENTS);
                            if (contents != null) {
                                LinkedList<X509Certificate> extractedChain = extractCertificatesFromPKCS7(contents.getBytes());
                                if (extractedChain != null && !extractedChain.isEmpty()) {
                                    errorInfo.setChain(extractedChain);
                                    // The first certificate is the signer when
                                    // extractCertificatesFromPKCS7 could match it against the
                                    // signer id.
                                    errorInfo.setIcpBrasilcertificate(new BasicCertificate(extractedChain.getFirst()));
                                }
                            }
                        } catch (Exception innerEx) {
                            logger.error("Não foi possível extrair certificado do placeholder de erro: {}", innerEx.getMessage());
                        }
                        
                        results.add(indexOfSignatures, errorInfo);
                        indexOfSignatures++;
                    }
                }
            }
        } catch (Throwable error) {
            logger.error("Erro irrecuperável durante a fase de validação: {}", error.getMessage(), error);
            SignatureInformations errorInfo = createErrorSignatureInfo(error.getMessage());
            results.add(errorInfo);
            return results;
        } finally {
            // Always release internal resources
            finishVerification();
        }
        
        return results;
    }

    /**
     * Validates a single signature and handles errors gracefully.
     */
    private List<SignatureInformations> verifyIndividualSignature(PDSignature sig) throws IOException {
        List<SignatureInformations> result = new ArrayList<>();
        COSDictionary sigDict = sig.getCOSObject();
        COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);
        // Holds the bytes covered by the signature's byte ranges; null only when neither in-memory
        // bytes nor a local path is available.
        byte[] buf = getSignedContent(sig);
        if (buf == null) {
            logger.warn("Não foi possível extrair conteúdo assinado");
            return result; 
        }
        PAdESChecker checker = new PAdESChecker();
        // The checker receives the signed bytes and the detached CMS container from /Contents.
        result = checker.checkDetachedSignature(buf, contents.getBytes());
        
        if (result != null && !result.isEmpty()) {
            // Checker returned results
            bufContents = contents.getBytes();
            Calendar signDate = sig.getSignDate();
            if (signDate != null) {
                for (SignatureInformations si : result) {
                    if (si.getSignDate() == null) {
                        // The dictionary's sign date is only a fallback and never overwrites a
                        // date the checker already set.
                        si.setSignDate(signDate.getTime());
                    }
                }
            }
            // Extract certificates if missing
            for (SignatureInformations si : result) {
                if (si.getChain() == null || si.getChain().isEmpty()) {
                    logger.warn("Cadeia de certificados vazia - tentando extrair do PKCS#7...");
                    try {
                        // The same /Contents container serves every result entry lacking a chain;
                        // an empty list leaves the chain as the checker returned it.
                        LinkedList<X509Certificate> extractedChain = extractCertificatesFromPKCS7(contents.getBytes());
                        if (extractedChain != null && !extractedChain.isEmpty()) {
                            si.setChain(extractedChain);
                            logger.info("Cadeia extraída com sucesso do PKCS#7: {} certificados", extractedChain.size());
                        }
                    } catch (Exception e) {
                        // Capture error to avoid crashing caller
                        logger.error("Erro ao extrair cadeia do PKCS#7: " + e.getMessage(), e);
                    }
                }
            }
        } else {
            // Checker returned empty result. Create error placeholder
            logger.warn("Assinatura inválida detectada (checker retornou vazio). Criando placeholder de erro.");
            // A signature the checker returned nothing for is reported as invalid with the
            // HOLDER_ERROR_DOC_MODIFIED code rather than dropped.
            SignatureInformations errorInfo = new SignatureInformations();
            result.add(errorInfo);            
            
            errorInfo.setInvalidSignature(true);
            errorInfo.getValidatorErrors().add("HOLDER_ERROR_DOC_MODIFIED");

            // Extract date
            Calendar signDate = sig.getSignDate();
            // Without a date the placeholder is still returned; only the date is left unset.
            if (signDate != null) {
                errorInfo.setSignDate(signDate.getTime());
                logger.info("Data da assinatura extraída do dicionário PDF para placeholder: {}", signDate.getTime());
            } else {
                logger.warn("Não foi possível extrair a data da assinatura do dicionário PDF para o placeholder.");
            }

            try {
                if (contents != null) {
                    LinkedList<X509Certificate> extractedChain = extractCertificatesFromPKCS7(contents.getBytes());
                    if (extractedChain != null && !extractedChain.isEmpty()) {
                        errorInfo.setChain(extractedChain);
                        // The signer name shown for the placeholder comes from the first
                        // certificate of the extracted chain.
                        BasicCertificate basicCert = new BasicCertificate(extractedChain.getFirst());
                        errorInfo.setIcpBrasilcertificate(basicCert);
                        logger.info("Certificado e nome do assinante '{}' extraídos com sucesso para o placeholder.", basicCert.getName());
                    } else {
                        logger.error("extractCertificatesFromPKCS7 retornou nulo ou vazio para a assinatura inválida. O nome do assinante não será exibido.");
                    }
                } else {
                    logger.error("Não foi possível obter o container PKCS#7 (contents) da assinatura inválida.");
                }
            } catch (Exception e) {
                logger.error("Exceção ao tentar extrair o certificado da assinatura inválida: " + e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Prefers the in-memory bytes; otherwise reads from the local copy, closing the stream on
     * every path.
     */
    private byte[] getSignedContent(PDSignature sig) throws IOException {
        try {
            if (pdfContentsFile != null) {
                return sig.getSignedContent(pdfContentsFile);
            }
            if (finalFileLocalPath != null && !finalFileLocalPath.isEmpty()) {
                FileInputStream fis = new FileInputStream(finalFileLocalPath);
                try {
                    return sig.getSignedContent(fis);
                } finally {
                    fis.close();
                }
            }
            return null;
        } catch (Exception e) {
            logger.error("Erro ao extrair conteúdo assinado: {}", e.getMessage());
            // Non-IO failures are wrapped so callers only see IOException; the caller's
            // per-signature catch then turns it into a placeholder.
            throw (e instanceof IOException) ? (IOException) e : new IOException(e);
        }
    }

    /**
     * Fallback method to extract certificates directly from PKCS#7 when standard checking fails.
     */
    private LinkedList<X509Certificate> extractCertificatesFromPKCS7(byte[] pkcs7Data) {
        // Never returns null: on any parse failure the list is returned empty or with the
        // certificates gathered before the failure.
        LinkedList<X509Certificate> chain = new LinkedList<>();
        
        try {
            // /Contents is zero-padded after the one CMS object it holds: only that object is read.
            CMSSignedData signedData = new CMSSignedData(ContentInfo.getInstance(new ASN1InputStream(pkcs7Data).readObject()));
            
            // Get all certificates from the PKCS#7
            Store certStore = signedData.getCertificates();
            // A null selector matches every certificate in the store.
            Collection certCollection = certStore.getMatches(null);
            
            logger.info("Encontrados {} certificados no PKCS#7", certCollection.size());
            
            // The signer certificate is placed first in the returned chain
            Collection signers = signedData.getSignerInfos().getSigners();
            // Only the first signer's id is used; when there are no signers, every certificate
            // keeps its order in the container.
            SignerId signerId = signers.isEmpty() ? null : ((SignerInformation) signers.iterator().next()).getSID();
            
            for (Object certObj : certCollection) {
                if (certObj instanceof X509CertificateHolder) {
                    X509CertificateHolder certHolder = (X509CertificateHolder) certObj;
                    ByteArrayInputStream bais = new ByteArrayInputStream(certHolder.getEncoded());
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
                    // Example: a container holding root, intermediate and signer certificates in
                    // that order yields signer, root, intermediate, because the match goes to the
                    // front and the rest are appended.
                    if (signerId != null && signerId.match(certHolder)) {
                        chain.addFirst(cert);
                    } else {
                        chain.add(cert);
                    }
                    logger.debug("Certificado extraído: {}", cert.getSubjectDN());
                }
            }
            
        } catch (Exception e) {
            logger.error("Erro ao parsear PKCS#7: " + e.getMessage(), e);
        }
        
        return chain;
    }

    /**
     * Creates a standardized error object for exhibition in the UI
     */
    private SignatureInformations createErrorSignatureInfo(String errorMessage) {
        // The message becomes the only validator error; a null message is stored as a null entry
        // in the list.
        SignatureInformations errorInfo = new SignatureInformations();
        LinkedList<String> validatorErrors = new LinkedList<>();
        validatorErrors.add(errorMessage);
        errorInfo.setValidatorErrors(validatorErrors);
        errorInfo.setInvalidSignature(true);
        return errorInfo;
    }

    // Basic getters and setters
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public String getFinalFileLocalPath() {
        return finalFileLocalPath;
    }

    public void setFinalFileLocalPath(String finalFileLocalPath) {
        this.finalFileLocalPath = finalFileLocalPath;
    }  
    
    /**
     * Also called by verifySignature's finally block; deletion is skipped when the path is empty,
     * as after the byte-array constructor.
     */
    public void finishVerification() throws IOException {
        if (document != null) {
            document.close();
        }  
        if (finalFileLocalPath != null && !finalFileLocalPath.isEmpty() ) {
            Path path = Paths.get(finalFileLocalPath);
            if (Files.exists(path)) {
                Files.delete(path);
                logger.info("Arquivo temporário removido: {}", finalFileLocalPath);
            }
        }
    }
    
    public byte[] getContent() {
        // Null until a signature check produces results.
        return this.bufContents;
    }
    
    /**
     * Returns false when the PDF has no signature dictionaries, closing the document in that case;
     * on true the document stays open for verifySignature.
     */
    public boolean testSignature() throws InvalidPasswordException, IOException {
        this.finalFileLocalPath = saveFileLocally(this.fileName);
        // Load the PDF as bytes for incremental analysis
        File pdfFile = new File(this.finalFileLocalPath);
        // The whole file is read into memory so signed content and incremental analysis use the
        // same bytes that were loaded.
        this.pdfContentsFile = Files.readAllBytes(pdfFile.toPath());
        this.document = PDDocument.load(pdfContentsFile);
        if (document.getSignatureDictionaries().isEmpty()) {
            document.close();
            return false;
        }
        return true;
    }

    /**
     * Gathers the values of editable, non-signature form fields; an empty list means the form
     * holds only signature fields or no form exists.
     */
    private List<String> validateFormFields() {
        List<String> retList = new ArrayList<>();
        PDAcroForm acroForm = this.document.getDocumentCatalog().getAcroForm();
        if (acroForm != null) {
            try {
                // When the counts match, every field is a signature field and there is nothing to
                // scan; on IOException the full scan below still runs.
                if (this.document.getSignatureFields().size() == acroForm.getFields().size()) {
                    return retList;
                }
            } catch (IOException e) {
                logger.error("Erro verificação formulário: " + e.getMessage());
            }
            PDResources resources = new PDResources();
            // Replaces the form's default resources with an empty set in the loaded document
            // before values are read.
            acroForm.setDefaultResources(resources);
            // The field list is copied before the recursive walk.
            List<PDField> fields = new ArrayList<>(acroForm.getFields());
            validateFormFields(fields, resources, retList);
        }
        return retList; 
    }
    
    private void validateFormFields(List<PDField> fields, PDResources resources, List<String> invalidFields) {
        for (PDField f : fields) {
            if (f instanceof PDSignatureField) {
                // Signature fields are skipped, but a non-terminal field is still descended into
                // after its own value is checked.
                continue;
            }
            try {
                // Each editable field adds its value string; an exception from one field is logged
                // and the walk continues with the next.
                if (!f.isReadOnly()) {
                    invalidFields.add(f.getValueAsString());
                }
            } catch (Exception e) {
                logger.error("Erro na validação do formulário: " + e.getMessage());
            }
            if (f instanceof PDNonTerminalField) {
                validateFormFields(((PDNonTerminalField) f).getChildren(), resources, invalidFields);
            }
        }
    }
}
