/*
 * Checks the XML signatures in a request and returns one result entry per signature found. The
 * request's type decides how XMLChecker gets its input: plain XML text, Base64 XML, Base64 content
 * with a Base64 signature, Base64 data with a signature through checkHash, or a file that is
 * either named in the request or picked in a dialog. Each XMLSignatureInformations the checker
 * collects becomes a VerifySignerResponse holding its errors, warnings, timestamp text, sign date,
 * policy name, signer identity and the names of the CA certificates in its chain. Timing and
 * outcome go into a Statistics object that is started on its own thread. The loading screen is
 * hidden again on every exit because of the finally block. Failures are rethrown to desktop
 * callers but returned as an error response when the request names a connected host.
 */
package org.galdanor.signer.serpro.desktop.command.xml.verify;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.xades.XMLSignatureInformations;
import org.galdanor.signer.policy.impl.xades.util.PolicyUtils;
import org.galdanor.signer.policy.impl.xades.xml.impl.XMLChecker;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifySignerResponse;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.commons.FileChooserSigner;
import org.galdanor.signer.timestamp.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that maps a RequestVerifyXML to a ResponseVerifyXML; all work happens inside doCommand.
 */
public class VerifyXML extends AbstractCommand<RequestVerifyXML, ResponseVerifyXML> {

	private static final Logger logger = LoggerFactory.getLogger(VerifyXML.class);

