package org.galdanor.signer.serpro.desktop.command.verifier;

import java.lang.reflect.InvocationTargetException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.StringTokenizer;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.pdf.VerifyPDFSignature;
import org.galdanor.signer.timestamp.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to execute the logic of the SERPRO Signer verify signatures
 *
 */
public class Verify extends AbstractCommand<VerifyRequest, VerifyResponse> {

	/*
	 * Creates logger to Verify
	 */
	private static final Logger logger = LoggerFactory.getLogger(Verify.class);

	@Override
	public VerifyResponse doCommand(VerifyRequest request) throws Throwable {

		// This runs outside the try, so validation failures propagate unwrapped and skip the
		// finally that hides the loading screen.
		validateRequest(request);
		try {
			CAdESChecker checker = new CAdESChecker();
			List<SignatureInformations> signaturesInfo = null;
			String varTipo = request.getType();
			byte[] byteArrayOriginalInputData;
			byte[] byteArrayOriginalInputSignature;
			String hash = null;
			String varSignature = null;
			String varOidHash = null;
			// Counted as web use only when a non-empty host was sent.
			boolean fromWeb = (request.getHostConnected() != null) && !request.getHostConnected().isEmpty();

			// creating the object to keep the statistics data being processed
			Statistics instaSta = new Statistics();

			// The type matches case-insensitively. A type outside these four, such as "file",
			// which validation accepts, leaves signaturesInfo null, and the response is then
			// marked invalid.
			switch (varTipo.toLowerCase()) {
				case "hash":
					logger.info("verificando Hash");
					// setting the type to be shown in the saved data
					instaSta.setType("verify hash");
					hash = request.getInputData();
					varSignature = request.getInputSignature();
					varOidHash = request.getAlgorithmOIDHash();

					byteArrayOriginalInputData = (byte[]) Base64Utils.base64Decode(hash);
					byteArrayOriginalInputSignature = (byte[]) Base64Utils.base64Decode(varSignature);

					// setting the start moment to be saved in the Statistics object
					instaSta.setStart(System.currentTimeMillis());
					
					// A supplied OID names the hash algorithm explicitly. Otherwise the
					// two-argument overload is used.
					if (varOidHash != null && varOidHash.length() > 0) {
						logger.info("verificando Hash com algoritimo:" + varOidHash);
						signaturesInfo = checker.checkSignatureByHash(varOidHash, byteArrayOriginalInputData,
								byteArrayOriginalInputSignature);
					} else {
						logger.info("verificando Hash");
						signaturesInfo = checker.checkSignatureByHash(byteArrayOriginalInputData,
								byteArrayOriginalInputSignature);
					}

					// setting the end moment to be saved in the Statistics object
					instaSta.setEnd(System.currentTimeMillis());
					break;
				case "text":
					logger.info("verificando Texto");
					// setting the type to be shown in the saved data
					instaSta.setType("verify text");

					byteArrayOriginalInputData = contentToBytes(request.getInputData(), request.getTextEncoding());
					byteArrayOriginalInputSignature = (byte[]) Base64Utils.base64Decode(request.getInputSignature());

					// setting the start moment to be saved in the Statistics object
					instaSta.setStart(System.currentTimeMillis());

					signaturesInfo = checker.checkDetachedSignature(byteArrayOriginalInputData,
							byteArrayOriginalInputSignature);
					
					// setting the end moment to be saved in the Statistics object
					instaSta.setEnd(System.currentTimeMillis());
					break;
				case "base64":
					logger.info("verificando Base64");
					// setting the type to be shown in the saved data
					instaSta.setType("verify Base64");
					
					byteArrayOriginalInputSignature = (byte[]) Base64Utils.base64Decode(request.getInputSignature());
					// With inputData present, the signature is checked as detached against it.
					// Without it, the content is expected inside the signature.
					if (request.getInputData() != null && !request.getInputData().isEmpty()) {
						byteArrayOriginalInputData = (byte[]) Base64Utils.base64Decode(request.getInputData());
						logger.info("verificando Base64 com contéudo desanexado");
						
						// setting the start moment to be saved in the Statistics object
						instaSta.setStart(System.currentTimeMillis());
						
						signaturesInfo = checker.checkDetachedSignature(byteArrayOriginalInputData,
								byteArrayOriginalInputSignature);
						
						// setting the end moment to be saved in the Statistics object
						instaSta.setEnd(System.currentTimeMillis());
					} else {
						logger.info("verificando Base64 anexada");

						// setting the start moment to be saved in the Statistics object
						instaSta.setStart(System.currentTimeMillis());
						
						signaturesInfo = checker.checkAttachedSignature(byteArrayOriginalInputSignature);
						
						// setting the end moment to be saved in the Statistics object
						instaSta.setEnd(System.currentTimeMillis());
					}

					break;
				case "pdf":
					logger.info("verificando pdf assinado");
					// setting the type to be shown in the saved data
					instaSta.setType("verify PDF");
					
					byteArrayOriginalInputData = (byte[]) Base64Utils.base64Decode(request.getInputData());

					// setting the start moment to be saved in the Statistics object
					instaSta.setStart(System.currentTimeMillis());
					
					VerifyPDFSignature verifyPDF = new VerifyPDFSignature(byteArrayOriginalInputData);
					
					// setting the end moment to be saved in the Statistics object
					instaSta.setEnd(System.currentTimeMillis());
					
					// Verification runs after setEnd, so the recorded interval covers only loading
					// the PDF.
					signaturesInfo = verifyPDF.verifySignature();
					break;
			}

			VerifyResponse verifyResponse = new VerifyResponse();
			verifyResponse.setRequestId(request.getRequestId());

			// Null comes from an unmatched type or a checker returning null, and marks the
			// response invalid. An empty list still counts as success with zero signatures.
			if (signaturesInfo != null) {
				// everything worked as it should, so setting it on the 'instaSta' object...
				instaSta.setSuccess(true);

				int numberOfSignature = 0;
				// collecting the verification response for each signature  
				for (SignatureInformations si : signaturesInfo) {
					VerifySignerResponse verifySignerResponse = new VerifySignerResponse();
					// collecting any validator errors
					if (!si.getValidatorErrors().isEmpty()) {
						verifySignerResponse.setValidatorErrors(si.getValidatorErrors());
						verifySignerResponse.setHasError(true);
						verifyResponse.setHasError(true);
					}
					// collecting any validator warnings
					if (!si.getValidatorWarnins().isEmpty()) {
						verifySignerResponse.setValidatorWarnings(si.getValidatorWarnins());
						verifySignerResponse.setHasWarning(true);
						verifyResponse.setHasWaring(true);
					}
					Timestamp varTimeStamp = si.getTimeStampSigner();
					if (varTimeStamp != null) {
						String text = "Carimbo do Tempo emitido em:" + varTimeStamp.getTimeStamp() + ", Pela autoridade:"
								+ varTimeStamp.getTimeStampAuthorityInfo() + ") Número de série:"
								+ varTimeStamp.getSerialNumber();
						verifySignerResponse.setTimeStampSigner(text);
					}
					if (si.getSignDateGMT() != null && !si.getSignDateGMT().isEmpty()) {
						verifySignerResponse.setSignDate(si.getSignDateGMT());
					}

					if (si.getSignaturePolicy() != null) {
						String policy = si.getSignaturePolicy().getSignPolicyURI();
						StringTokenizer st = new StringTokenizer(policy);
						String part = st.nextToken("/");
						part = st.nextToken("/");
						part = st.nextToken("/");
						verifySignerResponse.setSignaturePolicy(part);
					}

					if (si.getIcpBrasilcertificate() != null) {
						BasicCertificate signerBasicCertificate = si.getIcpBrasilcertificate();
						// Any certificate that is not PF is read as PJ and reports its CNPJ.
						if (signerBasicCertificate.hasCertificatePF()) {
							verifySignerResponse.setPF(true);
							verifySignerResponse.setValCPF_CNPJ(signerBasicCertificate.getICPBRCertificatePF().getCPF());
						} else {
							verifySignerResponse.setPF(false);
							verifySignerResponse
									.setValCPF_CNPJ(signerBasicCertificate.getICPBRCertificatePJ().getCNPJ());
						}
						verifySignerResponse.setAssinante(signerBasicCertificate.getName());
					}

					// Signatures without a chain are neither counted nor listed. Their errors and
					// warnings have already flagged the overall response.
					if (si.getChain() != null) {
						for (X509Certificate cert : si.getChain()) {
							BasicCertificate certificateCA = new BasicCertificate(cert);
							// Only CA certificates from the chain are listed, so end-entity
							// certificates are left out.
							if (certificateCA.isCACertificate()) {
								verifySignerResponse.getCadeiaCertificado().add(certificateCA.getName());
							}
						}
						numberOfSignature++;
						verifyResponse.getSignerSignatureValidations().add(verifySignerResponse);
					}
				}
				verifyResponse.setNumberOfSignatures(numberOfSignature);
			} else {
				verifyResponse.setValid(false);
				verifyResponse.setHasError(true);
				
				instaSta.setSuccess(false);
			}

			// starting the thread with the collected statistics data
			instaSta.setWeb(fromWeb);
			Thread trVerify = new Thread(instaSta);
			trVerify.start();
			
			return verifyResponse;
		} catch (Throwable error) {
			Main.hideLoadingScreen();
			// Both branches rethrow the same wrapper and differ only in the logged message.
			if (error.getCause() != null && error.getCause() instanceof InvocationTargetException) {
				logger.error(error.getMessage());
				throw new RuntimeException(error.getMessage(), error);
			}
			logger.error("Erro na validação" + error.getMessage());
			throw new RuntimeException(error.getMessage(), error);
		} finally {
			// This also runs on success. On failure the screen is hidden a second time, after the
			// catch.
			Main.hideLoadingScreen();
		}
	}

