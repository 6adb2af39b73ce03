/*
 * Runs one signing request from start to finish and builds a SignResponse from it. validateRequest
 * first normalizes the request and sets the oldRequest flag. A keystore then comes either from a
 * PKCS#11 token through KeystoreSelection or from a certificate file opened with a password. From
 * it an alias, certificate and private key feed a PKCS7Signer whose algorithm and CAdES policy
 * come from the request. A branch chosen by the request type signs hashes, text, Base64 content,
 * secure-file bytes, a user-chosen file or PDFs, or only timestamps a file, and the signer's
 * certificate data is added at the end. The response, keyStore and oldRequest fields persist
 * across calls on the same instance, and the finally block restores LCR validation and starts the
 * statistics thread on every exit from the try.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.swing.JFileChooser;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.cades.SignerAlgorithmEnum;
import org.galdanor.signer.policy.impl.cades.factory.PKCS7Factory;
import org.galdanor.signer.policy.impl.cades.pkcs7.PKCS7Signer;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESTimeStampSigner;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.cert.CertUtils;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.command.cert.LogoutPKCS11;
import org.galdanor.signer.serpro.desktop.pkcs11info.KeystoreSelection;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.galdanor.signer.serpro.desktop.ui.PinHandlerFile;
import org.galdanor.signer.serpro.desktop.ui.commons.FileChooserSigner;
import org.galdanor.signer.serpro.desktop.ui.pdf.WebIntegratedSignature;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;

/**
 * The two type arguments bind this command to SignRequest input and SignResponse output through
 * AbstractCommand.
 */
public class Sign extends AbstractCommand<SignRequest, SignResponse> {
    
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(Sign.class);
    /**
     * A single response object is created with the instance and returned by every doCommand call.
     * List entries added in one call are still there in the next call on the same Sign object.
     */
    private SignResponse response = new SignResponse();
    /**
     * Holds the keystore from the last call. It is handed to KeystoreSelection as the current
     * store and is set to null after signing when token logoff is configured.
     */
    private KeyStore keyStore = null;
    /**
     * Set to true only by validateRequest, when the legacy single inputData field is filled. The
     * branches then write the scalar original and signature fields instead of the lists. Nothing
     * in this class sets it back to false.
     */
    private boolean oldRequest = false;

    /**
     * Shared configuration singleton. Besides being read, it is written here with the last driver
     * used and the certificate-file password.
     */
    SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

    /**
     * Turns the request type into the Portuguese label used in PIN dialog titles, matching without
     * regard to case. For example "pdf" gives "Arquivo PDF". "securefile" is not listed, so it
     * falls through to "Desconhecido".
     */
    private String getStringType(String type) {
        if (type.equalsIgnoreCase("text")) {
            return "Texto";
        } else if (type.equalsIgnoreCase("hash")) {
            return "Somente Resumo (Hash)";
        } else if (type.equalsIgnoreCase("file")) {
            return "Arquivo";
        } else if (type.equalsIgnoreCase("base64")) {
            return "Conteúdo em Base64";
        } else if (type.equalsIgnoreCase("PDF")) {
            return "Arquivo PDF";
        } else if (type.equalsIgnoreCase("timeStampOnly")) {
            return "Carimbo do Tempo";
        } else {
            return "Desconhecido";
        }
    }

    /**
     * Passes an empty lastDriver. In chosen-certificate-file mode this always opens the
     * certificate chooser and the password prompt.
     */
    @Override
    public SignResponse doCommand(SignRequest request) throws Throwable {
        return doCommand(request, "");
    }