	@Override
	public ResponseVerifyXML doCommand(RequestVerifyXML request) throws Throwable {

		SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
		
		// A non-empty connected host marks a web call, and the catch block uses that to choose
		// between returning an error response and throwing.
		boolean fromWeb = false;
		if (request.getHostConnected() != null && !request.getHostConnected().isEmpty()) {
			fromWeb = true;
		}

		try {
			// validar request
			validateRequest(request);
			// Validation runs before the loading screen opens, but an invalid request still passes
			// through the catch and finally blocks, which hide the screen.
			Main.showLoadingScreen(request.getHostConnectedPrefix());
			XMLChecker xadesChecker = new XMLChecker();
			String type = request.getType();

			// declarar o hostname
			String prefix = request.getHostConnectedPrefix();

			// preparar o thread de estatísticas
			Statistics instaSta = new Statistics();

			// Matching is case-insensitive, so "xmlBase64" reaches the "xmlbase64" case.
			// validateRequest has already rejected any other type, so no default branch is needed
			// here.
			switch (type.toLowerCase()) {
			
			case "xml":

				logger.info("verificando XML");

				// definir tipo para threda
				instaSta.setType("verify XML");
				
				// Only the checker call itself is timed; dialog and decoding time are left out.
				instaSta.setStart(System.currentTimeMillis());
				xadesChecker.check(request.getInputData());
				instaSta.setEnd(System.currentTimeMillis());
				
				break;
			case "hash":

				logger.info("verificando HASH xml");

				// definir tipo para threda
				instaSta.setType("verify HASH XML");
				
				instaSta.setStart(System.currentTimeMillis());
				// Both the data and the signature arrive Base64-encoded and are decoded to bytes
				// before checkHash.
				xadesChecker.checkHash(Base64Utils.base64Decode(request.getInputData()),
						Base64Utils.base64Decode(request.getInputSignature()));
				instaSta.setEnd(System.currentTimeMillis());
				
				break;
			case "xmlbase64":

				logger.info("verificando xmlBase64");

				// definir tipo para threda
				instaSta.setType("verify xmlBase64");

				instaSta.setStart(System.currentTimeMillis());
				xadesChecker.check(Base64Utils.base64Decode(request.getInputData()));
				instaSta.setEnd(System.currentTimeMillis());
				
				break;
			case "contentbase64":

				logger.info("verificando contentBase64 XML");

				// definir tipo para threda
				instaSta.setType("verify contentBase64 XML");

				instaSta.setStart(System.currentTimeMillis());
				xadesChecker.check(Base64Utils.base64Decode(request.getInputData()),
						Base64Utils.base64Decode(request.getInputSignature()));
				instaSta.setEnd(System.currentTimeMillis());
				
				break;
			case "file":

				logger.info("verificando File XML");

				// definir tipo para threda
				instaSta.setType("verify File XML");

				FileChooserSigner fileChooser = new FileChooserSigner();
				fileChooser.setDialogTitle("Escolha o arquivo XML a ser validado");
				fileChooser.setAcceptAllFileFilterUsed(false);
				FileNameExtensionFilter filter = new FileNameExtensionFilter("Arquivo XML(.xml)", "xml", "XML");
				fileChooser.addChoosableFileFilter(filter);
				fileChooser.addChoosableFileFilter(null);
				final int returnValue;

				// An empty file name opens the dialog. Any other name preselects that file and
				// sets returnValue to 0, which is JFileChooser.APPROVE_OPTION, so the dialog is
				// skipped.
				if (request.getFileName().isEmpty()) {
					returnValue = fileChooser.showOpenDialog(null);
				} else {
					fileChooser.setSelectedFile(new File(request.getFileName()));
					returnValue = 0;
				}

				if (returnValue == JFileChooser.APPROVE_OPTION) {

					Main.showLoadingScreen(prefix);
					File selectedFile = fileChooser.getSelectedFile();
					String fileName = selectedFile.getAbsolutePath();
					File file = new File(fileName);

					// The file must be non-empty and no larger than getSizePDF megabytes. For
					// example, a setting of 10 allows at most 10 * 1048576 = 10485760 bytes, so a
					// file of 10485761 bytes is rejected.
					if (file.length() == 0) {
						Main.hideLoadingScreen();
						throw new RuntimeException("O arquivo selecionado está vazio, favor verificar.");
					} else if (file.length() > 1048576 * configSigner.getSizePDF()) {
						Main.hideLoadingScreen();
						throw new RuntimeException("O arquivo não pode ser maior que " + configSigner.getSizePDF() + " MB!Verifique suas configurações");
					} else {
						instaSta.setStart(System.currentTimeMillis());
						xadesChecker.check(true, file.getPath());
						instaSta.setEnd(System.currentTimeMillis());
					}
				} else {
					// A cancelled dialog returns at once with only actionCanceled set; no request
					// id is copied and no statistics are recorded.
					ResponseVerifyXML canceledResponse = new ResponseVerifyXML();
					canceledResponse.setActionCanceled(true);
					Main.hideLoadingScreen();
					return canceledResponse;
				}

				break;
			}

			ResponseVerifyXML responseVerifyXML = new ResponseVerifyXML();
			responseVerifyXML.setRequestId(request.getRequestId());

			// An empty list means the checker found no signature, which leads to the invalid
			// response in the else branch.
			List<XMLSignatureInformations> results = xadesChecker.getSignaturesInfo();
			
			if (!results.isEmpty()) {

				// Here valid and success only mean that at least one signature was found; problems
				// in a single signature are reported through that entry's hasError and hasWarning
				// flags.
				instaSta.setSuccess(true);
				
				int numberOfSignature = 0;
				for (XMLSignatureInformations si : results) {

					VerifySignerResponse verifySignerResponse = new VerifySignerResponse();
					if (!si.getValidatorErrors().isEmpty()) {
						verifySignerResponse.setValidatorErrors(si.getValidatorErrors());
						verifySignerResponse.setHasError(true);
					}
					if (!si.getValidatorWarnins().isEmpty()) {
						verifySignerResponse.setValidatorWarnings(si.getValidatorWarnins());
						verifySignerResponse.setHasWarning(true);
					}

					Timestamp timeStamp = si.getTimeStampSigner();

					if (timeStamp != null) {

						// Joins the timestamp's time, authority information and serial number into
						// one readable line.
						String text = "Carimbo do Tempo emitido em:" + timeStamp.getTimeStamp()
								+ ", Pela autoridade:" + timeStamp.getTimeStampAuthorityInfo() + ") Número de série:"
								+ timeStamp.getSerialNumber();
						verifySignerResponse.setTimeStampSigner(text);
					}

					if (si.getSignDateGMT() != null && !si.getSignDateGMT().isEmpty()) {
						verifySignerResponse.setSignDate(si.getSignDateGMT());
					}

					if (si.getSignaturePolicy() != null) {
						String policyOID = si.getSignaturePolicy().getIdentifier();
						// se tiver com prefixo
						// urn:oid:2.16.76.1.7.1.6.2.2
						if (policyOID.contains("urn:oid:")) {
							// quebrar a string nos : e tentar dar um get na ultima posicao do array
							policyOID = policyOID.substring(policyOID.lastIndexOf(":") + 1, policyOID.length());
						}

						// The bare OID, with any "urn:oid:" prefix removed, is looked up with
						// PolicyUtils, and the enum constant's name is what the response carries.
						PolicyFactory.Policies policy = PolicyUtils.getPolicyByOid(policyOID);

						verifySignerResponse.setSignaturePolicy(policy.name());

					}

					if (si.getIcpBrasilcertificate() != null) {
						BasicCertificate signerBasicCertificate = si.getIcpBrasilcertificate();

						// A person certificate supplies a CPF and sets PF to true; otherwise the
						// CNPJ is read from the company certificate and PF is false.
						if (signerBasicCertificate.hasCertificatePF()) {

							verifySignerResponse.setPF(true);
							verifySignerResponse
									.setValCPF_CNPJ(signerBasicCertificate.getICPBRCertificatePF().getCPF());

						} else {

							verifySignerResponse.setPF(false);
							verifySignerResponse
									.setValCPF_CNPJ(signerBasicCertificate.getICPBRCertificatePJ().getCNPJ());
						}

						verifySignerResponse.setAssinante(signerBasicCertificate.getName());
					}

					if (si.getChain() != null) {
						// Each chain certificate is wrapped in BasicCertificate, and only those
						// reported as CA certificates add their name to cadeiaCertificado; all
						// others are skipped.
						for (X509Certificate cert : si.getChain()) {

							BasicCertificate certificateCA = new BasicCertificate(cert);

							if (certificateCA.isCACertificate()) {
								verifySignerResponse.getCadeiaCertificado().add(certificateCA.getName());
							}
						}
					}

					// The counter ends equal to the size of results.
					numberOfSignature++;
					responseVerifyXML.getSignerSignatureValidations().add(verifySignerResponse);
				}

				responseVerifyXML.setNumberOfSignatures(numberOfSignature);
				responseVerifyXML.setValid(true);

			} else {

				logger.error("Erro na validação do XML, arquivo parece não conter uma assinatura!");
				responseVerifyXML.setMsgErro("Erro na validação do XML, arquivo parece não conter uma assinatura!");
				responseVerifyXML.setValid(false);
				responseVerifyXML.setHasError(true);

				instaSta.setSuccess(false);
			}

			// statistics
			instaSta.setWeb(fromWeb);
			
			// Statistics runs on a new thread that is not joined, so the response is returned
			// without waiting for it.
			Thread trVerify = new Thread(instaSta);
			trVerify.start();
			
			// hide loading screen
			Main.hideLoadingScreen();
			
			return responseVerifyXML;

		} catch (Throwable error) {

			// hide loading screen
			Main.hideLoadingScreen();
		
			// Both branches respond the same way and differ only in what they log. Desktop callers
			// get a RuntimeException wrapping the error, and web callers get a response with
			// actionCanceled, hasError and the error message.
			if (error.getCause() != null && error.getCause() instanceof InvocationTargetException) {

				// InvocationTargetException:
				logger.error(error.getMessage());

				if (!fromWeb) {
					throw new RuntimeException(error.getMessage(), error);

				} else {

					ResponseVerifyXML responseVerifyXML = new ResponseVerifyXML();
					responseVerifyXML.setActionCanceled(true);
					responseVerifyXML.setHasError(true);
					responseVerifyXML.setMsgErro(error.getMessage());
					return responseVerifyXML;
				}

			} else {

				// Any other failure, including those from validateRequest and the size checks,
				// ends up here.
				logger.error("Erro na validação da assinatura XML" + error.getMessage());

				if (!fromWeb) {
					throw new RuntimeException(error.getMessage(), error);
				} else {

					ResponseVerifyXML responseVerifyXML = new ResponseVerifyXML();
					responseVerifyXML.setActionCanceled(true);
					responseVerifyXML.setHasError(true);
					responseVerifyXML.setMsgErro(error.getMessage());
					return responseVerifyXML;
				}
			}
		}finally {
			// hide loading screen
			Main.hideLoadingScreen();
		}
	}