	// validating the data received to verify
	private void validateRequest(VerifyRequest request) throws Exception {
		// base64 has no inputData check because a missing one selects attached verification.
		if (request.getType().isEmpty()) {
			logger.error("Não foi informado um tipo para assinatura em XML, use: file||pdf||hash||text||base64 ");
			throw new Exception(
					"Não foi informado um tipo (type) para assinatura em XML, use: file||pdf||hash||text||base64 ");
		}

		// Only pdf may omit inputSignature, since its signatures are inside the file.
		if (!request.getType().equalsIgnoreCase("pdf") && request.getInputSignature().equals("")) {
			logger.error("Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada");
			throw new Exception("Não foi fornecida (inputSignature) a assinatura (em Base64) para ser validada");
		}

		if (request.getType().equalsIgnoreCase("hash") && request.getInputData().equals("")) {
			logger.error("Não foi fornecido (inputData)com um resumo  de arquivo (Hash) para ser validado");
			throw new Exception("Não foi fornecido (inputData)com um resumo  de arquivo (Hash) para ser validado");
		}

		if (request.getType().equalsIgnoreCase("text") && request.getInputData().equals("")) {
			logger.error("Não foi fornecido (inputData) um texto para ser validado");
			throw new Exception("Não foi fornecido um texto para ser validado");
		}

		if (request.getType().equalsIgnoreCase("pdf") && request.getInputData().equals("")) {
			logger.error("Não foi fornecido (inputData) o arquivo PDF (em base64) para ser validado");
			throw new Exception("Não foi fornecido (inputData) o arquivo PDF (em base64) para ser validado");
		}

	}

}
