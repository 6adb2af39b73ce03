/*
 * Signs a PDF with a certificate picked from a keystore and writes the result as an incremental
 * save, optionally with a visible image stamp. Each constructor loads or copies the input, then
 * calls doSigner. doSigner flattens form fields if there are any, lists certificates through
 * ListCerts, resolves an alias, and stores the signer's certificate in the bc field. It then draws
 * the stamp through addImage, setVisibleSignDesigner and setVisibleSignatureProperties, in that
 * order, and saves. PDFBox then calls the anonymous SignatureInterface, which builds a detached
 * signature with PAdESSigner, records statistics and hands back the signature bytes.
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.galdanor.signer.core.ca.manager.CAManager;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.core.util.MessagesBundle;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.galdanor.signer.policy.impl.pades.pkcs7.impl.PAdESSigner;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.command.cert.ListCerts;
import org.galdanor.signer.serpro.desktop.command.cert.ListCertsRequest;
import org.galdanor.signer.serpro.desktop.command.cert.ListCertsResponse;
import org.galdanor.signer.serpro.desktop.command.signer.SignResponse;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.ListCertificateData;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance does its work inside its constructor, so the fields below carry state between
 * doSigner, the stamp builders and the SignatureInterface callback. An instance handles one
 * signing; after construction it holds the output path, the certificate and the result.
 */
public class SignerPDF {

    /**
     * Stays null when no visible stamp was set up, and doSigner then signs without
     * SignatureOptions and without name, location or reason.
     */
    private PDVisibleSigProperties visibleSignatureProperties = null;
    /**
     * Built by setVisibleSignDesigner and read by setVisibleSignatureProperties, so the designer
     * must exist before the properties are created.
     */
    private PDVisibleSignDesigner visibleSignDesigner;
    /**
     * Created only for a visible signature, and kept open until saveIncremental has finished.
     */
    private SignatureOptions signatureOptions;
    private PrivateKey privateKey;
    private KeyStore keystore;

    /**
     * Stamp position on the page, passed straight to the designer's xAxis and yAxis. Constructors
     * that take no x and y leave both at 0.
     */
    protected int posX = 0;
    protected int posY = 0;
    /**
     * Only the first constructor stores its page argument here; the others pass the page to
     * doSigner directly.
     */
    protected int page = 0;

    /**
     * Chooses between the PAdES and CAdES policy families in the signing switch. Nothing in this
     * class sets it to true, so it stays false unless a subclass changes it.
     */
    protected boolean isPAdES = false;

    private BasicCertificate bc;
    /**
     * Policy code such as "RB", "RT", "RV", "RC" or "RA". It selects both the signature policy and
     * the stamp images; any other value falls back to the RB policy.
     */
    private String typeSignature = "RB";

    private static final Logger logger = LoggerFactory.getLogger(SignerPDF.class);
    /**
     * The file doSigner actually loads. It is set by the byte-array constructors, or by doSigner
     * from fileName, and repointed to the flattened copy when the form is flattened.
     */
    private File documentFile;
    /**
     * Output path recorded by doSigner and later read and deleted by getSignerContent.
     */
    private String signedFileName;
    private SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

    /**
     * The document used for page geometry by setVisibleSignDesigner and adjustForRotation. It is
     * separate from the document doSigner signs.
     */
    private PDDocument docPdf = null;
    private Statistics instaSta = new Statistics();
    private boolean invisibleSignature = false;

    /**
     * A preselected alias. When it is set, certificate selection skips the chooser dialog and uses
     * this alias even if several certificates exist.
     */
    private String msCAPIAlias = null;

    /**
     * Reports cancellation to callers, because doSigner returns normally when the user cancels.
     */
    private SignResponse result = new SignResponse();

    public SignResponse getResult() {
        return result;
    }

    public void setResult(SignResponse result) {
        this.result = result;
    }

    /**
     * When MS CAPI is off, reuseDriver is stored as the last driver used; otherwise a non-empty
     * value becomes the preselected alias. In that second branch reuseDriver must not be null,
     * since isEmpty is called on it.
     */
    public SignerPDF(String fileName, String signedFile, int page, int x, int y, String typeSignature, String reuseDriver) throws IOException {

        if (SerproSignerConfigurations.getInstance().isMsCAPIOff()) {
            configSigner.setLastDriverUsed(reuseDriver);
        } else {
            if (!reuseDriver.isEmpty()) {
                msCAPIAlias = reuseDriver;
            }
        }

        posX = x;
        posY = y;
        this.page = page;
        this.typeSignature = typeSignature;

        // Load the PDF document
        docPdf = loadDocument(fileName);

        // The try/finally closes the geometry document even when signing throws. doSigner opens
        // and closes its own copy.
        try {
            doSigner(fileName, signedFile, this.page, docPdf, PDFsignature(), false);
        } finally {
            docPdf.close();
        }
    }