	/**
	 * Checks, per type and ignoring case, which request fields must be non-empty. "file" needs
	 * none, "xml" and "xmlbase64" need input data, and "hash" and "contentbase64" also need an
	 * input signature. An empty or unknown type throws with the list of accepted values.
	 */
	private void validateRequest(RequestVerifyXML request) throws RuntimeException {
		if (request.getType().isEmpty()) {
			throw new RuntimeException("Não foi informado um tipo para assinatura em XML, "
					+ "use: file||xml||hash||xmlBase64||contentBase64 ");
		} else {
			switch (request.getType().toLowerCase()) {
			case "file":
				break;
			case "xml":

				if (request.getInputData().isEmpty()) {
					throw new RuntimeException("Não foi fornecido nenhum contéudo a ser assinado");
				}

				break;
			case "hash":

				if (request.getInputData().isEmpty()) {
					throw new RuntimeException("Não foi fornecido nenhum contéudo a ser assinado");
				}

				if (request.getInputSignature().isEmpty()) {
					throw new RuntimeException("Não foi fornecida nenhuma Assinatura XML para ser validada"
							+ " com o contéudo!");
				}

				break;
			case "xmlbase64":

				if (request.getInputData().isEmpty()) {
					throw new RuntimeException("Não foi fornecido nenhum contéudo a ser assinado");
				}

				break;
			case "contentbase64":

				if (request.getInputData().isEmpty()) {
					throw new RuntimeException("Não foi fornecido nenhum contéudo a ser assinado");
				}

				if (request.getInputSignature().isEmpty()) {
					throw new RuntimeException("Não foi fornecida nenhuma Assinatura XML para ser validada"
							+ " com o contéudo!");
				}

				break;
			default:
				throw new RuntimeException(
						"Tipo não reconhecido! Use: file||xml||hash||xmlBase64||contentBase64");
			}
		}
	}
}