    /**
     * lastDriver is forwarded to KeystoreSelection in token mode. In chosen-file mode, a value
     * longer than one character is read as a certificate path whose stored password is reused.
     */
    public SignResponse doCommand(SignRequest request, String lastDriver) throws Throwable {
        
        // Runs before the try block, so its exceptions skip the finally block: no statistics
        // thread starts and LCR handling is untouched. It must come first because it fills
        // listOfInputData and sets oldRequest, and the type branches read both.
        validateRequest(request);
        
        // Set when a connected host name is present. It decides whether a preset file name still
        // shows the chooser and is recorded in the statistics.
        boolean fromWeb = (request.getHostConnected() != null && !request.getHostConnected().isEmpty());

        String prefix = request.getHostConnectedPrefix();
        
        // The verb opens the PIN dialog titles. Timestamp-only requests say "Requisitar" because
        // no content signature is made.
        String action = "Assinar ";
        
        if (request.getType().equalsIgnoreCase("timeStampOnly")) {
            action ="Requisitar ";
        } 

        // Both PIN handlers are built up front, and the mode chosen below sets the unused one to
        // null. The catch block uses whichever is still non-null to decide whether a failure
        // counts as a cancellation.
        PinHandlerFile pinFile;
        pinFile = new PinHandlerFile(action + getStringType(request.getType()), request.getHostConnectedPrefix());
                
        PinHandler pinToken = new PinHandler(action + getStringType(request.getType()), request.getHostConnectedPrefix());
        
        // Stays null in token mode. Later it is the password for both loading the certificate file
        // and reading its private key.
        char[] pass = null;
        
        // Statistics is run on its own thread in the finally block, so it collects data only up to
        // the moment that block runs.
        Statistics instaSta = new Statistics();
        
        try {
            
            Main.showLoadingScreen(prefix);
            
            // Token mode applies when the configuration neither uses a fixed certificate file nor
            // asks the user to choose one.
            if (!configSigner.isUseCertificateFile() && !configSigner.isChooseFileCertificate()) {
                pinFile = null;

                if (configSigner.isLogOffToken()) {
                    // Runs the logout command with a null request before the token is selected
                    // again.
                    new LogoutPKCS11().doCommand((Request) null);
                }

                // The filter edits the map returned by getDrivers in place, removing through the
                // iterator to avoid a ConcurrentModificationException. It keeps only keys that
                // contain "neoid".
                if (configSigner.isUseNeoId()) {
                    Iterator it = Configuration.getInstance().getDrivers().entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry item = (Map.Entry) it.next();
                        if (!item.getKey().toString().contains("neoid")) {
                            it.remove();
                        }
                    }
                }

                // Keeps only the driver whose key equals the configured token name, ignoring case.
                // When this filter and the NeoId filter are both on, a key survives only if it
                // contains "neoid" and also equals that name.
                if (configSigner.isSelectedToken()) {
                    Iterator it = Configuration.getInstance().getDrivers().entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry item = (Map.Entry) it.next();
                        if (!item.getKey().toString().equalsIgnoreCase(configSigner.getTokenNameSelected())) {
                            it.remove();
                        }
                    }
                }

                // KeystoreSelection receives the token PIN handler, the previous keystore and
                // lastDriver, and gives back the chosen keystore and driver.
                KeystoreSelection ks = new KeystoreSelection(pinToken, keyStore, lastDriver);

                keyStore = ks.getKeyStore();
                // The last driver is saved before the null check, so it is recorded even when the
                // selection is cancelled.
                configSigner.setLastDriverUsed(ks.getLastUsedDriver());

                // A null keystore is treated as a cancelled selection. The early return still
                // passes through the finally block.
                if (keyStore == null) {
                    response.setActionCanceled(true);
                    return response;
                }
            } else {
                // File mode: with pinToken null, any error whose message contains "cancel" goes
                // straight to a cancelled response in the catch block.
                pinToken = null;
                
                // Hides the loading screen so the certificate chooser and password dialog are not
                // covered.
                Main.hideLoadingScreen();
                
                File certFile;
                if (configSigner.isChooseFileCertificate()) {

                    // The length check also covers the empty case: "" or a one-character value
                    // opens the chooser, while a real path such as "/certs/a.pfx" reuses that file
                    // and the stored password.
                    if (lastDriver == null || lastDriver.isEmpty() || lastDriver.length() <= 1) {
                        certFile = FileUtil.selectA1Certificate();
                        pinFile.init();                        
                        
                        if (pinFile.getActionCanceled()) {
                            logger.info("Assinatura cancelada pelo Usuário");
                            // The message contains "cancel" after lowercasing, so the catch block
                            // turns this exception into an actionCanceled response instead of an
                            // error.
                            throw new RuntimeException("Assinatura cancelada pelo usuário");
                        }                        
                        pass = pinFile.getPwd();
                        // Stores the typed password so a later call that passes this certificate
                        // path as lastDriver can reuse it without asking.
                        configSigner.setCertificateFilePass(pass);
                    } else {
                        certFile = new File(lastDriver);
                        pass = configSigner.getCertificateFilePass();
                    }
                } else {

                    // Fixed-file mode reads the certificate path from configuration. It prompts
                    // for the password only when saving the password is disabled.
                    certFile = new File(configSigner.getCertificateFilePath());
                    if (configSigner.isSaveCertificateFilePass()) {
                        pass = configSigner.getCertificateFilePass();
                    } else {
                        pinFile.init();
                        if (pinFile.getActionCanceled()) {
                            logger.info("Assinatura cancelada pelo usuário");
                            throw new RuntimeException("Assinatura cancelada pelo usuário");
                        }
                        pass = pinFile.getPwd();
                    }
                }

                // Records the absolute path as the last driver. Callers can pass this value back
                // as lastDriver to skip the chooser.
                configSigner.setLastDriverUsed(certFile.getAbsolutePath());

                // The factory picks a loader for the file, and the char[] password is turned into
                // a String for it.
                KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(certFile);
                keyStore = loader.getKeyStore(String.copyValueOf(pass));
            }

            // CertUtils picks the signing alias from the request alias and this keystore, using
            // the given title text.
            String alias = CertUtils.getAlias(request.getAlias(),"Assinar um Arquivo", keyStore);

            // Returns early if this shared response already has its cancel flag set.
            if (response.getActionCanceled()) {
                return response;
            }

            // Default output base for non-file types: the user's home directory joined with the
            // current time in milliseconds. The file, PDF and timestamp branches replace it with
            // their own names.
            String fileName = "";

            if (!request.getType().equalsIgnoreCase("file")) {
                String homeUser = System.getProperty("user.home");
                fileName = homeUser + File.separator + GregorianCalendar.getInstance().getTimeInMillis();
            }

            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            PrivateKey privateKey = null;