    /**
     * Same as the first constructor but with no driver or alias preset. The page goes directly to
     * doSigner and the page field stays 0.
     */
    public SignerPDF(String fileName, String signedFile, int page, int x, int y, String typeSignature) throws IOException {

        posX = x;
        posY = y;
        this.typeSignature = typeSignature;

        // Load the PDF document
        docPdf = loadDocument(fileName);

        try {
            doSigner(fileName, signedFile, page, docPdf, PDFsignature(), false);
        } finally {
            docPdf.close();
        }
    }

    /**
     * Writes the bytes to a timestamped file under the user's signer folder, because doSigner
     * loads from documentFile rather than from memory.
     */
    public SignerPDF(byte[] parmByteArrayOriginalInputData, int page, int x, int y, String typeSignature) throws IOException {

        posX = x;
        posY = y;
        this.typeSignature = typeSignature;

        // Copia o PDF para um arquivo temporario
        documentFile = new File(SerproSignerConfigurations.getPathHomeUser().toString() + File.separator + SerproSignerConfigurations.getFolderAssinador().toString() + File.separator + "pdf_original" + new Date().getTime() + ".pdf");
        // The stream is closed before loading; doSigner opens the same path again on its own.
        FileOutputStream os = new FileOutputStream(documentFile);
        os.write(parmByteArrayOriginalInputData);
        os.flush();
        os.close();

        // Load the PDF document
        docPdf = loadDocument(documentFile.getAbsolutePath());

        // The timestamp makes each output path unique. The signed file is left on disk for
        // getSignerContent to read and delete.
        String signedFile = SerproSignerConfigurations.getPathHomeUser().toString() + File.separator + SerproSignerConfigurations.getFolderAssinador().toString() + File.separator + "pdf_assinado" + new Date().getTime() + ".pdf";
        File originalFile = documentFile;
        // Passing true and a null document makes doSigner skip its fileName check and load
        // documentFile, which was set just above.
        doSigner(documentFile.getAbsolutePath(), signedFile, page, null, PDFsignature(), true);

        // Apagar o arquivo temporario
        documentFile.deleteOnExit();
        // originalFile keeps the path from before doSigner ran. doSigner may have repointed
        // documentFile to the flattened copy, so these two calls can register two different files
        // for deletion on exit.
        originalFile.deleteOnExit();
        docPdf.close();
        docPdf = null;
        documentFile = null;
    }

    /**
     * The page field is still 0 here, so a visible stamp goes on the first page.
     */
    public SignerPDF(byte[] parmByteArrayOriginalInputData, String parmTypeSignature, boolean parmInvisivelSignature) throws IOException {

        // Takes no position, so posX and posY stay 0. If parmInvisivelSignature is false, the
        // stamp is drawn at the origin.
        typeSignature = parmTypeSignature;
        invisibleSignature = parmInvisivelSignature;

        // Copia o PDF para um arquivo temporario
        documentFile = new File(SerproSignerConfigurations.getPathHomeUser().toString() + File.separator + SerproSignerConfigurations.getFolderAssinador().toString() + File.separator + "pdf_original" + new Date().getTime() + ".pdf");
        // Same temporary-file steps as the other byte-array constructor: write, close, then load
        // for page geometry.
        FileOutputStream os = new FileOutputStream(documentFile);
        os.write(parmByteArrayOriginalInputData);
        os.flush();
        os.close();

        // Load the PDF document
        docPdf = loadDocument(documentFile.getAbsolutePath());

        String signedFile = SerproSignerConfigurations.getPathHomeUser().toString() + File.separator + SerproSignerConfigurations.getFolderAssinador().toString() + File.separator + "pdf_assinado" + new Date().getTime() + ".pdf";
        File originalFile = documentFile;
        // The signing page is the page field, which this constructor never assigns.
        doSigner(documentFile.getAbsolutePath(), signedFile, page, null, PDFsignature(), true);

        // Apagar o arquivo temporario
        documentFile.deleteOnExit();
        originalFile.deleteOnExit();
        docPdf.close();
        docPdf = null;
        documentFile = null;
    }

    /**
     * No position argument, so a visible stamp, which is the default since invisibleSignature
     * starts false, sits at 0,0 on the given page.
     */
    public SignerPDF(String fileName, String signedFile, int page, String typeSignature) throws IOException {
        this.typeSignature = typeSignature;

        // Load the PDF document
        docPdf = loadDocument(fileName);

        try {
            doSigner(fileName, signedFile, page, docPdf, PDFsignature(), false);
        } finally {
            docPdf.close();
        }
    }

    /**
     * A new dictionary each call. Its name, location, reason and date are filled in later by
     * doSigner.
     */
    public PDSignature PDFsignature() {
        // Create a signature dictionary
        PDSignature signature = new PDSignature();
        // With the detached PKCS#7 subfilter, PDFBox expects sign() to return a detached CMS
        // structure over the byte ranges it passes in.
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE); // default filter

