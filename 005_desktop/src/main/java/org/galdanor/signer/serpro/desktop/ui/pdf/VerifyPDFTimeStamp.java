/*
 * Copies a PDF into the application's files folder, loads it with PDFBox and checks its signature
 * dictionaries as a PAdES timestamp, recording statistics that are posted on background threads.
 * Callers construct it with a path, call testSignature, which copies and loads the file, and then
 * verifyTimeStamp. verifyTimeStamp closes the document and deletes the local copy on every exit,
 * and then either returns the Timestamp or throws. After a success, getContent returns the
 * Contents bytes of the signature that verified.
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.galdanor.signer.policy.impl.pades.pkcs7.impl.PAdESTimeStampSigner;
import org.galdanor.signer.serpro.desktop.cert.CertitficateHelper;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.timestamp.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyPDFTimeStamp {
	private PDDocument document = null;
    private Timestamp varTimeStamp = null;
    private String fileName;
    private String finalFileLocalPath;
    public  byte[] bufContents;
    /**
     * Resolved once at class load, as the files subfolder of the configuration directory.
     */
    private static Path PDF_FOLDER = Paths.get(CertitficateHelper.APP_CONF_DIR, "files");
    private static final Logger logger = LoggerFactory.getLogger(VerifyPDFTimeStamp.class);

    public VerifyPDFTimeStamp(String fileName) {
        this.fileName=fileName;
    }

    /**
     * Salva o PDF localmente.
     * 
     * @param fileName
     * @return
     * @throws IOException
     */
    private String saveFileLocally(String fileName) throws IOException {
    	
    	// An empty path is rejected before the filesystem is touched, with the same message
    	// verifyTimeStamp uses for a missing document.
    	if (fileName.isEmpty()) {
             throw new IOException("O arquivo não é um Carimbo do Tempo ou o arquivo não existe");
    	}

        /*
        // Criar diretório de origem (files) caso não exista
        // PDF encaminhado
         */
        if (!Files.exists(PDF_FOLDER) || !Files.isDirectory(PDF_FOLDER)) {
            Files.createDirectories(PDF_FOLDER);
        }

        Path sourcePath = Paths.get(fileName);
        Path targetPath = Paths.get(PDF_FOLDER.toString(), sourcePath.getFileName().toString());
        // If the source already is the file in this folder, copying it onto itself after the
        // delete below would destroy it. A new temp name is used instead, e.g. files/a.pdf becomes
        // files/<random>-a.pdf.
        if (Files.exists(targetPath) && Files.isSameFile(sourcePath, targetPath)) {
            targetPath = Files.createTempFile(PDF_FOLDER, null, "-" + sourcePath.getFileName().toString());
        }

        // Exclui Arquivo preexistente
        if (Files.exists(targetPath)) {
            // Files.copy without a replace option fails on an existing target, so it is removed
            // first. This includes the empty file that createTempFile just made.
            Files.delete(targetPath);

        }

        logger.info("Salvando o arquivo PDF localmente no caminho: " + targetPath);
        // Copia o arquivo para a pasta files do sistema
        Files.copy(sourcePath, targetPath);
       
        return targetPath.toString();
    }
    
    /**
     * Método responsável por verificar a assintatura do carimbo do tempo no
     * arquivo indicado
     *
     * @return o carimbo do tempo verificado
     * @throws Exception
     */
    public Timestamp verifyTimeStamp() throws Exception {

    	Statistics instaSta = new Statistics();
    	
        try {
        	
            if(document == null) {
                throw new IOException("O arquivo não é um Carimbo do Tempo ou o arquivo não existe");
            }

            Integer rangeMax = 0;
            // The length is cast to int, so it is compared as int against the signed range end.
            Integer fileLen = (int) new File(finalFileLocalPath).length();

            /*
            // Percorre todas as possíveis assinaturas dentro do arquivo PDF
            // O ideal é somente uma para carimbo.
             */
            for (PDSignature sig : document.getSignatureDictionaries()) {
                // get signed content/bytes
                int[] byteRange = sig.getByteRange();
                // A byte range holds offset/length pairs, and the last pair gives the end of the
                // signed region. For example, [0, 1000, 1500, 500] gives 1500 + 500 = 2000. Each
                // iteration overwrites it, so it comes from the last signature examined.
                rangeMax = byteRange[byteRange.length - 2] + byteRange[byteRange.length - 1];

                // get signature bytes from PDF
                COSDictionary sigDict = sig.getCOSObject();
                COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);

                // get document content/bytes
                FileInputStream fis = new FileInputStream(finalFileLocalPath);

                byte[] buf = null;
                try {
                    // Returns the file bytes covered by the byte range, which is the document
                    // minus the Contents gap.
                    buf = sig.getSignedContent(fis);
                } finally {
                    fis.close();
                }

                instaSta.setAction("verify-ts-PDF");
                instaSta.setLengthOriginalContent(buf.length);
                instaSta.setLengthSignature(contents.getBytes().length);
                instaSta.setStart(System.currentTimeMillis());

                
		// verificação do carimbo
                PAdESTimeStampSigner varPAdESTimeStampSigner = new PAdESTimeStampSigner();
		// A non-null Timestamp from the checker is the only success signal used below.
		setVarTimeStamp(varPAdESTimeStampSigner.checkTimeStampPDFWithContent(contents.getBytes(), buf));

                instaSta.setEnd(System.currentTimeMillis());

                if (getVarTimeStamp() != null) {
                    instaSta.setSuccess(true);
                    
            		// Kept for getContent. Its value is set only from the signature that verified.
            		bufContents = contents.getBytes();
                    
                    break; // verificou uma, já está ok. Encontrando, não precisa continuar testando.
                }
            }

            // Bytes past the signed range mean data was appended after the stamp. For example, a
            // 2100-byte file with rangeMax 2000 fails here even if the stamp verified. With no
            // signatures, rangeMax stays 0, so any non-empty file also fails here.
            if (fileLen > rangeMax) {
                instaSta.setSuccess(false);
        		// Each outcome posts the Statistics runnable on its own thread before returning or
        		// throwing.
        		Thread trPDFTimeStamp = new Thread(instaSta);
                trPDFTimeStamp.start();
                throw new Exception ("Foi identificada uma modificação incremental após Carimbo do Tempo do PDF");
            }

            if (getVarTimeStamp() != null) {
                Thread trPdfTimeStamp = new Thread(instaSta);
                trPdfTimeStamp.start();
            }
                   
        } finally {
            // Runs on success and on every exception, so the document is closed and the local copy
            // is removed.
            finishVerification();
        }

        // Reached when no signature yielded a timestamp. The statistics are posted here, after
        // cleanup.
        if (getVarTimeStamp() == null) {
            instaSta.setSuccess(false);
    		Thread trPDFTimeStamp = new Thread(instaSta);
            trPDFTimeStamp.start();
            
            throw new Exception("Erro no Carimbo do Tempo do PDF");
        } else {
            return getVarTimeStamp();
        }
    }

    /**
     * Apaga o arquivo temporário da pasta files
     * 
     * @throws IOException
     */
    public void finishVerification() throws IOException{
    	if (document != null) {
    		document.close();
    	}
        
    	// The null check covers calls made before testSignature has set the path.
    	if(finalFileLocalPath != null && Files.exists( Paths.get(finalFileLocalPath))) {
            Files.delete( Paths.get(finalFileLocalPath) );
        }
    	logger.info("Finalizou o arquivo (LOCAL) ["+finalFileLocalPath+"]");
    }
    
    /**
     * Retorna o conteúdo da assinatura do carimbo do tempo verificado.
     *
     * @return
     */
    public byte[] getContent() {
        return bufContents;
    }

    
    /**
     * Verifica se o PDF possui um Carimbo do Tempo
     *
     * @return
     * @throws InvalidPasswordException
     * @throws IOException
     */
    public boolean testSignature() throws InvalidPasswordException, IOException {
    	
    	// This sets both fields that verifyTimeStamp depends on, so it must run first.
    	finalFileLocalPath = saveFileLocally(fileName);
        document = PDDocument.load(new File(finalFileLocalPath));
        // With no signature dictionaries, the document is closed and false is returned.
        if (document.getSignatureDictionaries().isEmpty()) {
            document.close();
            return false;
        }

        return true;
    }

    public Timestamp getVarTimeStamp() {
        return varTimeStamp;
    }

    public void setVarTimeStamp(Timestamp varTimeStamp) {
        this.varTimeStamp = varTimeStamp;
    }

    
}