            // The token key is read with a null password because access was unlocked through the
            // PIN handler during selection. A file key uses the same password that opened the
            // file.
            if (!configSigner.isUseCertificateFile() && !configSigner.isChooseFileCertificate()) {
                privateKey = (PrivateKey) keyStore.getKey(alias, null);
            } else {
                privateKey = (PrivateKey) keyStore.getKey(alias, pass);
            }

            // The default PKCS7 signer gets the alias's full certificate chain and its private
            // key. The hash, secure-file, text, file and Base64 branches sign with it.
            PKCS7Signer signer = PKCS7Factory.getInstance().factoryDefault();
            signer.setCertificates(keyStore.getCertificateChain(alias));
            signer.setPrivateKey(privateKey);
            
            String osName = System.getProperty("os.name");

            // The algorithm name must match a SignerAlgorithmEnum constant exactly. If it does
            // not, or is null, valueOf throws and DEFAULT is used. On Windows a valid name is
            // always replaced with SHA256withRSA, but a failed lookup still ends in DEFAULT.
            try {
                signer.setAlgorithm(SignerAlgorithmEnum.valueOf(request.getAlgorithm()));
                if (osName.contains("indows")) {
                    logger.info("Windows detected, Algorithm setted to SHA256");
                    signer.setAlgorithm(SignerAlgorithmEnum.SHA256withRSA);
                }
            } catch (Throwable error) {
                signer.setAlgorithm(SignerAlgorithmEnum.DEFAULT);
            }