        // subfilter for basic and PAdES Part 2 signatures
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);     
        return signature;
    }

    /**
     * Loads a document from a file.
     *
     * @param fileName the name of the document to load
     * @return the loaded document
     * @throws IOException in case of a file reading or parsing error
     */
    protected PDDocument loadDocument(String fileName) throws IOException {
        File documentFile = new File(fileName);
        // Throws IOException when the path does not exist, so callers never get a null document.
        if (documentFile != null && documentFile.exists()) {
            return PDDocument.load(documentFile);
        }
        throw new IOException("Document for signing does not exist");
    }

    /**
     * Walks the field tree depth-first and leaves signature fields untouched. Every other field is
     * made read-only and given back its own string value, which for terminal fields lets PDFBox
     * regenerate the widget appearance before flattening. A failure on one field is logged and the
     * loop moves on to the next.
     */
    private void convertFormToFlat(List<PDField> fields, PDResources resources) {
        String val;
        for (PDField f : fields) {
            val = f.getValueAsString();
            try {
                if (f instanceof PDSignatureField) {
                    continue;
                } else {
                    f.setReadOnly(true);
                    try {
                        // Inner catch so that a value that cannot be set still leaves the field
                        // read-only and lets its children be visited.
                        f.setValue(val);
                    } catch (Exception e) {
                        logger.warn("Erro ao setar valor:" + val + "\n" + e.getMessage());
                    }
                    if (f instanceof PDNonTerminalField) {
                        convertFormToFlat(((PDNonTerminalField) f).getChildren(), resources);
                    }

                }

            } catch (Exception e) {
                logger.warn("Erro na conversão do formulário:" + val + f.getFullyQualifiedName() + "\n" + e.getMessage());
            }
        }

    }

    /**
     * Loads the file, flattens forms, selects a certificate, prepares the stamp and writes an
     * incremental save to signedFile, during which PDFBox invokes the SignatureInterface. Cancel
     * paths return without writing signedFile; the certificate-list cancel and an empty alias also
     * set actionCanceled on result. Errors from listing certificates or reading the chain are
     * rethrown as RuntimeException after the document is closed where possible.
     */
    public void doSigner(String fileName, String signedFile, int page, PDDocument doc, PDSignature PDFSignature, boolean fromWebsocket) throws IOException {

        boolean isMsCAPI = !SerproSignerConfigurations.getInstance().isMsCAPIOff();
        this.signedFileName = signedFile;
        // When fromWebsocket is true, documentFile must already have been set by the caller.
        if (!fromWebsocket) {
            documentFile = new File(fileName);
            if (documentFile == null || !documentFile.exists()) {
                throw new IOException("Document for signing does not exist");
            }
        }

        // Load the PDF document
        doc = PDDocument.load(documentFile);

        // The document is always reloaded from documentFile, whatever was passed as doc. docPdf
        // only takes this instance when it was still null.
        if (docPdf == null) {
            docPdf = doc;
        } 

        PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
        // Differing counts mean the form has fields besides signatures. A form holding only
        // signature fields is signed as it is.
        if (acroForm != null && doc.getSignatureFields().size() != acroForm.getFields().size()) {
            PDResources resources = new PDResources();
            acroForm.setDefaultResources(resources);
            List<PDField> fields = new ArrayList<>(acroForm.getFields());
            if (doc.getSignatureFields().size() > 0) {
                //Pergunta se quer substituir ou nao
                int opt = SignerDialog.showConfirmDialog(null, "Este documento contém campos de formulário, a assinatura existente será substituída pela nova, Deseja continuar", "Formulários", JOptionPane.YES_NO_OPTION);
                // Answering no closes the document and returns without marking result as canceled.
                if (opt == JOptionPane.NO_OPTION) {
                    doc.close();
                    return;
                }
                // Clearing each signature field's dictionary drops the existing signatures before
                // flattening.
                for (PDSignatureField sigField : doc.getSignatureFields()) {
                    sigField.getCOSObject().clear();
                }
            }
            convertFormToFlat(fields, resources);
            //verifica se o formulario precisa de atualização de aparencia para ser descaracterizar ao ser 'flat'
            if (acroForm.getNeedAppearances()) {
                try {
                    // A failure here is only logged, and flattening still goes ahead.
                    acroForm.getCOSObject().removeItem(COSName.NEED_APPEARANCES);
                } catch (Exception e) {
                    logger.error("Erro de assinatura visível em formulário: " + e.getMessage());
                }
            }

            acroForm.flatten();
            // The flattened document goes to a fixed name in the system temp folder and is
            // reloaded. Later steps therefore sign the flattened copy, and documentFile points to
            // it.
            String tmpFile = System.getProperty("java.io.tmpdir") + File.separator + "flatten_file";
            doc.save(tmpFile);
            doc.close();
            documentFile = new File(tmpFile);
            doc = PDDocument.load(documentFile);
        }

        ListCertsRequest requestCert = new ListCertsRequest();
        requestCert.setUseCertFor("Assinar um Documento");
        ListCerts ls = new ListCerts();
        ListCertsResponse lr = null;
        try {
            // ListCerts exposes the keystore and password that are used later, so the same
            // instance is passed to signatureInterface. The driver it reports is saved on both
            // success and failure.
            lr = ls.doCommand(requestCert, configSigner.getLastDriverUsed());
            configSigner.setLastDriverUsed(ls.getReuseDriver());
        } catch (Throwable e1) {
            configSigner.setLastDriverUsed(ls.getReuseDriver());
            logger.error(e1.getMessage());
            doc.close();
            throw new RuntimeException(e1.getMessage(), e1);
        }

        // A canceled listing and an empty certificate list both close the document before leaving.
        // The first returns normally and the second throws.
        if (lr.getActionCanceled()) {
            result.setActionCanceled(true);
            doc.close();
            return;
        } else {
            if (lr.getCertificates().isEmpty()) {
                doc.close();
                throw new RuntimeException("Nenhum certificado foi encontrado, verifique se seu token esta conectar ao computador, caso esteja feche e abra novamente o assinador.");
            }
        }

        String alias;
        // The chooser dialog only appears for more than one certificate when no alias is preset.
        // Under MS CAPI the chosen alias is kept in msCAPIAlias, where getMsCAPIAlias can read it.
        if (lr.getCertificates().size() > 1 && msCAPIAlias == null) {
            ListCertificateData lcd = new ListCertificateData(lr);
            lcd.init();
            alias = lcd.getAlias();
            if (alias == null || alias.equals("")) {
                result.setActionCanceled(true);
                doc.close();
                return;
            } else {
                if (isMsCAPI) {
                    msCAPIAlias = alias;
                }
            }
        } else {
            // The cast requires getCertificates to return an ArrayList. A preset alias wins over
            // the first certificate's alias.
            ArrayList<Certificate> list = (ArrayList<Certificate>) lr.getCertificates();
            Certificate cert = list.iterator().next();
            alias = (msCAPIAlias != null ? msCAPIAlias : cert.getAlias());
        }

        final String selectedAlias = alias;
        keystore = ls.getKeyStore();

        SignatureInterface sigInterface = signatureInterface(selectedAlias, ls);

        try {
            // The first element of the chain is taken as the signer certificate. addImage needs bc
            // to be set before it draws the name and document number.
            java.security.cert.Certificate[] certChain = keystore.getCertificateChain(selectedAlias);
            bc = new BasicCertificate((X509Certificate) certChain[0]);
        } catch (KeyStoreException error) {
            logger.error(error.getMessage());
            throw new RuntimeException(error.getMessage(), error);
        }

        // The page is clamped to 0..pageCount-1 and made 1-based. With 3 pages, page 5 becomes
        // min(5,2)+1 = 3 and page -1 becomes 0+1 = 1. addImage receives the fileName passed in,
        // not the flattened copy.
        if (!invisibleSignature) {
            logger.info("Carregando imagem do arquivo: " + fileName);
            // Add the image on the document

            addImage(new File(fileName), Math.max(0, Math.min(page, doc.getNumberOfPages() - 1)) + 1);

            logger.info("Inserindo selo");
            // Must come after addImage, because it captures the visibleSignDesigner that addImage
            // just built. Here it receives the page value as given to doSigner.
            setVisibleSignatureProperties(bc.getName(), "Brasil", "Assinador Digital", 0, page, true);
        }

        if (visibleSignatureProperties != null) {
            logger.info("visibleSignatureProperties");
            // buildSignature turns the designer and the properties into the visible-signature
            // template that getVisibleSignature returns.
            visibleSignatureProperties.buildSignature();
            PDFSignature.setName(visibleSignatureProperties.getSignerName());
            PDFSignature.setLocation(visibleSignatureProperties.getSignerLocation());
            PDFSignature.setReason(visibleSignatureProperties.getSignatureReason());
        }

        // The signing date comes from the local clock at this point, not from the NTP date that
        // may be drawn on the stamp.
        PDFSignature.setSignDate(Calendar.getInstance());
        // The signature is only be done when the builder settings is true
        // register signature dictionary and sign interface
        if (visibleSignatureProperties != null && visibleSignatureProperties.isVisualSignEnabled()) {
            signatureOptions = new SignatureOptions();
            signatureOptions.setVisualSignature(visibleSignatureProperties.getVisibleSignature());
            signatureOptions.setPage(visibleSignatureProperties.getPage());

            logger.info("Assinando com selo visível");
            doc.addSignature(PDFSignature, sigInterface, signatureOptions);
        } else {
            logger.info("Assinando sem selo visível");
            doc.addSignature(PDFSignature, sigInterface);
        }

        // Write incremental (only for signing purpose)
        FileOutputStream fos = new FileOutputStream(signedFile);
        // saveIncremental is what calls sign() on the interface, so key and signing errors surface
        // here as RuntimeException. The finally closes the stream, the document and the options in
        // that order.
        try {
            doc.saveIncremental(fos);
        } finally {
            // signatureOptions is closed only after saving
            fos.close();
            doc.close();
            if (signatureOptions != null) {
                signatureOptions.close();
            }
        }
        doc = null;
    }

    /**
     * The anonymous class reads the keystore, configSigner, typeSignature, isPAdES and instaSta
     * fields when PDFBox calls it, not when it is created. Those fields must therefore be set
     * before saveIncremental runs.
     */
    private SignatureInterface signatureInterface(String selectedAlias, ListCerts listCerts) {
        final ListCerts ls = listCerts;
        final String alias = selectedAlias;

        SignatureInterface sigInterface = new SignatureInterface() {

            // Loads the private key and checks the certificate dates, then reads the whole content
            // PDFBox passes in. It picks the algorithm and the policy, returns the detached
            // signature, and hands statistics to a background thread on every exit.
            @Override
            public byte[] sign(InputStream contentToSign) throws IOException {
                instaSta.setType("pdf");

                java.security.cert.Certificate cert = null;

                try {
                    // Keys from certificate files use the password kept by ListCerts. Other
                    // keystores are asked with a null password.
                    if (configSigner.isUseCertificateFile() || configSigner.isChooseFileCertificate()) {
                        privateKey = (PrivateKey) keystore.getKey(alias, ls.getPass());
                    } else {
                        privateKey = (PrivateKey) keystore.getKey(alias, null);
                    }

                    instaSta.setToken(keystore.getProvider().getName());

                    java.security.cert.Certificate[] certChain = keystore.getCertificateChain(alias);
                    cert = certChain[0];
                    // checkValidity throws for a certificate that is expired or not yet valid.
                    // Both cases are caught below and rethrown as RuntimeException.
                    if (cert instanceof X509Certificate) {
                        ((X509Certificate) cert).checkValidity();
                    }
                } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException error) {
                    logger.error(error.getMessage());
                    throw new RuntimeException(error.getMessage(), error);
                } catch (CertificateExpiredException error) {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
                    // cert is already assigned when checkValidity throws, so its validity dates
                    // can be formatted as dd.MM.yyyy for the message.
                    throw new RuntimeException(new MessagesBundle().getString("error.certificate.out.date", formatter.format(((X509Certificate) cert).getNotBefore()), formatter.format(((X509Certificate) cert).getNotAfter()), error));
                } catch (CertificateNotYetValidException error) {
                    logger.error(error.getMessage());
                    throw new RuntimeException(error.getMessage(), error);
                }

                if (cert == null) {
                    throw new IOException("Certificado não encontrado");
                }

                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[16384];

                // Reads in 16 KB blocks until end of stream. The whole signed range is then held
                // in memory, because doDetachedSign takes a byte array.
                while ((nRead = contentToSign.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }

                buffer.flush();
                byte[] content = buffer.toByteArray();
                instaSta.setLengthOriginalContent(content.length);

                try {
                    // The chain attached to the signature comes from CAManager for this
                    // certificate, not from the keystore chain read above.
                    java.security.cert.Certificate[] chain = CAManager.getInstance().getCertificateChainArray((X509Certificate) cert);

                    PAdESSigner signer = new PAdESSigner();

                    // Se desativado, assina sem validar LCR.
                    if (SerproSignerConfigurations.getInstance().isLcrOff()) {
                        // This changes a shared repository setting, so it also applies to later
                        // signings in the same process.
                        ConfigurationRepo.getInstance().setValidateLCR(false);
                        logger.warn("Assinando sem validação de LCR!");
                    }

                    try {
                        signer.setAlgorithm(SignerAlgorithmEnum.SHA512withRSA);
                        // indexOf greater than 0 matches "Windows" because "indows" starts at
                        // index 1, and there SHA-256 replaces SHA-512. Any exception while
                        // choosing falls back to the DEFAULT algorithm.
                        if (Configuration.getInstance().getSO().toLowerCase().indexOf("indows") > 0) {
                            logger.info("Windows detected, Algorithm setted to SHA256");
                            signer.setAlgorithm(SignerAlgorithmEnum.SHA256withRSA);
                        }
                    } catch (Throwable error) {
                        signer.setAlgorithm(SignerAlgorithmEnum.DEFAULT);
                    }

                    instaSta.setAlgorithm(signer.getAlgorithm());

                    // Each case records the policy name in the statistics and sets the same policy
                    // on the signer. "RV" has no PAdES variant and throws when isPAdES is true,
                    // and unknown codes fall back to the RB policy.
                    switch (typeSignature) {
                        case "RB":
                            if (isPAdES) {
                                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_PADES_1_1.name());
                                signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_PADES_1_1);
                            } else {
                                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_3.name());
                                signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_3);
                            }
                            break;
                        case "RT":
                            if (isPAdES) {
                                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RT_PADES_1_1.name());
                                signer.setSignaturePolicy(PolicyFactory.Policies.AD_RT_PADES_1_1);
                            } else {
                                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_3.name());
                                signer.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_3);
                            }
                            break;
                        case "RV":
                            if (isPAdES) {
                                throw new RuntimeException("Arquivos em formato PDF não possuem politica de Brasileira (PBAD)\n para referência de validação");
                            }
                            instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_3.name());
                            signer.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_3);
                            break;
                        case "RC":
                            if (isPAdES) {
                                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RC_PADES_1_2.name());
                                signer.setSignaturePolicy(PolicyFactory.Policies.AD_RC_PADES_1_2);
                            } else {
                                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_3.name());
                                signer.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_3);
                            }
                            break;
                        case "RA":
                            if (isPAdES) {
                                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RA_PADES_1_2.name());
                                signer.setSignaturePolicy(PolicyFactory.Policies.AD_RA_PADES_1_2);
                            } else {
                                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_4.name());
                                signer.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_4);
                            }
                            break;
                        default:
                            if (isPAdES) {
                                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_PADES_1_1.name());
                                signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_PADES_1_1);
                            } else {
                                instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_3.name());
                                signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_3);
                            }
                            break;
                    }

                    signer.setPrivateKey(privateKey);
                    signer.setCertificates(chain);

                    instaSta.setStart(System.currentTimeMillis());
                    byte[] assinatura = signer.doDetachedSign(content);
                    instaSta.setEnd(System.currentTimeMillis());

                    // bc is replaced with the signing certificate, so getBasicCertificate reflects
                    // the certificate that actually signed.
                    bc = new BasicCertificate((X509Certificate) cert);

                    instaSta.setLengthSignature(assinatura.length);
                    instaSta.setEnd(System.currentTimeMillis());
                    // Success is only recorded when the authority information access lookup works.
                    // An empty or missing list is swallowed, and the signature is still returned.
                    try {
                        instaSta.setCaURL((String) bc.getAuthorityInfoAccess().iterator().next());
                        instaSta.setSuccess(true);
                    } catch (Throwable error) {
                    }
                    return assinatura;
                } catch (Throwable error) {
                    logger.error(error.getMessage());

                    throw new RuntimeException(error.getMessage(), error);
                } finally {
                    // Runs on both success and failure, so the statistics are sent with whatever
                    // fields were filled in before the exit.
                    Thread trSignerPDF = new Thread(instaSta);
                    trSignerPDF.start();
                }
            }
        };
        return sigInterface;
    }

    /**
     * Builds the stamp bitmap: it picks a base image, draws the signer's name, optionally the CPF
     * or CNPJ and the date, and passes the result to setVisibleSignDesigner. page is 1-based here.
     */
    private void addImage(File documentFile, int page) throws IOException {

        URL imageURL = null;
        // A stampInfo value above 0 selects the extra-info image. Timestamped policies (RT, RV,
        // RC, RA) then override either choice with the TS image.
        if (SerproSignerConfigurations.getInstance().getStampInfo() > 0) {
            imageURL = this.getClass().getClassLoader().getResource("images/stampExtraInfo.png");
        } else {
            imageURL = this.getClass().getClassLoader().getResource("images/stampInfo.png");
        }
        if (typeSignature.equals("RT") || typeSignature.equals("RV") || typeSignature.equals("RC") || typeSignature.equals("RA")) {
            imageURL = this.getClass().getClassLoader().getResource("images/stampExtraInfoTS.png");
        }

        SerproSignerConfigurations config = SerproSignerConfigurations.getInstance();

        BufferedImage bi;
        // With a default theme set, the theme's stamp entry, or its extra entry when stampInfo > 0
        // and the entry exists, is read as a file path. A missing theme image falls back to the
        // classpath URL chosen above.
        if (!config.getDefaultTheme().isEmpty()) {
            String configDefaultImage = config.getTheme().get(SerproSignerConfigurations.getInstance().getDefaultTheme() + ".image.stamp");
            if (config.getStampInfo() > 0 && config.getTheme().get(config.getDefaultTheme() + ".image.stamp.extra") != null) {
                configDefaultImage = config.getTheme().get(config.getDefaultTheme() + ".image.stamp.extra");
            }

            if (configDefaultImage != null) {
                bi = ImageIO.read(new File(configDefaultImage));
            } else {
                bi = ImageIO.read(imageURL);
            }
        } else {
            bi = ImageIO.read(imageURL);
        }

        BufferedImage im = bi;
        String docInf = "000000000000";

        String docInfLabel = "CPF";

        try {
            // CNPJ is checked second, so a certificate that reports both shows the CNPJ. If either
            // lookup throws, the default number and label are kept.
            if (bc.hasCertificatePF()) {
                docInf = bc.getICPBRCertificatePF().getCPF();
            }

            if (bc.hasCertificatePJ()) {
                docInf = bc.getICPBRCertificatePJ().getCNPJ();
                docInfLabel = "CNPJ";
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }

        // Drawing goes straight onto the loaded image, in its pixel coordinates, before it is
        // scaled by the zoom.
        Graphics2D g2 = im.createGraphics();

        g2.setColor(new Color(0, 0, 204));
        if (typeSignature.equals("RT") || typeSignature.equals("RV") || typeSignature.equals("RC") || typeSignature.equals("RA")) {
            URL imageClockURL = this.getClass().getClassLoader().getResource("images/stampClockN.png");
            BufferedImage clock = ImageIO.read(imageClockURL);
            // The clock overlay is drawn at the top-left corner for timestamped policies only.
            g2.drawImage(clock, null, 0, 0);
        }

        //NOME
        g2.setFont(new Font("SansSerif", Font.BOLD, 25));
        // The name baseline is at pixel (35,85); long names are not wrapped or clipped here.
        g2.drawString(bc.getName(), 35, 85);

        //IDENTIFICADORES
        if (config.getStampInfo() == 1 || config.getStampInfo() == 3) {
            //DOCUMENTO
            g2.setFont(new Font("SansSerif", Font.PLAIN, 25));
            // stampInfo 1 or 3 draws the document label at y 145 and the number at y 180 in the
            // left column.
            g2.drawString(docInfLabel, 35, 145);

            //NUMERO DO DOCUMENTO
            g2.setColor(new Color(0, 0, 204));
            g2.setFont(new Font("SansSerif", Font.BOLD, 25));
            g2.drawString(docInf, 35, 180);
        }

        //DATA
        if (config.getStampInfo() == 2 || config.getStampInfo() == 3) {
            // With stampInfo 3 both blocks are drawn, so the date moves to x 400 to sit beside the
            // document column. With 2 it takes the left column at x 35.
            int startX = 35;
            if (config.getStampInfo() == 3) {
                startX = 400;
            }
            //TITULO DATA
            g2.setColor(new Color(0, 0, 204));
            g2.setFont(new Font("SansSerif", Font.PLAIN, 25));
            g2.drawString("DATA", startX, 145);
            // VALOR DATA
            g2.setColor(new Color(0, 0, 204));
            g2.setFont(new Font("SansSerif", Font.BOLD, 25));

            String varData = DateFormat.getDateInstance(DateFormat.DEFAULT, Locale.forLanguageTag("pt-BR")).format(Calendar.getInstance().getTime());

            // The local date is used unless the NTP lookup returns a date. A null result shows a
            // warning dialog and keeps the local date.
            Date ntpDate = NetUtil.NTPDate();
            if (ntpDate == null) {
                SignerDialog.showMessageDialog(null,
                        "Não foi possível consultar a data no serviço NTP.BR , \n\n A data do selo será a data do seu Computador! \n\n Caso esteja usando função com Carimbo do Tempo isso não é relevante.",
                        "Aviso!", JOptionPane.WARNING_MESSAGE);
            } else {
                varData = DateFormat.getDateInstance(DateFormat.DEFAULT, Locale.forLanguageTag("pt-BR")).format(ntpDate);
                logger.debug("Data NTP");
            }

            g2.drawString(varData, startX, 180);
        }
        // A zoom of -80 scales the image by 1 + (-80/100) = 0.2 when PDFBox places it.
        setVisibleSignDesigner(documentFile.getAbsolutePath(), posX, posY, -80, im, page);
    }

    public void setVisibleSignatureProperties(String name, String location, String reason, int preferredSize, int page, boolean visualSignEnabled) {
        visibleSignatureProperties = new PDVisibleSigProperties();
        visibleSignatureProperties = visibleSignatureProperties.signerName(name).signerLocation(location).signatureReason(reason).preferredSize(preferredSize).page(page).visualSignEnabled(visualSignEnabled).setPdVisibleSignature(visibleSignDesigner);
    }

    /**
     * page is 1-based, so page - 1 indexes docPdf. The PNG bytes are re-encoded so that the
     * designer can read the drawn image from a stream.
     */
    public void setVisibleSignDesigner(String filename, int x, int y, int zoomPercent, BufferedImage im, int page) throws IOException {
        int degree = docPdf.getPage(page - 1).getRotation();

        float varX = x;
        float varY = y;

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(im, "png", os);
        InputStream imageStream = new ByteArrayInputStream(os.toByteArray());

        PDRectangle mediaBox = docPdf.getPage(page - 1).getMediaBox();
        boolean isLandscape = (mediaBox.getWidth() > mediaBox.getHeight());
        // Landscape media boxes and pages rotated 90 or 270 go through this class's
        // adjustForRotation. Portrait pages use the designer's own. A landscape page with rotation
        // 0 gets no adjustment, because adjustForRotation returns early for rotation below 90.
        if (isLandscape || degree == 90 || degree == 270) {
            visibleSignDesigner = new PDVisibleSignDesigner(filename, imageStream, page);
            visibleSignDesigner.xAxis(varX).yAxis(varY).zoom(zoomPercent);

            adjustForRotation(degree, page - 1, visibleSignDesigner, im, zoomPercent);
        } else {
            visibleSignDesigner = new PDVisibleSignDesigner(filename, imageStream, page);
            visibleSignDesigner.xAxis(varX).yAxis(varY).zoom(zoomPercent);
            visibleSignDesigner.adjustForRotation();
        }

    }

    /**
     * Rotations below 90 return the designer unchanged, and values other than 90 and 270 fall
     * through without moving it. Both listed cases swap the axes and scale them by the media box's
     * aspect ratio, then set a quarter-turn transform.
     */
    public PDVisibleSignDesigner adjustForRotation(int rotation, int page, PDVisibleSignDesigner vsd, BufferedImage im, int zoomFactor) {
        if (rotation < 90) {
            return vsd;
        }

        PDRectangle mediaBox = docPdf.getPage(page).getMediaBox();
        AffineTransform affineTransform = new AffineTransform();

        //Percent factor
        float factor = (1 + (zoomFactor / 100f));

        //Size of image
        im = vsd.getImage();
        // Width and height are swapped for the rotated page and scaled. For a 1000x300 image at
        // zoom -80 the factor is 0.2, so imageHeight = 1000*0.2 = 200 and imageWidth = 300*0.2 =
        // 60.
        float imageHeight = im.getWidth() * factor;
        float imageWidth = im.getHeight() * factor;

        //Aspect Ratio
        float factorX = mediaBox.getWidth() / mediaBox.getHeight();
        // Worked case for rotation 90: a media box of 600x800 gives factorX 0.75 and factorY
        // 1.333. With xAxis 100 and yAxis 50, the new x is 50*0.75 = 37.5 and y is 800 - (200 +
        // 100*1.333) = 466.7.
        float factorY = mediaBox.getHeight() / mediaBox.getWidth();
        switch (rotation) {
            case 90:
                float tmp = vsd.getxAxis();
                float varX = vsd.getyAxis();
                float varY = tmp * factorY;
                varX = varX * factorX;

                vsd.xAxis(varX);
                vsd.yAxis(mediaBox.getHeight() - (imageHeight + varY));
                vsd.width(imageWidth);
                vsd.height(imageHeight);
                affineTransform = new AffineTransform(0, imageHeight / imageWidth, -imageWidth / imageHeight, 0, imageWidth, 0);
                break;
            case 270:
                tmp = vsd.getxAxis();
                varX = vsd.getyAxis();
                varY = tmp;

                // For 270, x is measured back from the right edge of the media box and the image
                // width is subtracted. The old x, scaled by factorY, becomes the new y.
                varX = mediaBox.getWidth() - (varX * factorX);
                vsd.xAxis(varX - imageWidth);
                vsd.yAxis(varY * factorY);
                vsd.width(imageWidth);
                vsd.height(imageHeight);
                affineTransform = new AffineTransform(0, -imageHeight / imageWidth, imageWidth / imageHeight, 0, 0, imageHeight);
                vsd.transform(affineTransform);
                break;
            default:
                break;
        }
        vsd.transform(affineTransform);

        return vsd;
    }

    /**
     * Leaves every field at its default and does no signing, so getSignerContent cannot be used on
     * an instance made this way.
     */
    public SignerPDF() throws IOException {
    }

    /**
     * Reads the file written by doSigner into memory and then deletes it, so a second call fails.
     * It requires a completed signing, since signedFileName must be set.
     */
    public byte[] getSignerContent() throws IOException {
        byte[] result = null;
        File file = new File(signedFileName);
        FileInputStream is = new FileInputStream(signedFileName);
        // The array size comes from the file length cast to int.
        result = new byte[(int) file.length()];
        is.read(result);
        is.close();
        FileUtils.deleteQuietly(file);
        return result;
    }

    public BasicCertificate getBasicCertificate() {
        return bc;
    }

    /**
     * @param bc the bc to set
     */
    public void setBc(BasicCertificate bc) {
        this.bc = bc;
    }

    /**
     * Reads the expiry date from the certificate stored in bc, which is only set after doSigner
     * has chosen a certificate.
     */
    public Date getCertExpDate() {
        return bc.getAfterDate();
    }

    /**
     * @return the typeSignature
     */
    public String getTypeSignature() {
        return typeSignature;
    }

    /**
     * @param typeSignature the typeSignature to set
     */
    public void setTypeSignature(String typeSignature) {
        this.typeSignature = typeSignature;
    }

    /**
     * Returns the alias preset through the first constructor or chosen in the dialog under MS
     * CAPI, so a caller can reuse it for the next signing.
     */
    public String getMsCAPIAlias() {
        return msCAPIAlias;
    }

}
