/*
 * Prepares CMS signatures for the hash, text or Base64 inputs of a PrepareRequest and returns them
 * in a PrepareResponse. doCommand first validates the request and then loads a key store. That
 * store is either a certificate file opened with a password (stored or prompted) or a token picked
 * through KeystoreSelection after the driver list is narrowed. It then resolves an alias, key and
 * chain and configures a PKCS7Signer with an algorithm and a CAdES policy. Each input is signed
 * and Base64-encoded in request order. On every exit the finally block sets CRL validation back
 * on, starts a Statistics thread and hides the loading screen.
 */
package org.galdanor.signer.serpro.desktop.command.signer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.security.auth.login.LoginException;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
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
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrepareSign extends AbstractCommand<PrepareRequest, PrepareResponse> {

    private static final Logger logger = LoggerFactory.getLogger(Sign.class);

    /**
     * One response object belongs to the command and is filled in place, so cancel flags, errors
     * and signatures accumulate on it and every return hands back this same instance.
     */
    private PrepareResponse response = new PrepareResponse();

    // token or file .pfx
    private KeyStore keyStore = null;

    /**
     * Shared settings singleton that chooses file or token mode and holds saved passwords, the
     * last drive used and the token filters read throughout doCommand.
     */
    SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

    /**
     * Set only after a successful signing run, from the signing certificate's notAfter.
     */
    private Date certExpDate;
	
	/**
	 * Turns the request type into the Portuguese label used in the prompt titles, so "HASH" yields
	 * the title "Assinar Somente Resumo (Hash)". The match ignores case, and any other type yields
	 * "Desconhecido".
	 */
	private String getStringType(String type) {
		if (type.equalsIgnoreCase("text")) {
			return "Texto";
		} else if (type.equalsIgnoreCase("hash")) {
			return "Somente Resumo (Hash)";
		} else if (type.equalsIgnoreCase("base64")) {
			return "Conteúdo em Base64";
		}
		return "Desconhecido";
	}

  @Override
    public PrepareResponse doCommand(PrepareRequest pReq) throws Throwable {

        // Passing an empty last drive means that, in choose-file mode, the certificate file
        // selector and the password prompt always open.
        return doCommand(pReq, "");
    }

    /**
     * pLastDrive holds a certificate file path in file mode or a previous driver for
     * KeystoreSelection in token mode. A value of length one or less counts as absent.
     */
    @SuppressWarnings("unchecked")
    public PrepareResponse doCommand(PrepareRequest pReq, String pLastDrive) throws Throwable {
        PrepareRequest request = pReq;

        validateRequest(request);

        // Recorded in the statistics as whether the call came from a connected web host.
        boolean hasHostConnected = (request.getHostConnected() != null) && !request.getHostConnected().isEmpty();

        String hostconnPrefix = request.getHostConnectedPrefix();
        
        String prepSign="Assinar ";
        // Both prompts are created up front. Each branch then nulls the one it does not use, so
        // the cancel checks in the catch block look at the prompt belonging to the chosen key
        // source.
        PinHandlerFile ph = new PinHandlerFile(prepSign+getStringType(request.getType()), request.getHostConnectedPrefix());
        PinHandler pin = new PinHandler(prepSign+getStringType(request.getType()), request.getHostConnectedPrefix());
        PrivateKey key;
       
        X509Certificate cert;
        char[] pass=null;
        String localAlias;

        Statistics sts = new Statistics();
        
        try {
        	Main.showLoadingScreen(hostconnPrefix);
        	
            // File mode covers both a fixed configured certificate path and a file chosen by the
            // user. Otherwise the key store comes from a token.
            if (configSigner.isUseCertificateFile() || configSigner.isChooseFileCertificate()) {
            	 pin=null;
            	 Main.hideLoadingScreen();
                File certPFXFile;

                // Fixed file: the password comes from the settings when saving is enabled, else
                // from a prompt, and cancelling the prompt aborts with an exception.
                if (!configSigner.isChooseFileCertificate()) {
                    certPFXFile = new File(configSigner.getCertificateFilePath());

                    if (configSigner.isSaveCertificateFilePass()) {
                        pass = configSigner.getCertificateFilePass();
                    } else {
                        ph.init();

                        if (ph.getActionCanceled()) {
                            logger.info("Assinatura cancelada pelo usuário");
                            throw new RuntimeException("Assinatura cancelada pelo usuário");
                        }

                        pass = ph.getPwd();

                    }
                } else {
                    // For example, "" or "C" opens the file selector and a fresh prompt. A longer
                    // value is taken as the file path and reuses the password stored by an earlier
                    // prompt.
                    if (pLastDrive == null || pLastDrive.isEmpty() || pLastDrive.length() <= 1) {
                        certPFXFile = FileUtil.selectA1Certificate();

                        ph.init();

                        if (ph.getActionCanceled()) {
                            logger.info("Assinatura cancelada pelo Usuário");
                            throw new RuntimeException("Assinatura cancelada pelo usuário");
                        }

                        pass = ph.getPwd();

                        // Storing the typed password lets a later call that passes this path as
                        // pLastDrive open the same file without prompting again.
                        configSigner.setCertificateFilePass(pass);
                    } else {
                        certPFXFile = new File(pLastDrive);
                        pass = configSigner.getCertificateFilePass();
                    }
                }

                // Remembered so the caller can pass the path back as pLastDrive on a later call.
                configSigner.setLastDriverUsed(certPFXFile.getAbsolutePath());

                KeyStoreLoader pfxLoader = KeyStoreLoaderFactory.factoryKeyStoreLoader(certPFXFile);
                // The file password opens the store here and is used again later as the private
                // key password.
                this.keyStore = pfxLoader.getKeyStore(String.copyValueOf(pass));
            } else {
            	ph=null;
                
                // When log-off is configured, the token session is closed before selection so the
                // PIN is asked for again.
                if (configSigner.isLogOffToken()) {

                    LogoutPKCS11 logoutPKCS11 = new LogoutPKCS11();
                    logoutPKCS11.doCommand((Request) null);

                }
                
                // Removes, through the iterator of the map returned by getDrivers(), each driver
                // whose key does not contain "neoid".
                if(configSigner.isUseNeoId()) {
                	Iterator<Map.Entry<String, String>> iter = Configuration.getInstance().getDrivers().entrySet().iterator();
                	
                	while (iter.hasNext()) {
                		Map.Entry<String, String> item = iter.next();
                		if(!item.getKey().contains("neoid")){
                			iter.remove();
                		}
                		
                	}
                }

                // Keeps only the driver whose key equals the selected token name, ignoring case.
                // If the NeoId filter also ran, a driver must pass both filters to remain.
                if (configSigner.isSelectedToken()) {
                	Iterator<Map.Entry<String, String>> iter = Configuration.getInstance().getDrivers().entrySet().iterator();
                	
                	while (iter.hasNext()) {
                		Map.Entry<String, String> item = iter.next();
                		if(!item.getKey().equalsIgnoreCase(configSigner.getTokenNameSelected())){
                			iter.remove();
                		}
                		
                	}
                }
                
                // KeystoreSelection gets the PIN prompt and the last driver, and a null store from
                // it is treated as a user cancel rather than an error.
                KeystoreSelection ksSel = new KeystoreSelection(pin, this.keyStore, pLastDrive);
                this.keyStore = ksSel.getKeyStore();

                configSigner.setLastDriverUsed(ksSel.getLastUsedDriver());

                if (this.keyStore == null) {
                    this.response.setActionCanceled(true);

                    return this.response;
                }
            }

            // Resolves which entry to use from the requested alias and the loaded store. The
            // following check returns early if the response is already marked cancelled.
            localAlias = CertUtils.getAlias(request.getAlias(),"Assinar um Arquivo", this.keyStore);

            if (this.response.getActionCanceled()) {
                return this.response;
            }

            cert = (X509Certificate) this.keyStore.getCertificate(localAlias);

            // Token stores are asked for the key with a null password. File stores reuse the
            // password that opened the file.
            if (configSigner.isUseCertificateFile() || configSigner.isChooseFileCertificate()) {
                key = (PrivateKey) this.keyStore.getKey(localAlias, pass);
            } else {
                key = (PrivateKey) this.keyStore.getKey(localAlias, null);
            }

            PKCS7Signer signer = PKCS7Factory.getInstance().factoryDefault();

            // The whole chain for the alias goes into the signature along with the private key.
            signer.setCertificates(this.keyStore.getCertificateChain(localAlias));
            signer.setPrivateKey(key);

            String osName = System.getProperty("os.name");

            // Resolution order: the requested name is applied first and then forced to
            // SHA256withRSA on Windows. If the name is null or not an enum constant, valueOf
            // throws and DEFAULT is used on every OS, including Windows.
            try {
                signer.setAlgorithm(SignerAlgorithmEnum.valueOf(request.getAlgorithm()));

                // The case-sensitive "indows" substring matches os.name values such as "Windows
                // 10". The same test decides the expected hash size further down.
                if (osName.contains("indows")) {
                    logger.info("Windows detected, Algorithm setted to SHA256");
                    signer.setAlgorithm(SignerAlgorithmEnum.SHA256withRSA);
                }

            } catch (Throwable e) {
                // algoritmo inválido ou ausente: usa o padrão
                signer.setAlgorithm(SignerAlgorithmEnum.DEFAULT);
            }

            // Each short code sets the same CAdES policy on the signer and, by name, in the
            // statistics. RA maps to version 2.4 and the rest to 2.3, and any unlisted code falls
            // back to RB.
            switch (request.getSignaturePolicy()) {
                case "RB":
                    sts.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_3.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_3);
                    break;
                case "RT":
                    sts.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_3.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_3);
                    break;
                case "RV":
                    sts.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_3.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_3);
                    break;
                case "RC":
                    sts.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_3.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_3);
                    break;
                case "RA":
                    sts.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_4.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_4);
                    break;
                // assinatura RB por padrão
                default:
                    sts.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_3.name());
                    signer.setSignaturePolicy(PolicyFactory.Policies.AD_RB_CADES_2_3);
                    break;
            }

            // CRL validation is a global switch in ConfigurationRepo. Turning it off here lasts
            // only for this call, because it is set back to true on success, in the catch block
            // and in finally.
            if(configSigner.isLcrOff()) {
            	ConfigurationRepo.getInstance().setValidateLCR(false);
            	logger.warn("Assinando sem validação de LCR!");
            }
            
            // The request type is matched ignoring case, in the same way as in validateRequest, so
            // "Hash" or "TEXT" also reach these branches.
            if (request.getType().equalsIgnoreCase("hash")) {
                sts.setType("hash");
                Main.showLoadingScreen(hostconnPrefix);
                
                for (String input : request.getListOfInputData()) {
                    logger.debug("Hash a ser assinado: " + input);
                    
                    // no Windows o hash deve ser SHA-256; nos demais, SHA-512
                    if (osName.contains("indows")) {
							// Inputs are Base64 digests. A 32-byte SHA-256 digest encodes to 44
							// characters and a 64-byte SHA-512 digest to 88, so on Windows
							// anything longer than 44 is rejected.
							if (!(input.length() <= 44)) {
								this.response.setRequestId(request.getRequestId());
								this.response.setHasError(true);
								this.response.setMsgError("O HASH para assinatura em ambiente Windows deve ser SHA-256!");
								logger.error("O HASH para assinatura em ambiente Windows deve ser SHA-256!, input: " + input);

								return this.response;
							}
		            } else if(!(input.length() >= 88)) {
						this.response.setRequestId(request.getRequestId());
						this.response.setHasError(true);
						this.response.setMsgError("O HASH para assinatura em ambiente Linux ou MAC deve ser SHA-512!");
						logger.error("O HASH para assinatura em ambiente Linux ou MAC deve ser SHA-512!, input: " + input);
						return this.response;
					}
                    
                    // The decoded digest bytes go straight to prepareHashSign, so the content
                    // itself is never hashed or carried here.
                    byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(input);

                    // Length and start/end times are single fields on sts, so each loop pass
                    // overwrites them and only the last input's values are reported.
                    sts.setLengthOriginalContent(byteArrayOriginalInputData.length);
                    
                    sts.setStart(System.currentTimeMillis());
                    CMSSignedData signedData = signer.prepareHashSign(byteArrayOriginalInputData);
                    sts.setEnd(System.currentTimeMillis());
                    
                    // Wrapping the encoded CMS structure and reading its content back yields its
                    // encoded bytes, which are then Base64-encoded into the result list in input
                    // order.
                    CMSTypedData cmsByteArr = new CMSProcessableByteArray(signedData.getEncoded());
                    byte[] content = (byte[]) cmsByteArr.getContent();

                    this.response.getListOfCMSSignedData().add(Base64Utils.base64Encode(content));

                    byteArrayOriginalInputData = new byte[0];

                }

            } else if (request.getType().equalsIgnoreCase("text")) {
                sts.setType("text");
                Main.showLoadingScreen(hostconnPrefix);
                
                for (String input : request.getListOfInputData()) {
                    // Text is converted to bytes with the requested text encoding before signing.
                    byte[] byteArrayOriginalInputData = contentToBytes(input, request.getTextEncoding());

                    sts.setLengthOriginalContent(byteArrayOriginalInputData.length);
                    // Only a value reading "true" gives an attached signature that embeds the
                    // content. Any other value gives a detached signature.
                    boolean attached = Boolean.parseBoolean(request.getAttached().toLowerCase());
                    
                    sts.setStart(System.currentTimeMillis());
                    CMSSignedData signedData;
                	if (attached) {
                        signedData = signer.prepareAttachedSign(byteArrayOriginalInputData);
                    } else {
                        signedData = signer.prepareDetachedSign(byteArrayOriginalInputData);
                    }
					sts.setEnd(System.currentTimeMillis());
					CMSTypedData cmsByteArr = new CMSProcessableByteArray(signedData.getEncoded());
					byte[] content = (byte[]) cmsByteArr.getContent();
					this.response.getListOfCMSSignedData().add(Base64Utils.base64Encode(content));
                    

                    byteArrayOriginalInputData = new byte[0];
                }

            } else if (request.getType().equalsIgnoreCase("base64")) {
                sts.setType("base64");
                Main.showLoadingScreen(hostconnPrefix);
                
                for (String input : request.getListOfInputData()) {
                    byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(input);

                    sts.setLengthOriginalContent(byteArrayOriginalInputData.length);
                    
                    sts.setStart(System.currentTimeMillis());
                    // Same attached/detached choice as the text branch. Here the input is decoded
                    // from Base64, and the timer starts after decoding.
                    boolean attached = Boolean.parseBoolean(request.getAttached().toLowerCase());
                	CMSSignedData signedData;
                	if (attached) {
                        signedData = signer.prepareAttachedSign(byteArrayOriginalInputData);
                    } else {
                        signedData = signer.prepareDetachedSign(byteArrayOriginalInputData);
                    }
                	sts.setEnd(System.currentTimeMillis());

                	CMSTypedData cmsByteArr = new CMSProcessableByteArray(signedData.getEncoded());
                	byte[] content = (byte[]) cmsByteArr.getContent();
					this.response.getListOfCMSSignedData().add(Base64Utils.base64Encode(content));
						

                    byteArrayOriginalInputData = new byte[0];

                }
            }

            // The request id and the signer's public key, as Base64 of its encoded form, are
            // attached once after all inputs are signed.
            this.response.setRequestId(request.getRequestId());
            this.response.setPublicKey(Base64Utils.base64Encode(cert.getPublicKey().getEncoded()));

            Certificate c = new Certificate();
            c.setAlias(localAlias);
            c.setProvider(this.keyStore.getProvider().getName());
            c.setSubject(cert.getSubjectDN().getName());

            // Validity dates are rendered in GMT with a day, abbreviated month, year, time and
            // zone pattern, whatever the local time zone.
            SimpleDateFormat sdf = new SimpleDateFormat();
            sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
            sdf.applyPattern("dd MMM yyyy HH:mm:ss z");
            c.setNotAfter(sdf.format(cert.getNotAfter()));
            c.setNotBefore(sdf.format(cert.getNotBefore()));
            
            
            // Exposes the expiry through getCertExpDate and also returns it as a Date in the
            // response.
            setCertExpDate(cert.getNotAfter());

            this.response.setBy(c);
            this.response.setNotAfterDateCertificate(cert.getNotAfter());
            
            sts.setToken(this.keyStore.getProvider().getName());
            sts.setAlgorithm(signer.getAlgorithm());
            sts.setSuccess(true);

            // Reads the first Authority Information Access entry for the statistics. Any failure
            // there is only logged, so a certificate without that extension does not fail the
            // signing.
            BasicCertificate bc = new BasicCertificate(cert);
            try {
            	sts.setCaURL((String) bc.getAuthorityInfoAccess().iterator().next());
            }catch (Throwable t) {
            	ConfigurationRepo.getInstance().setValidateLCR(true);
            	logger.error(t.getMessage());
			}
            ConfigurationRepo.getInstance().setValidateLCR(true);
            logger.info("Assinado por: " + cert.getSubjectDN().getName());
            
            // With log-off enabled, local references to the store, prompts, certificate, key and
            // signer are dropped once the response is complete.
            if(configSigner.isLogOffToken()) {
            	
            	this.keyStore = null;
            	ph=null;
            	pin=null;
            	cert=null;
            	key=null;
            	
            	signer= null;
            	
            }
            
            Main.hideLoadingScreen();
            return this.response;

        } catch (Throwable e) {
            // Failure handling: statistics are marked failed, CRL validation is restored, and the
            // code then decides between returning a cancelled response and rethrowing.
            sts.setSuccess(false);
            ConfigurationRepo.getInstance().setValidateLCR(true);
            // Errors wrapping an InvocationTargetException get their own checks, in order: file
            // prompt cancelled, PIN prompt cancelled, PIN prompt present but not cancelled
            // (rethrow), then LoginException.
            if (e.getCause() != null && e.getCause() instanceof InvocationTargetException) {
                InvocationTargetException invTar = (InvocationTargetException) e.getCause();

                if ((ph != null) && ph.getActionCanceled()) {
                    this.response.setActionCanceled(true);
                    return this.response;
                }

                if ((pin != null) && pin.getActionCanceled()) {
                    this.response.setActionCanceled(true);
                    return this.response;
                }
                
                if((pin != null) && !pin.getActionCanceled()) {
                	this.response.setActionCanceled(false);
                	throw new RuntimeException(e.getMessage(), e);
                }
                
                // Reached only when pin is null, because a live PIN prompt has already caused a
                // return or rethrow above. A login failure then counts as a cancel rather than an
                // error.
                if ((invTar.getTargetException() != null) && (invTar.getTargetException() instanceof LoginException)) {
                    this.response.setActionCanceled(true);
                    return this.response;
                }

                logger.error(e.getMessage());
                throw new RuntimeException(e.getMessage(), e);
            }

            // Same cancel checks for other errors: a cancelled prompt gives a cancelled response
            // instead of an exception.
            if ((ph != null) && ph.getActionCanceled()) {
                this.response.setActionCanceled(true);
                return this.response;
            }

            if ((pin != null) && pin.getActionCanceled()) {
                this.response.setActionCanceled(true);
                return this.response;

            }
            
            // A PIN prompt that was not cancelled means the failure was real, so it is rethrown
            // with the original as cause.
            if((pin != null) && !pin.getActionCanceled()) {
            	this.response.setActionCanceled(false);
            	throw new RuntimeException(e.getMessage(), e);
            }
            ConfigurationRepo.getInstance().setValidateLCR(true);
            
            logger.error(e.getMessage());
            Main.hideLoadingScreen();
            throw new RuntimeException(e.getMessage(), e);

        } finally {
            // Runs on every return and throw, including the early cancel and error returns. The
            // statistics are sent on a new thread, and the loading screen is hidden here even when
            // earlier code has already hidden it.
            ConfigurationRepo.getInstance().setValidateLCR(true);
            sts.setWeb(hasHostConnected);
            Thread thHttp = new Thread(sts);
            thHttp.start();
            
            Main.hideLoadingScreen();
        }

    }

	public Date getCertExpDate() {
		return certExpDate;
	}

	public void setCertExpDate(Date certExpDate) {
		this.certExpDate = certExpDate;
	}
	
	/**
	 * Rejects an empty type. The lower-cased type must then be hash, text or base64 with a
	 * non-empty input list, and the policy must not be empty. Policy codes are not checked here,
	 * and unknown ones fall back to RB in doCommand.
	 */
	private void validateRequest(PrepareRequest pReq) throws Exception {
		if (pReq.getType().isEmpty()) {
			logger.error("Não foi informado um tipo para assinatura, use: file||hash||text||base64||PDF||timeStampOnly ");
			throw new Exception(
					"Não foi informado um tipo para assinatura, use: file||hash||text||base64||PDF||timeStampOnly ");
		}
		// For example, "Base64" with no inputs fails with the Base64 message, while "file" fails
		// as an unrecognized type.
		switch (pReq.getType().toLowerCase()) {
		case "hash":
			if (pReq.getListOfInputData().isEmpty()) {
				logger.error("Não foi fornecido um resumo de arquivo (Hash) em base64 para ser assinado");
				throw new Exception(
						"Não foi fornecido um resumo de arquivo (Hash) em base64 para ser assinado");
			}
			
			break;
		case "text":
			if (pReq.getListOfInputData().isEmpty()) {
				logger.error("Não foi fornecido um texto para ser assinado");
				throw new Exception(
						"Não foi fornecido um texto para ser assinado");
			}
			break;
		case "base64":
			if (pReq.getListOfInputData().isEmpty()) {
				logger.error("Não foi fornecido um contéudo em base64 para ser assinado");
				throw new Exception(
						"Não foi fornecido um contéudo em base64 para ser assinado");
			}
			break;

		default:
			logger.error("Tipo não reconhecido! Use: hash||text||base64");
			throw new Exception(
					"Tipo não reconhecido! Use: hash||text||base64");
		}
		
		if (pReq.getSignaturePolicy().isEmpty()) {
			logger.error(
					"Não foi informada nenhuma politica de assinatura, use: RB||RT||RV");
			throw new Exception(
					"Não foi informada nenhuma politica de assinatura, use: RB||RT||RV");
		}
		
	}
}