            //Política de assinatura
            switch (request.getSignaturePolicy()) {
                // Maps the policy code to a CAdES policy and records the same name in the
                // statistics. "RA" is the only code that selects a 2.4 policy, and any unknown
                // code falls back to RB, just like "RB".
                case "RB":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_3.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_3);
                    break;
                case "RT":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_3.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_3);
                    break;
                case "RV":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_3.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_3);
                    break;
                case "RC":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_3.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_3);
                    break; 
                case "RA":
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_4.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_4);
                    break; 
                default:
                    instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_3.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_3);
                    break;
            }

            // Turns off LCR validation in the shared ConfigurationRepo for this signing. The
            // success path, the catch block and the finally block all turn it back on.
            if (configSigner.isLcrOff()) {
                ConfigurationRepo.getInstance().setValidateLCR(false);
                logger.warn("Assinando sem validação de LCR!");
            }

            // Hash mode signs precomputed digests that arrive in Base64. Length is checked before
            // decoding: a 32-byte SHA-256 digest encodes to 44 characters and a 64-byte SHA-512
            // digest to 88.
            if (request.getType().equalsIgnoreCase("hash")) {
                //Assinar um hash que veio da WEB

                instaSta.setType("hash");

                Main.showLoadingScreen(prefix);
                byte[] byteArrayOriginalInputData;
                String oldHashReturn = "";
                String oldSignReturn = "";

                // Each hash is checked and signed in order. If a later hash fails the length
                // check, the response comes back with hasError set, and any earlier hashes and
                // signatures remain in the lists.
                for (String hash : request.getListOfInputData()) {
                    logger.debug("Hash a ser assinado: " + hash);
                    // On Windows a 44-character SHA-256 hash passes and an 88-character one is
                    // rejected. On other systems the 44-character hash is rejected because it is
                    // shorter than 88.
                    if (osName.contains("indows")) {
                        if (hash.length() > 44) {
                            this.response.setRequestId(request.getRequestId());
                            this.response.setHasError(true);
                            this.response.setMsgError("O HASH para assinatura em ambiente Windows deve ser SHA-256!");
                            logger.error("O HASH para assinatura em ambiente Windows deve ser SHA-256!, input: " + hash);
                            return this.response;
                        }
                    } else {
                        if (hash.length() < 88) {
                            this.response.setRequestId(request.getRequestId());
                            this.response.setHasError(true);
                            this.response.setMsgError("O HASH para assinatura em ambiente Linux ou MAC deve ser SHA-512!");
                            logger.error("O HASH para assinatura em ambiente Linux ou MAC deve ser SHA-512!, input: " + hash);
                            return this.response;
                        }
                    }
                    
                    // Legacy requests join hashes into one space-separated string. Newer requests
                    // add one list entry per hash.
                    if (oldRequest) {
                        oldHashReturn = oldHashReturn + hash + " ";
                    } else {
                        this.response.getListOfOriginalContents().add(hash);
                    }

                    byteArrayOriginalInputData = Base64Utils.base64Decode(hash);
                    // The statistics setters are overwritten on each pass, so only the last item's
                    // sizes and timings are kept. The same is true in the other loops.
                    instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);
                    instaSta.setStart(System.currentTimeMillis());                    
                    
                    // doHashSign signs the decoded digest itself rather than content, and the
                    // result is stored in Base64.
                    byte[] temp = signer.doHashSign(byteArrayOriginalInputData);
                    
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setLengthSignature(temp.length);
                    if (oldRequest) {
                        oldSignReturn = oldSignReturn + Base64Utils.base64Encode(temp) + " ";
                    } else {
                        this.response.getListOfSignatures().add(Base64Utils.base64Encode(temp));
                    }
                    byteArrayOriginalInputData = new byte[0];
                    temp = new byte[0];
                }

                // For legacy hashes "A" and "B", the original becomes "A B " with a trailing
                // space, and the signature becomes "sigA sigB" after trim.
                if (!oldHashReturn.isEmpty()) {
                    this.response.setOriginal(oldHashReturn);
                }
                if (!oldSignReturn.isEmpty()) {
                    this.response.setSignature(oldSignReturn.trim());
                }
            } else if (request.getType().equalsIgnoreCase("securefile")){
                //Assinar bytes que veio da WEB

                instaSta.setType("secureFile");

                Main.showLoadingScreen(prefix);
                byte[] byteArrayOriginalInputData;
                
                // Secure files are always signed attached, whatever the request's attached flag
                // says. In legacy mode, each pass overwrites the scalar original and signature, so
                // only the last item remains.
                for (String secureFile : request.getListOfInputData()) {
                    
                    if (oldRequest) {
                        this.response.setOriginal(secureFile);
                    } else {
                        this.response.getListOfOriginalContents().add(secureFile);
                    }
                    
                    // Decodes with the BouncyCastle Base64 decoder rather than Base64Utils, which
                    // the other branches use.
                    byteArrayOriginalInputData = Base64.decode(secureFile);;
                    
                    instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);
                    instaSta.setStart(System.currentTimeMillis());
                    
                    byte[] temp = signer.doAttachedSign(byteArrayOriginalInputData);
                    
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setLengthSignature(temp.length);
                    if (oldRequest) {
                        this.response.setSignature(Base64Utils.base64Encode(temp));
                        
                    } else {
                        this.response.getListOfSignatures().add(Base64Utils.base64Encode(temp));
                    }
                    
                    byteArrayOriginalInputData = new byte[0];
                    temp = new byte[0];
                }

            } else if (request.getType().equalsIgnoreCase("text")) {
                //Assinar um texto que veio da WEB

                instaSta.setType("text");

                Main.showLoadingScreen(prefix);
                byte[] byteArrayOriginalInputData;
                
                for (String text : request.getListOfInputData()) {
                    if (oldRequest) {
                        this.response.setOriginal(text);
                    } else {
                        this.response.getListOfOriginalContents().add(text);
                    }
                    // contentToBytes turns the text into bytes using the encoding named in the
                    // request, and those bytes are what gets signed.
                    byteArrayOriginalInputData = contentToBytes(text, request.getTextEncoding());
                    instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);
                    // parseBoolean gives true only for "true" in any case. Any other value, such
                    // as "yes", produces a detached signature.
                    boolean attached = Boolean.parseBoolean(request.getAttached().toLowerCase());
                    
                    instaSta.setStart(System.currentTimeMillis());
                    
                    byte[] temp;
                    if (attached) {
                        temp = signer.doAttachedSign(byteArrayOriginalInputData);
                    } else {
                        temp = signer.doDetachedSign(byteArrayOriginalInputData);
                    }                                        
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setLengthSignature(temp.length);
                    if (oldRequest) {
                        this.response.setSignature(Base64Utils.base64Encode(temp));
                        
                    } else {
                        this.response.getListOfSignatures().add(Base64Utils.base64Encode(temp));
                    }
                    
                    byteArrayOriginalInputData = new byte[0];
                    temp = new byte[0];
                }

            } else if (request.getType().equalsIgnoreCase("file")) {
                //Assinar um arquivo que o usuário vai selecionar

                instaSta.setType("file");

                // File mode: the content comes from a local file, not from the request data.
                FileChooserSigner fileChooser = new FileChooserSigner();
                fileChooser.setDialogTitle("Escolha o arquivo que será assinado");                
                int returnValue = -1;
                // With no preset name the chooser always opens. With a preset name it opens only
                // for web callers, while local callers get 0, which is
                // JFileChooser.APPROVE_OPTION, and so take the preset file directly.
                if (request.getFileName().isEmpty()) {
                    returnValue = fileChooser.showOpenDialog(null);
                } else {
                    fileChooser.setSelectedFile(new File (request.getFileName()));
                    returnValue = fromWeb ? fileChooser.showOpenDialog(null) : 0;
                }

                if (returnValue == JFileChooser.APPROVE_OPTION) {
                    
                    Main.showLoadingScreen(prefix);
                    File selectedFile = fileChooser.getSelectedFile();
                    fileName = selectedFile.getAbsolutePath();
                    byte[] byteFile = null;

                    // Empty files are rejected before reading. The size limit is getSizePDF
                    // megabytes of 1048576 bytes: a setting of 10 allows up to 10485760 bytes, so
                    // an 11 MB file fails.
                    if (selectedFile.length() == 0) {
                        throw new Exception("O arquivo está vazio, favor verificar.");
                    }

                    long fileSize = selectedFile.length();
                    long fileLimite = 1048576 * configSigner.getSizePDF();
                    if (fileSize > fileLimite) {
                        logger.info("O arquivo não pode ser maior que " + configSigner.getSizePDF() + " MB !");
                        throw new Exception("O arquivo não pode ser maior que " + configSigner.getSizePDF() + " MB ! \n Verifique suas configurações");
                    }

                    // The whole file is read into one array sized from its length, and that array
                    // is what gets signed.
                    FileInputStream is = new FileInputStream(selectedFile);
                    byteFile = new byte[(int) selectedFile.length()];
                    is.read(byteFile);
                    is.close();

                    instaSta.setLengthOriginalContent(byteFile.length);
                    instaSta.setStart(System.currentTimeMillis());

                    boolean attached = Boolean.parseBoolean(request.getAttached().toLowerCase());
                    byte[] temp;
                    if (attached) {
                        temp = signer.doAttachedSign(byteFile);                        
                    } else {
                        temp = signer.doDetachedSign(byteFile);
                    }

                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setLengthSignature(temp.length);
                    String signature = Base64Utils.base64Encode(temp);

                    // The signature goes both into the list and into the scalar field, whatever
                    // oldRequest is.
                    this.response.getListOfSignatures().add(signature);
                    this.response.setSignature(signature);

                    signature = null;

                    // File output writes the CMS bytes next to the original, so /docs/a.txt gives
                    // /docs/a.txt.p7s. The signature field is then replaced with that path.
                    if (request.getOutputDataType().equalsIgnoreCase("file")) {                        
                        
                        this.response.getListOfOriginalContents().add(fileName);
                        this.response.setOriginal(fileName);
                        this.response.setOriginalFileName(fileName);
                        
                        fileName += ".p7s";

                        File fw = new File(fileName);
                        FileOutputStream os = new FileOutputStream(fw);
                        os.write(temp);
                        os.flush();
                        os.close();
                        this.response.setSignature(fileName);
                    } else {

                        // Otherwise the originals list gets the SHA-256 hex digest (64
                        // characters), and the original field gets the full file in Base64.
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        byte[] hashOriginal = md.digest(byteFile);
                        String fileOriginal = Base64Utils.base64Encode(byteFile);
                        String hashOriginalHex = Hex.toHexString(hashOriginal);
                        hashOriginal = new byte[0];
                        this.response.getListOfOriginalContents().add(hashOriginalHex);
                        this.response.setOriginal(fileOriginal);
                        this.response.setOriginalFileName(fileName);
                    }

                    byteFile = new byte[0];
                    temp = new byte[0];
                } else if (returnValue == JFileChooser.CANCEL_OPTION) {
                    response.setActionCanceled(true);
                    return response;
                }

            } else if (request.getType().equalsIgnoreCase("base64")) {
                //Assinar um base64 que veio da WEB

                instaSta.setType("base64");

                Main.showLoadingScreen(prefix);
                byte[] byteArrayOriginalInputData;
                // Base64 mode decodes each entry and signs it attached or detached, using the same
                // storage rules as text mode.
                for (String base64 : request.getListOfInputData()) {                        
                        
                        byteArrayOriginalInputData = Base64Utils.base64Decode(base64);
                        if (oldRequest) {
                            this.response.setOriginal(base64);
                            
                        } else {
                            this.response.getListOfOriginalContents().add(base64);
                        }
                        instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);
                        instaSta.setStart(System.currentTimeMillis());
                        boolean attached = Boolean.parseBoolean(request.getAttached().toLowerCase());
                        byte[] temp;
                        if (attached) {
                            temp = signer.doAttachedSign(byteArrayOriginalInputData);
                        } else {
                            temp = signer.doDetachedSign(byteArrayOriginalInputData);
                        }
                        instaSta.setEnd(System.currentTimeMillis());
                        instaSta.setLengthSignature(temp.length);
                        if (oldRequest) {
                            this.response.setSignature(Base64Utils.base64Encode(temp));
                            
                        } else {
                            this.response.getListOfSignatures().add(Base64Utils.base64Encode(temp));
                        }
                        temp = new byte[0];                        
                        byteArrayOriginalInputData = new byte[0];
                    }

            } else if (request.getType().equalsIgnoreCase("PDF")) {
                //Assinar um PDF que vei da WEB         

                instaSta.setType("PDF");

                Main.showLoadingScreen(prefix);
                byte[] byteArrayOriginalInputData;
                
                // PDF mode signs through WebIntegratedSignature, which gets the policy code and
                // the decoded bytes but not this method's signer, key or alias.
                for (String pdf : request.getListOfInputData()) {

                    byteArrayOriginalInputData = Base64Utils.base64Decode(pdf);
                    
                    instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);
                    instaSta.setStart(System.currentTimeMillis());

                    WebIntegratedSignature wis;
                    
                    // The invisible-signature flag takes priority. A visible stamp is placed only
                    // when page, X and Y are all at least 1, so page 1 with X set to 0 falls back
                    // to the default constructor.
                    if (request.getPdfInvisibleSignature()) {
                        wis = new WebIntegratedSignature(request.getSignaturePolicy(), byteArrayOriginalInputData, request.getPdfInvisibleSignature());
                    } else if (request.getPdfStampPage() >= 1 && request.getPdfStampPosX() >= 1 && request.getPdfStampPosY() >= 1) {
                        wis = new WebIntegratedSignature(request.getSignaturePolicy(), byteArrayOriginalInputData, request.getPdfStampPosX(), request.getPdfStampPosY(), request.getPdfStampPage());                        
                    } else {
                        wis = new WebIntegratedSignature(request.getSignaturePolicy(), byteArrayOriginalInputData);
                    }

                    // The SHA-256 hex digest of the unsigned PDF is taken before signing and added
                    // as an original once the output is stored.
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] hashOriginal = md.digest(byteArrayOriginalInputData);
                    String hashOriginalHex = Hex.toHexString(hashOriginal);
                    hashOriginal = new byte[0];

                    byte[] temp = wis.makeSignature();                    
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setLengthSignature(temp.length);

                    // File output writes to home/<FileName>_assinado.pdf. The originals list then
                    // holds the file name and, further down, the digest, giving two entries for
                    // each PDF.
                    if (request.getOutputDataType().equalsIgnoreCase("file")) {
                        fileName = request.getFileName();

                        this.response.getListOfOriginalContents().add(fileName);
                        this.response.setOriginalFileName(fileName);

                        String homeUser = System.getProperty("user.home");
                        String signedFile = homeUser + File.separator + fileName + "_assinado.pdf";
                        File fw = new File(signedFile);
                        // Rejects names that resolve outside the home directory, or to home
                        // itself. For example "../x" resolves to a sibling of home and throws
                        // before anything is written.
                        if (!isInsideDirectory(new File(homeUser), fw)) {
                            logger.error("Nome de arquivo inválido: " + fileName);
                            throw new Exception("Nome de arquivo inválido: " + fileName);
                        }
                        FileOutputStream os = new FileOutputStream(fw);
                        os.write(temp);
                        os.flush();
                        os.close();
                        this.response.setSignature(signedFile);
                    } else {
                        if (oldRequest) {
                        this.response.setSignature(Base64Utils.base64Encode(temp));
                        
                    } else {
                        this.response.getListOfSignatures().add(Base64Utils.base64Encode(temp));
                    }
                    }
                    
                    temp = new byte[0];
                    byteArrayOriginalInputData = new byte[0];
                    
                    // Legacy requests keep only the digest of the last PDF in the scalar original.
                    if (oldRequest) {
                        this.response.setOriginal(hashOriginalHex);
                        
                    } else {
                        this.response.getListOfOriginalContents().add(hashOriginalHex);
                    }
                }

            } else if (request.getType().equalsIgnoreCase("timeStampOnly")) {
                //Assinar apenas carimbo do tempo e não assinar com o certificado escolhido do usuário

                instaSta.setType("timeStampOnly");

                // Timestamp mode always shows the chooser, whatever fromWeb or FileName say, and
                // applies the same empty-file and size checks as file mode.
                FileChooserSigner fileChooser = new FileChooserSigner();
                fileChooser.setDialogTitle("Escolha o arquivo para gerar o Carimbo do Tempo");
                int returnValue = fileChooser.showOpenDialog(null);

                if (returnValue == JFileChooser.APPROVE_OPTION) {

                    Main.showLoadingScreen(prefix);
                    File selectedFile = fileChooser.getSelectedFile();
                    fileName = selectedFile.getAbsolutePath();
                    byte[] byteFile = null;

                    if (selectedFile.length() == 0) {
                        throw new Exception("O arquivo está vazio, favor verificar.");
                    }

                    long fileSize = selectedFile.length();
                    long fileLimite = 1048576 * configSigner.getSizePDF();
                    if (fileSize > fileLimite) {
                        logger.error("O arquivo não pode ser maior que " + configSigner.getSizePDF() + " MB!");
                        throw new Exception("O arquivo não pode ser maior que " + configSigner.getSizePDF() + " MB!\n Verifique suas configurações");
                    }

                    FileInputStream is = new FileInputStream(selectedFile);
                    byteFile = new byte[(int) selectedFile.length()];
                    is.read(byteFile);
                    is.close();

                    instaSta.setLengthOriginalContent(byteFile.length);
                    instaSta.setStart(System.currentTimeMillis());

                    // A separate CAdESTimeStampSigner gets the same chain and key and produces a
                    // timestamp for the raw file bytes. The PKCS7 signer's algorithm and policy
                    // are not used here.
                    CAdESTimeStampSigner timeStampSigner = new CAdESTimeStampSigner();                    
                    timeStampSigner.setCertificates(keyStore.getCertificateChain(alias));
                    timeStampSigner.setPrivateKey(privateKey);                    
                    byte[] temp = timeStampSigner.doTimeStampForContent(byteFile);
                    instaSta.setEnd(System.currentTimeMillis());
                    instaSta.setLengthSignature(temp.length);                    

                    // File output writes <path>.timestamp.p7s, and that path becomes the original,
                    // the original file name and the signature.
                    if (request.getOutputDataType().equalsIgnoreCase("file")) {

                        fileName += ".timestamp.p7s";

                        File fw = new File(fileName);
                        FileOutputStream os = new FileOutputStream(fw);
                        os.write(temp);
                        os.flush();
                        os.close();
                        
                        if (oldRequest) {
                            this.response.setOriginal(fileName);                            
                        } else {
                            this.response.getListOfOriginalContents().add(fileName);
                        }
                        this.response.setOriginalFileName(fileName);
                        this.response.setSignature(fileName);

                    } else {
                        
                        if (oldRequest) {
                            this.response.setSignature(Base64Utils.base64Encode(temp));
                            
                        } else {
                            this.response.getListOfSignatures().add(Base64Utils.base64Encode(temp));
                        }

                        // Non-file output stores the timestamp in Base64 and records the SHA-256
                        // hex digest of the file as the original.
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        byte[] hashOriginal = md.digest(byteFile);
                        String hashOriginalHex = Hex.toHexString(hashOriginal);
                        hashOriginal = new byte[0];
                        if (oldRequest) {
                            this.response.setOriginal(hashOriginalHex);
                            
                        } else {
                            this.response.getListOfOriginalContents().add(hashOriginalHex);
                        }
                    }

                    byteFile = new byte[0];
                    temp = new byte[0];
                } else if (returnValue == JFileChooser.CANCEL_OPTION) {                    
                    // Turns LCR validation back on before the early return; the finally block does
                    // the same.
                    ConfigurationRepo.getInstance().setValidateLCR(true);                    
                    response.setActionCanceled(true);
                    return response;
                }
            }

            // From here on, every branch that did not return early fills in the request id and the
            // signer's encoded public key in Base64.
            this.response.setRequestId(request.getRequestId());
            this.response.setPublicKey(Base64Utils.base64Encode(cert.getPublicKey().getEncoded()));

            // Summarizes the signer for the caller: alias, keystore provider name and subject DN.
            Certificate by = new Certificate();
            by.setAlias(alias);
            by.setProvider(keyStore.getProvider().getName());
            by.setSubject(cert.getSubjectDN().getName());

            // Validity dates are shown in GMT with a day, short month name, year, 24-hour time and
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
            sdf.applyPattern("dd MMM yyyy HH:mm:ss z");
            by.setNotAfter(sdf.format(cert.getNotAfter()));
            by.setNotBefore(sdf.format(cert.getNotBefore()));
            
            // Keeps the expiry date on this instance for getCertExpDate. It is set only on this
            // success path.
            setCertExpDate(cert.getNotAfter());
            
            this.response.setBy(by);
            this.response.setNotAfterDateCertificate(cert.getNotAfter());

            // The statistics record the provider name, the algorithm actually used and success
            // before the CA address is looked up.
            instaSta.setToken(keyStore.getProvider().getName());
            instaSta.setAlgorithm(signer.getAlgorithm());
            instaSta.setSuccess(true);
            
            BasicCertificate bc = new BasicCertificate(cert);  
            try {
                // Takes the first authority-information-access entry. If there is none, or the
                // lookup fails, the error is only logged and signing still succeeds.
                instaSta.setCaURL(bc.getAuthorityInfoAccess().iterator().next());
            } catch (Throwable error) {
                ConfigurationRepo.getInstance().setValidateLCR(true);
                logger.error(error.getMessage());
            }            
            
            ConfigurationRepo.getInstance().setValidateLCR(true);
            logger.info("Assinado por: " + cert.getSubjectDN().getName());

            // With token logoff on, the keyStore field becomes null, so the next call starts
            // KeystoreSelection with no previous store.
            if (configSigner.isLogOffToken()) {
                keyStore = null;
                pinFile = null;
                pinToken = null;
                cert = null;
                privateKey = null;
                signer = null;
            }

            Main.hideLoadingScreen();
            return response;

        } catch (Throwable error) {
            // Any failure marks the statistics unsuccessful and turns LCR validation back on
            // before sorting cancellations from real errors.
            instaSta.setSuccess(false);
            ConfigurationRepo.getInstance().setValidateLCR(true);
            // A message containing "cancel" in any case counts as a cancellation. In file mode it
            // returns a cancelled response at once. In token mode it marks the PIN handler
            // cancelled, and the checks below turn that into a cancelled response.
            if (error.getMessage() != null && error.getMessage().toLowerCase().contains("cancel")) {
                if (pinToken == null) {
                    response.setActionCanceled(true);
                    return response;
                }
                pinToken.setActionCanceled(true);
            }

            // Errors that wrap an InvocationTargetException are checked in order: file PIN
            // cancelled, token PIN cancelled, token PIN not cancelled (rethrown), a LoginException
            // target, then anything else, which is logged and rethrown.
            if ((error.getCause() != null) && (error.getCause() instanceof java.lang.reflect.InvocationTargetException)) {
                
                InvocationTargetException targetException = (InvocationTargetException) error.getCause();                
                
                // pinFile is non-null only in file mode and pinToken only in token mode, so at
                // most one of these handler checks can apply to a given failure.
                if (pinFile != null && pinFile.getActionCanceled()) {                    
                    response.setActionCanceled(true);
                    return response;
                } else if (pinToken != null && pinToken.getActionCanceled()) {                    
                    response.setActionCanceled(true);
                    return response;
                } else if (pinToken != null && !pinToken.getActionCanceled()) {                    
                    response.setActionCanceled(false);
                    throw new RuntimeException(error.getMessage(), error);
                } else if (targetException.getTargetException() != null && targetException.getTargetException() instanceof javax.security.auth.login.LoginException) {                    
                    response.setActionCanceled(true);
                    return response;
                } else {                    
                    logger.error(error.getMessage());
                    throw new RuntimeException(error.getMessage(), error);
                }
            } else if (pinToken != null && pinToken.getActionCanceled()) {                
                response.setActionCanceled(true);
                return response;
            } else if (pinToken != null && !pinToken.getActionCanceled()) {                
                response.setActionCanceled(false);
                throw new RuntimeException(error.getMessage(), error);
            } else {
                // Every rethrow wraps the original throwable as its cause and keeps its message.
                ConfigurationRepo.getInstance().setValidateLCR(true);
                logger.error(error.getMessage());
                Main.hideLoadingScreen();
                throw new RuntimeException(error.getMessage(), error);
            }

        } finally {
            // Runs on every exit from the try, including early cancel returns, so LCR validation
            // is always back on and the statistics thread always starts.
            ConfigurationRepo.getInstance().setValidateLCR(true);

            instaSta.setWeb(fromWeb);

            // Statistics run on a new thread, so reporting never delays the return of the
            // response.
            Thread trSign = new Thread(instaSta);

            trSign.start();

            Main.hideLoadingScreen();
        }
    }

    /**
     * Expiry date of the certificate used in the last successful signing on this instance.
     */
    private  Date certExpDate;

    public Date getCertExpDate() {
        return certExpDate;
    }

    public void setCertExpDate(Date certExpDate) {
        this.certExpDate = certExpDate;
    }

    /**
     * Canonical forms resolve ".." and, on most systems, symbolic links before the comparison.
     * Path.startsWith compares whole name elements, so /home/user2/a is not inside /home/user. The
     * base itself is excluded.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        File base = baseDir.getCanonicalFile();
        File target = file.getCanonicalFile();
        return target.toPath().startsWith(base.toPath()) && !target.equals(base);
    }
    
    /**
     * Checks the type and the input, and moves the legacy inputData into listOfInputData.
     */
    private void validateRequest(SignRequest request) throws Exception {
        
        // An empty type is rejected. Matching on the type below ignores case.
        if (request.getType().isEmpty()) {
            logger.error("Não foi informado um tipo para assinatura, use: file||hash||text||base64||PDF||timeStampOnly ");
            throw new Exception ("Não foi informado um tipo para assinatura, use: file||hash||text||base64||PDF||timeStampOnly ");
        } 
        
        // Any non-blank legacy inputData turns on legacy handling for this instance and adds to
        // the entries already in the list rather than replacing them.
        if (!request.getInputData().trim().isEmpty()) {
            oldRequest = true;
            // Legacy hash batches are split on single spaces with a deprecation warning, so "h1
            // h2" becomes two list entries. Other types add the whole string as one entry.
            if (request.getType().equalsIgnoreCase("hash") && request.getInputData().contains(" ")) {
                logger.warn("Está depreciado o parâmetro InputData para assinatura em lote, use: listOfInputData, ex: \"listOfInputData\":[\"\"]");
                response.setMsgWarn("Está depreciado o parâmetro InputData para assinatura em lote, use: listOfInputData, ex: \"listOfInputData\":[\"\"]");
                String hashs[] = request.getInputData().split(" ");
                for (String hash : hashs) {
                    request.getListOfInputData().add(hash);
                }
            } else {
                request.getListOfInputData().add(request.getInputData());
            }
        }
        
        switch (request.getType().toLowerCase()) {
            case "file":
            case "timestamponly":
            // These types need no input list here: file and timestampOnly read a chosen file, and
            // securefile with an empty list simply signs nothing.
            case "securefile":
                break;
            case "hash":
                if (request.getListOfInputData().isEmpty()) {
                    logger.error("Não foi fornecido um resumo de arquivo (Hash) em base64 para ser assinado");
                    throw new Exception("Não foi fornecido um resumo de arquivo (Hash) em base64 para ser assinado");
                }
                break;
            case "text":
                if (request.getListOfInputData().isEmpty()) {
                    logger.error("Não foi fornecido um texto para ser assinado");
                    throw new Exception("Não foi fornecido um texto para ser assinado");
                }
                break;
            case "base64":
                if (request.getListOfInputData().isEmpty()) {
                    logger.error("Não foi fornecido um conténudo em base64 para ser assinado");
                    throw new Exception("Não foi fornecido um conténudo em base64 para ser assinado");
                }
                break;
            // PDF requests need at least one Base64 PDF. File output also needs a non-blank
            // FileName, because the output path is built from it.
            case "pdf":
                if (request.getListOfInputData().isEmpty()) {
                    logger.error("Não foi fornecido um conténudo de um arquivo PDF em base64 para ser assinado");
                    throw new Exception("Não foi fornecido um conténudo de um arquivo PDF em base64 para ser assinado");
                }
                if (request.getOutputDataType().equalsIgnoreCase("file") && request.getFileName().trim().isEmpty()) {
                    logger.error("Quando informar o OutputDataType como File deve informar o FileName");
                    throw new Exception("Quando informar o OutputDataType como File deve informar o FileName");
                }
                break;
            // Any other type is rejected before a keystore is opened or any dialog is shown.
            default:
            {
                logger.error("Tipo não reconhecido! Use: file||hash||text||base64||PDF||timeStampOnly||securefile");
                throw new Exception("Tipo não reconhecido! Use: file||hash||text||base64||PDF||timeStampOnly||securefile");
            }
        }        
    }
}
