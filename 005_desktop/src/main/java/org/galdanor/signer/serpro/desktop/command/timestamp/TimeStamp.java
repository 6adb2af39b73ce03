/*
 * Requests a CAdES timestamp for the request's content using a certificate chosen from the
 * available keystore. doCommand first validates the request, then decodes the input: text goes
 * through its text encoding and every other type is Base64-decoded. It then picks a certificate
 * alias through ListCerts, loads that alias's private key and chain into a CAdESTimeStampSigner,
 * maps the policy code, and dispatches on the type to the matching signer method. The result is
 * Base64-encoded into the response field, and a Statistics record is started on its own thread.
 * The fields alias, privateKey and respTimeStampForSignature are instance state that successive
 * calls overwrite.
 */
package org.galdanor.signer.serpro.desktop.command.timestamp;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESTimeStampSigner;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.ListCertificateData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementing Time Stamp Functionalities.
 */
public class TimeStamp extends AbstractCommand<ReqTimeStamp, RespTimeStamp> {

	/*
	 * Creates a logger for the class
	 */
	private static final Logger logger = LoggerFactory.getLogger(TimeStamp.class);
	
	/**
	 * Created once per instance and returned by both the cancel path and the success path, so
	 * repeated calls on one instance mutate and return the same object.
	 */
	private RespTimeStamp respTimeStampForSignature = new RespTimeStamp();
	String alias; 
	PrivateKey privateKey;
	SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

