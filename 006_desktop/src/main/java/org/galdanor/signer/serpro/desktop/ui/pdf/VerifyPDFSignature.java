/*
 * Verifies the signatures in a PDF that is either loaded from bytes given to the constructor or
 * copied into the application's local folder and loaded by testSignature, which must run before
 * verifySignature when only a file name was given. verifySignature reads each signature's signed
 * byte ranges, checks them with PAdESChecker and collects the returned entries, sending one
 * statistics record per signature on a background thread. It also adds an invalid entry when the
 * file is longer than the end of the last signed range. Its finally block calls
 * finishVerification, which closes the document and deletes the local copy.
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
import org.galdanor.signer.serpro.desktop.cert.CertitficateHelper;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyPDFSignature {

	/**
	 * Set by the byte constructor or by testSignature; with the file-name constructor it stays
	 * null until testSignature runs, and verifySignature then throws.
	 */
	protected PDDocument document;
	protected String fileName;
	/**
	 * Empty until testSignature stores the path of the local copy; while it is empty, signed
	 * content is read from pdfContentsFile and finishVerification deletes nothing.
	 */
	protected String finalFileLocalPath = "";
	/**
	 * Raw /Contents bytes of the last signature for which the checker returned entries; getContent
	 * returns it and it stays null until then.
	 */
	public byte[] bufContents;
	public byte[] pdfContentsFile = null;

	/**
	 * A single Statistics object is reused for every signature and handed to a new thread as its
	 * Runnable after each check.
	 */
	public Statistics instaSta = new Statistics();

	protected static Path PDF_FOLDER = Paths.get(CertitficateHelper.APP_CONF_DIR, "files");

	private static final Logger logger = LoggerFactory.getLogger(VerifyPDFSignature.class);

	public VerifyPDFSignature(String fileName) {
		this.fileName = fileName;
	}
	
	/**
	 * Loads the bytes at once, so verifySignature can run without testSignature; the same array is
	 * later passed to getSignedContent.
	 */
	public VerifyPDFSignature(byte[] pdfContent) throws IOException {
	    document = PDDocument.load(pdfContent);  
	    pdfContentsFile = pdfContent;
    }

	/**
	 * Copies the file into PDF_FOLDER under its own file name, replacing any earlier copy there
	 * (or under a new temporary name when the file itself is already in that folder), and returns
	 * the copy's path. An empty name is rejected before any folder is created.
	 */
	private String saveFileLocally(String fileName) throws IOException {
		if (fileName.isEmpty()) {
			throw new IOException("arquivo inválido ou vazio");
		}
		if (!Files.exists(PDF_FOLDER) || !Files.isDirectory(PDF_FOLDER)) {
			Files.createDirectories(PDF_FOLDER);
		}
		Path sourcePath = Paths.get(fileName);
		Path targetPath = Paths.get(PDF_FOLDER.toString(), sourcePath.getFileName().toString());
		// Without a new temporary name, the delete below would remove the source file itself
		// before it could be copied.
		if (Files.exists(targetPath) && Files.isSameFile(sourcePath, targetPath)) {
			targetPath = Files.createTempFile(PDF_FOLDER, null, "-" + sourcePath.getFileName().toString());
		}
		// Files.copy without options fails when the target exists, and createTempFile has just
		// created one, so the target is removed first.
		if (Files.exists(targetPath)) {
			Files.delete(targetPath);
		}
		logger.info("Salvando o arquivo localmente no caminho: " + targetPath);

		Files.copy(sourcePath, targetPath);

		return targetPath.toString();
	}

	/**
	 * Entries follow signature order, and each signature adds every entry the checker returns for
	 * it. A signature with no entries adds none and sends failed statistics. If anything throws,
	 * one error entry is added after those already collected and the list is returned.
	 */
	public List<SignatureInformations> verifySignature() throws Exception {
		if (document == null) {
			throw new IOException("File has not signature or invalid file");
		}

		List<SignatureInformations> result = new ArrayList<>();
		List<SignatureInformations> results = new ArrayList<>();
        
		logger.info("Carregando assinadoras do arquivo (LOCAL) [" + finalFileLocalPath + "]" );
		
		int indexOfSignatures = 0;
        Integer rangeMax = 0;
        // Taken from the local copy made by testSignature, or from the bytes passed to the
        // constructor, and compared below with the end of the last signed range.
        Integer fileLen = finalFileLocalPath.isEmpty() && pdfContentsFile != null
                ? Integer.valueOf(pdfContentsFile.length)
                : Integer.valueOf((int)new File(finalFileLocalPath).length());
        Thread statsThread = null;
        
		try {
			// The returned list of field values is not used here, but the call can replace the
			// form's default resources with an empty set.
			verifyFormFields();
			
			for (PDSignature sig : document.getSignatureDictionaries()) {
                FileInputStream fis = null;
                 int[] byteRange = sig.getByteRange();
                 // The last two byte-range values are the start and length of the final signed
                 // span, so their sum is where it ends: {0, 1000, 9000, 500} gives 9500. Only the
                 // value from the last signature in iteration order is kept.
                 rangeMax = byteRange[byteRange.length - 2] + byteRange[byteRange.length - 1];

                 COSDictionary sigDict = sig.getCOSObject();
                 COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);
                 // With a local copy, the signed ranges are read from that file; otherwise they
                 // are taken from the byte array given to the constructor.
                 if( finalFileLocalPath.isEmpty() == false && finalFileLocalPath.length() > 1 ) {
                	 fis = new FileInputStream(  finalFileLocalPath );
                 }
                 
                 byte[] buf = null;
                 try {
                     if( fis != null )
                    	 buf = sig.getSignedContent(fis);
                     else
                    	 buf = sig.getSignedContent(pdfContentsFile);
                 } finally {
                     if( fis != null )
                    	 fis.close();
                 }

                 PAdESChecker checker = new PAdESChecker();
                 // The previous statistics thread reads instaSta, so it finishes before reuse.
                 if (statsThread != null)
                	 statsThread.join();
                 instaSta.setAction("verify-pdf");
                 instaSta.setLengthOriginalContent(buf.length);
                 instaSta.setLengthSignature(contents.getBytes().length);
                 instaSta.setStart(System.currentTimeMillis());
                 result.clear();
                 result = checker.checkDetachedSignature(buf, contents.getBytes());
                 instaSta.setEnd(System.currentTimeMillis());
                 
                 try
                 {
                	SignatureInformations info =  result.iterator().next();
					if (info.getSignaturePolicy() != null) {
						String policy = info.getSignaturePolicy().getSignPolicyURI();
						StringTokenizer st = new StringTokenizer(policy);
						String part =st.nextToken("/");
						 part =st.nextToken("/");
						 part =st.nextToken("/");
						 instaSta.setSignaturePolicy(part);	
						 instaSta.setAlgorithm(SignerAlgorithmEnum.getSignerOIDAlgorithmHashEnum(info.getSignaturePolicy().getSignPolicyHashAlg().getAlgorithm().getValue()).name());
					}
					instaSta.setCaURL((String)info.getIcpBrasilcertificate().getAuthorityInfoAccess().iterator().next());
                 }
                 catch (Throwable  e)
                 {}
                 if (result != null && result.isEmpty() == false) {
                	 instaSta.setSuccess(true);
	           		 bufContents = contents.getBytes();
	           		 // Appends after the entries of the signatures that produced results before.
	           		 results.addAll(result);
	           		 indexOfSignatures++;    
	           		 // Statistics are sent on a separate thread so verification does not wait for
	           		 // them, except before the next signature reuses instaSta.
	           		 Thread trPdfVeri2 = new Thread(instaSta);
	           		 trPdfVeri2.start();
	           		 statsThread = trPdfVeri2;
	           		
                 } else {
                	 instaSta.setSuccess(false);
                	 Thread trPdfVeri1 = new Thread(instaSta);
                	 trPdfVeri1.start();
                	 statsThread = trPdfVeri1;
                	 
                 }
            }
			
			// Bytes past the end of the last signed range mean data was appended after signing;
			// with the example above, a 9600-byte file gets this invalid entry.
			if (fileLen > rangeMax) {
                result.clear();
                SignatureInformations signatureInfo = new SignatureInformations();
                LinkedList<String> validatorErrors = new LinkedList<>();
                validatorErrors.add("Foi identificada uma modificação incremental após a assinatura!");
                signatureInfo.setValidatorErrors(validatorErrors);
                signatureInfo.setInvalidSignature(true);
                result.add(signatureInfo);
                results.addAll(result);
                
            }
		} catch (Throwable error) {
			SignatureInformations signatureInfo = new SignatureInformations();
            LinkedList<String> validatorErrors = new LinkedList<>();
            validatorErrors.add(error.getMessage());
            signatureInfo.setValidatorErrors(validatorErrors);
            signatureInfo.setInvalidSignature(true);
            result = new ArrayList<>();
            result.add(signatureInfo);
            results.addAll(result);
            indexOfSignatures++;
            return results;
		} finally {
			// Runs after either path; when results is non-empty, the return here replaces any
			// return or exception from the try or catch block.
			finishVerification();
			if (results != null && results.isEmpty() == false)
                return results;
        }
		return results;
	}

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
	 * Only the local copy made by saveFileLocally is deleted; the file named in fileName is never
	 * touched.
	 */
	public void finishVerification() throws IOException {
		document.close();
		if( finalFileLocalPath.isEmpty() == false && finalFileLocalPath.length() > 0 ) {
			if( Files.exists(Paths.get(finalFileLocalPath)) == true )
				Files.delete(Paths.get(finalFileLocalPath));
			logger.info("Finalizou o arquivo (LOCAL) [" + finalFileLocalPath + "]" );
		}
	}

	public byte[] getContent() {
		return bufContents;
	}

	/**
	 * Copies the file and loads the copy. When there are no signatures, the document is closed and
	 * false is returned; otherwise it stays open for verifySignature.
	 */
	public boolean testSignature() throws InvalidPasswordException, IOException {
		finalFileLocalPath = saveFileLocally(this.fileName);
		document = PDDocument.load(new File(finalFileLocalPath));
		if (document.getSignatureDictionaries().isEmpty()) {
			document.close();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the values of non-read-only form fields. It returns an empty list when there is no
	 * form or when the signature-field count equals the top-level field count.
	 */
	private List<String> verifyFormFields() {
		List<String> retList = new ArrayList<>();
		PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
		if (acroForm != null) {
	    	try {
	    		if (document.getSignatureFields().size() == acroForm.getFields().size()) {
	    			return retList;
	    		}
	    	} catch (IOException e) {
	    		logger.error("Erro verificação formulário: " + e.getMessage());
	    	}
	    	
            PDResources resources = new PDResources();
            acroForm.setDefaultResources(resources);
            List<PDField> fields = new ArrayList<>(acroForm.getFields());
            verifyFormFields(fields, resources, retList);
        }
		return retList;
	}

	/**
	 * Descends into non-terminal fields. The first signature field in a list ends the scan of that
	 * list, so fields listed after it are not visited.
	 */
	private void verifyFormFields(List<PDField> fields, PDResources resources, List<String> invalidFields) {
		for (PDField f : fields) {
        	if ( f instanceof PDSignatureField) {
        		return;
        	}
            try {
            	if ( !f.isReadOnly()) {
            		invalidFields.add(f.getValueAsString());
            	}
            }
            catch (Exception e) {
            	logger.error("Erro na validação do formulário: " + e.getMessage());
            }
            if (f instanceof PDNonTerminalField) {
            	verifyFormFields(((PDNonTerminalField)f).getChildren(), resources, invalidFields);
            }
        }
	}
	
}