	@Override
	public RespTimeStamp doCommand(ReqTimeStamp request) throws Throwable {
		
		// Must run first: it rejects an empty type and any type other than hash, text, signature,
		// raw or base64, so the decoding below only sees those five.
		validateRequest(request);

		byte[] byteArrayInputData;
		// The text check ignores case, so "TEXT" is also encoded with textEncoding; hash,
		// signature, raw and base64 input are all expected to be Base64.
		if (request.getType().equalsIgnoreCase("text")) {
			byteArrayInputData = contentToBytes(request.getInputData(), request.getTextEncoding());			
		} else {
			byteArrayInputData = Base64Utils.base64Decode(request.getInputData());
		}

		// Guards against decoding that yields null or zero bytes, which can pass validation. The
		// loading screen is hidden before throwing.
		if (byteArrayInputData == null || byteArrayInputData.length <= 0) {
			/*
			 *  Obtaining the content failed 
			 */			
			Main.hideLoadingScreen();
			logger.error("Erro ao recuperar a conteúdo (" + request.getType() + ") para requisitar o carimbo do tempo: "
					+ "o conteúdo enviado está vazio!");
			throw new Exception("Erro ao recuperar a conteúdo (" + request.getType() + ") para requisitar o carimbo do tempo: "
					+ "o conteúdo enviado está vazio!");
		}

		org.galdanor.signer.serpro.desktop.command.cert.ListCertsRequest requestCert = new org.galdanor.signer.serpro.desktop.command.cert.ListCertsRequest();
		// Purpose label carried on the certificate-listing request.
		requestCert.setUseCertFor("Requisitar Carimbo do Tempo");

		org.galdanor.signer.serpro.desktop.command.cert.ListCerts ls = new org.galdanor.signer.serpro.desktop.command.cert.ListCerts();
		// ls is kept because its keystore and password are read again when the private key is
		// loaded.
		org.galdanor.signer.serpro.desktop.command.cert.ListCertsResponse lr = ls.doCommand(requestCert);	

		// Exactly one certificate is used directly, more than one opens a selection dialog, and
		// none aborts with a RuntimeException.
		if (lr.getCertificates().isEmpty()) {
			/*
			 *	Unable to find any certificate 
			 */
			logger.error(
					"Nenhum certificado foi encontrado, verifique se seu token esta conectar ao computador, caso esteja feche e abra novamente o assinador.");
			throw new RuntimeException(
					"Nenhum certificado foi encontrado, verifique se seu token esta conectar ao computador, caso esteja feche e abra novamente o assinador.");
		} else if (lr.getCertificates().size() > 1) {
			// Mais de um certificado, deve-se selecionar um deles
			ListCertificateData lcd = new ListCertificateData(lr);
			lcd.init();
			alias = lcd.getAlias();	
			// A null or empty alias from the dialog counts as a user cancel: the response comes
			// back flagged actionCanceled, with no timestamp.
			if (alias == null || alias.equals("")) {
				respTimeStampForSignature.setActionCanceled(true);
				return respTimeStampForSignature;
			}
		} else {
			/*
			 * 	Certificate Unique - it will be used 
			 */
			ArrayList<Certificate> list = (ArrayList<Certificate>) lr.getCertificates();
			Certificate cert = list.iterator().next();
			alias = cert.getAlias();
		}
		
		KeyStore keyStore = ls.getKeyStore();
		// When a certificate file is configured or chosen, the key needs the password held by ls;
		// otherwise the key is read with a null password.
		if (configSigner.isUseCertificateFile() || configSigner.isChooseFileCertificate()) {
			privateKey = (PrivateKey) keyStore.getKey(alias, ls.getPass());
		} else {
			privateKey = (PrivateKey) keyStore.getKey(alias, null);
		}
		
		CAdESTimeStampSigner varCAdESTimeStampSigner = new CAdESTimeStampSigner();
		// The chain and key come from the same alias, so the signer's certificate matches its
		// private key.
		varCAdESTimeStampSigner.setCertificates(keyStore.getCertificateChain(alias));
		varCAdESTimeStampSigner.setPrivateKey(privateKey);
		logger.info("Usando provider: " + keyStore.getProvider().getName());
		
		/* 
		 * Creating the object to keep the collected statistical data 
		 */
		Statistics instaSta = new Statistics();
		
		// Matching is case-sensitive, and a null policy throws NullPointerException. "RB" is
		// rejected, RA maps to the 2.4 policy, and any unknown code such as "rt" falls back to
		// AD_RT 2.3.
		switch (request.getSignaturePolicy()) {
			case "RB":
				throw new Exception("Para carimbo do tempo não pode ser informada a política RB!");
			case "RT":
				instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_3.name());
				varCAdESTimeStampSigner.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_3);
				break;
			case "RV":
				instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_3.name());
				varCAdESTimeStampSigner.setSignaturePolicy(PolicyFactory.Policies.AD_RV_CADES_2_3);
				break;
			case "RC":
				instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_3.name());
				varCAdESTimeStampSigner.setSignaturePolicy(PolicyFactory.Policies.AD_RC_CADES_2_3);
				break;
			case "RA":
				instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_4.name());
				varCAdESTimeStampSigner.setSignaturePolicy(PolicyFactory.Policies.AD_RA_CADES_2_4);
				break;
			default:
				instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_3.name());
				varCAdESTimeStampSigner.setSignaturePolicy(PolicyFactory.Policies.AD_RT_CADES_2_3);
		}
		
		// setting the initial data of the Statistics object
		instaSta.setAction("TimeStamp");
		instaSta.setType(request.getType());
		instaSta.setLengthOriginalContent(byteArrayInputData.length);
		// The start time is taken after all setup, so the recorded duration covers only the
		// timestamp call below.
		instaSta.setStart(System.currentTimeMillis());
		
		/* 
		 * In case of failure to obtain data about CA, they will not be set in the Statistics object
		 */
		try {
			// Any failure in this block is swallowed, and the statistics then just lack the token
			// name or the CA URL.
			instaSta.setToken(keyStore.getProvider().getName());
			BasicCertificate bc	= new BasicCertificate((X509Certificate) keyStore.getCertificate(alias));
			// Only the first Authority Information Access entry is recorded. An empty list throws
			// NoSuchElementException, which the catch discards.
			instaSta.setCaURL(bc.getAuthorityInfoAccess().iterator().next());
		} catch (Throwable e) {}
		
		byte[] signatureWithTimeStamp = null;
		// raw, base64 and text all timestamp the decoded content bytes. hash passes the decoded
		// digest, and signature stamps an existing signature.
		switch (request.getType().toLowerCase()) {
			case "signature":
				signatureWithTimeStamp = varCAdESTimeStampSigner.doTimeStampForSignature(byteArrayInputData);
				break;
			case "raw": 
				signatureWithTimeStamp = varCAdESTimeStampSigner.doTimeStampForContent(byteArrayInputData);
				break;
			case "base64":
				signatureWithTimeStamp = varCAdESTimeStampSigner.doTimeStampForContent(byteArrayInputData);
				break;
			case "hash":
				signatureWithTimeStamp = varCAdESTimeStampSigner.doTimeStampFromHashContent(byteArrayInputData);
				break;
			case "text":
				signatureWithTimeStamp = varCAdESTimeStampSigner.doTimeStampForContent(byteArrayInputData);
				break;
			default:
				throw new Exception("Tipo não reconhecido! Use: hash||text||raw||signature");
		}
		
		// releasing the reference to the input data
		byteArrayInputData = new byte[0];	

		// setting other outputs of the Statistics object and starting its thread
		instaSta.setEnd(System.currentTimeMillis());
		// signatureWithTimeStamp is non-null here because every switch branch either assigns it or
		// throws.
		instaSta.setLengthSignature(signatureWithTimeStamp.length);
		instaSta.setSuccess(true);
		// Statistics runs on a separate thread, so doCommand returns without waiting for it.
		Thread trFCoSig = new Thread(instaSta);
		trFCoSig.start();
			
		/* 
		 * Finishing the object of response to this command
		 */
		respTimeStampForSignature.setRequestId(request.getRequestId());
				
		// The timestamped bytes are returned to the caller as a Base64 string.
		respTimeStampForSignature.setSignatureWithTimeStamp(Base64Utils.base64Encode(signatureWithTimeStamp));
		
		// This reassignment only drops the local reference; the encoded copy in the response is
		// unaffected.
		signatureWithTimeStamp = new byte[0];
		
		return respTimeStampForSignature;
	}

	/**
	 *  Validating the data received for the command.
	 * 
	 * @param request the request data.
	 * @throws Exception in case of an invalid request.
	 */
	private void validateRequest(ReqTimeStamp request) throws Exception {
		// testing the type
		if (request.getType().equals("")) {
			Main.hideLoadingScreen();
			logger.error(
				"Não foi informado o tipo do Contéudo para requisitar o Carimbo de Tempo (Signature, Base64, Hash ou Text");
			throw new Exception(
				"Não foi informado o tipo do Contéudo para requisitar o Carimbo de Tempo (Signature, Base64, Hash ou Text");
		}
		
		// testing the content, in accordance with the stated type
		switch (request.getType().toLowerCase()) {
			case "hash":
				if (request.getInputData().trim().isEmpty()) {
					throw new Exception(
							"Não foi fornecido um resumo de arquivo (Hash) em base64 para o qual será gerado o carimbo do tempo!");
				}
				break;
			case "text":
				if (request.getInputData().equals("")) {
					throw new Exception("Não foi fornecido um texto para o qual será gerado um carimbo do Tempo!");
				}
				break;
			case "signature":
				if (request.getInputData().trim().isEmpty()) {
					throw new Exception(
							"Não foi fornecido uma Assinatura  em base64 para a qual será gerado o carimbo do tempo!");
				}
				break;
			case "raw":
				if (request.getInputData().trim().isEmpty()) {
					throw new Exception(
							"Não foi fornecido uma Assinatura  em base64 para a qual será gerado o carimbo do tempo!");
				}
				break;
			case "base64":
				if (request.getInputData().trim().isEmpty()) {
					throw new Exception(
							"Não foi fornecido uma Assinatura  em base64 para a qual será gerado o carimbo do tempo!");
				}
				break;
			default:
				throw new Exception("Tipo não reconhecido! Use: hash||text||raw||signature");
		}
	}
}
