/*
 * Verifies XML digital signatures supplied as inline XML text, Base64 text, or a file that is
 * named in the request or chosen in a dialog, and turns what the checker found into a response.
 * doCommand validates the request and shows a loading screen. It then dispatches on the
 * lower-cased type to one verify helper, which times the check into a shared Statistics object,
 * and buildResponse reads the signatures collected by that same checker. Statistics are recorded
 * on a separate thread. Any Throwable is passed to handleCommandException, which rethrows for
 * desktop callers and returns an error response for web callers.
 */
package org.galdanor.signer.serpro.desktop.command.xmlds.verify;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.verifier.MensagensXml;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifySignerResponse;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.xmldsig.Checker;
import org.galdanor.signer.xmldsig.XMLSignatureInformations;
import org.galdanor.signer.xmldsig.impl.XMLDsigChecker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyXML extends AbstractCommand<RequestVerifyXML, ResponseVerifyXML> {

	private static final Logger logger = LoggerFactory.getLogger(VerifyXML.class);

	/**
	 * Replaced at the start of every doCommand; the verify helpers and buildResponse write type,
	 * timing and success into it, so they must run after that assignment.
	 */
	private Statistics instaSta;
	
	public VerifyXML() {
		super();
	}

	@Override
	public String getCommandName() {
		return "verifyxmldsig";
	}
	
	@Override
	public ResponseVerifyXML doCommand(RequestVerifyXML request) throws Throwable {
		
		// Computed before the try so the catch block still knows the caller kind when validation
		// itself fails; a non-null, non-empty host means a web caller.
		boolean fromWeb = (request.getHostConnected() != null && !request.getHostConnected().isEmpty()) ? true : false;
		
		try {
			validateRequest(request);

			// Abrir tela de loading
			Main.showLoadingScreen(request.getHostConnectedPrefix());
			
			instaSta = new Statistics();
			Checker xmlChecker = new XMLDsigChecker();

			// No default branch is needed because validateRequest already rejected other types;
			// for example "XMLBase64" lower-cases to "xmlbase64". The boolean the helpers return
			// is ignored, and the outcome comes from the checker's signature list instead.
			String varTipo = request.getType();
			
			switch (varTipo.toLowerCase()) {
				case "xml":
					verifyXML(xmlChecker, request);
					break;
				case "xmlbase64":
					verifyXMLBase64(xmlChecker, request);
					break;					
				case "file":
					verifyFile(xmlChecker, request);	
					break;
			}

			
			// Must use the same checker instance the verify step ran on, since the signatures are
			// read back from it.
			ResponseVerifyXML response = buildResponse(xmlChecker,request);
			
			/* Registra as estatísticas em segundo plano */
			
			instaSta.setWeb(fromWeb);
			// Statistics is run as a Runnable on its own thread, so the response is returned
			// without waiting for the recording.
			Thread trVerify = new Thread(instaSta);
			trVerify.start();

			Main.hideLoadingScreen();

			return response;
			
		} catch (Throwable error) {
			// The loading screen may already be visible when the failure happens, so it is hidden
			// here before the error is handled.
			Main.hideLoadingScreen();
			return handleCommandException(error, fromWeb);
		}
	}

	/**
	 * Verifica se a requisição contém as informações necessárias para execução do comando
	 * @param request
	 */
	private void validateRequest(RequestVerifyXML request) throws RuntimeException{

		// A "file" request needs no input data because verifyFile picks the file itself; "xml" and
		// "xmlbase64" need non-empty inputData, and any other type, including "hash", reaches the
		// default branch and is rejected.
		if(request.getType() == null || request.getType().isEmpty()) {
			throw new RuntimeException("Não foi informado um tipo para assinatura em XML, use: file||xml||hash||xmlBase64||contentBase64 ");
		}else{

			switch (request.getType() != null ? request.getType().toLowerCase() : "") {
				case "file":



				break;
				case "xml":

					if (request.getInputData() == null || request.getInputData().isEmpty()) {
						throw new RuntimeException("Não foi fornecido nenhum contúdo a ser assinado");
					}

				break;
				case "xmlbase64":
					if (request.getInputData() == null || request.getInputData().isEmpty()) {
						throw new RuntimeException("Não foi fornecido nenhum contúdo a ser assinado");
					}

				break;			
				default:
					throw new RuntimeException("Tipo não reconhecido! Use: file||xml||xmlBase64");
			}
		}
	}
	
	private boolean verifyXML(Checker xmlChecker, RequestVerifyXML request) {
		logger.info("verificando XML");
		instaSta.setType("verify XML");
		
		try {

			    // The end time is set in the finally block, so a duration is recorded even when
			    // the check throws.
			    instaSta.setStart(System.currentTimeMillis());
			    return xmlChecker.check(request.getInputData());
		} finally {			
			 instaSta.setEnd(System.currentTimeMillis());
		}
	}
	
	private boolean verifyXMLBase64(Checker xmlChecker, RequestVerifyXML request) {
		logger.info("verificando xmlBase64");
		instaSta.setType("verify xmlBase64");
		
		   try {
			    instaSta.setStart(System.currentTimeMillis());
			    // Decoding happens after setStart, so its time is counted in the statistic.
			    byte[] byteXML = Base64Utils.base64Decode(request.getInputData());
			    return xmlChecker.check(byteXML);
		    } finally {			
			    instaSta.setEnd(System.currentTimeMillis());
		    }
	}

	private boolean verifyFile(Checker xmlChecker, RequestVerifyXML request) {
		
    	File selectedFile = null;

    	logger.info("Validando File XML");
    	instaSta.setType("verify File XML");
    	
        FileSelector fileSelector = new FileSelector("Escolha o arquivo XML a ser validado", "xml");

        FileSelector.ButtonResult returnValue = null;
        
        // An empty file name opens the chooser, while a non-empty name is used as given and
        // treated as if OK had been pressed.
        if(request.getFileName().isEmpty()){
        	FileSelector.Result fileResult = fileSelector.selectFile();
            selectedFile = fileResult.getSelectedFile();
            returnValue = fileResult.getButtonResult();
        }else{
            selectedFile = new File(request.getFileName());
            returnValue  = FileSelector.ButtonResult.OK;
        }
        
        // If the dialog was cancelled or returned no file, the check is skipped and false is
        // returned.
        if (returnValue == FileSelector.ButtonResult.OK && selectedFile != null) {
        	
        	String prefix = request.getHostConnectedPrefix();
        	Main.showLoadingScreen(prefix);
        	
        	String fileName = selectedFile.getAbsolutePath();
            File file = new File(fileName);

            // Empty files are rejected; the loading screen is hidden first, and doCommand's catch
            // hides it again.
            if (file.length() == 0) {
            	Main.hideLoadingScreen();
                throw new RuntimeException("O arquivo selecionado está vazio, favor verificar.");
            }

            SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

            // The limit is getSizePDF megabytes. With a setting of 10 it is 10,485,760 bytes: a
            // file of exactly that length passes, and one byte more fails.
            if (file.length() > (1048576L * configSigner.getSizePDF())) { // 1048576 bytes = 1 MB
                Main.hideLoadingScreen();
                throw new RuntimeException("O arquivo não pode ser maior que " + configSigner.getSizePDF() + " MB!"
                        + "Verifique suas configurações");
            }
            
            try {

                instaSta.setStart(System.currentTimeMillis());
    			return xmlChecker.check(true,file.getPath());

    		} finally {			
    			instaSta.setEnd(System.currentTimeMillis());
    		}
        }
		
        return false;
	}
	

	
	/**
	 * Constroi a resposta a partir do Checker e da requisição
	 * @param xmlChecker Checker
	 * @param request requisição
	 * @return resposta para o usuário
	 */

	private ResponseVerifyXML buildResponse(Checker xmlChecker, RequestVerifyXML request) {

		ResponseVerifyXML responseVerifyXML = new ResponseVerifyXML();
		responseVerifyXML.setRequestId(request.getRequestId());

		List<XMLSignatureInformations> results = xmlChecker.getSignaturesInfo();

		// Se solicitado valida somente a última assinatura do XML
		if (request.isLastSignatureOnly() && !results.isEmpty()) {
			// Keeps only the last element; with 3 signatures this is subList(2, 3), which holds
			// index 2.
			results = results.subList(results.size() - 1, results.size());
			logger.info("Validando apenas a última assinatura efetuada no XML DSig.");
		}

		responseVerifyXML.setXmlSignatureInformations(results);

		// Each signature gets its own VerifySignerResponse. The error and warning lists and flags
		// are set only when the checker reported entries.
		if (!results.isEmpty()) {
			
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

				if (si.getIcpBrasilcertificate() != null) {
					BasicCertificate signerBasicCertificate = si.getIcpBrasilcertificate();

					// PF is tested before PJ. If neither kind is present, the CPF/CNPJ stays
					// unset, but the signer name is still filled in.
					if (signerBasicCertificate.hasCertificatePF()) {
						verifySignerResponse.setPF(true);
						verifySignerResponse.setValCPF_CNPJ(signerBasicCertificate.getICPBRCertificatePF().getCPF());
					} else if (signerBasicCertificate.hasCertificatePJ()) {
						verifySignerResponse.setPF(false);
						verifySignerResponse.setValCPF_CNPJ(signerBasicCertificate.getICPBRCertificatePJ().getCNPJ());
					}
					verifySignerResponse.setAssinante(signerBasicCertificate.getName());
				}

				/* Cadeia de certificação do assinante */
				if(si.getChain() != null) {
					// Only certificates in the chain that are CA certificates are added, by name,
					// to the chain list.
					for (X509Certificate cert : si.getChain()) {
						BasicCertificate certificateCA = new BasicCertificate(cert);
						if (certificateCA.isCACertificate()) {
							verifySignerResponse.getCadeiaCertificado().add(certificateCA.getName());
						}
					}
				}
				
				numberOfSignature++;
				responseVerifyXML.getSignerSignatureValidations().add(verifySignerResponse);
			}
			// Equals the number of entries after trimming, so it is 1 when lastSignatureOnly is
			// set. Valid is true whenever at least one signature exists; per-signature problems
			// are carried in each entry's hasError.
			responseVerifyXML.setNumberOfSignatures(numberOfSignature);
			responseVerifyXML.setValid(true);
			
		} else {
			logger.error("Erro na validação do XML, arquivo parece não conter uma assinatura!");
			responseVerifyXML.setMsgErro("Erro na validação do XML, arquivo parece não conter uma assinatura!");
			// The dialog is queued on the Swing event thread with invokeLater and is shown for web
			// requests as well.
			SwingUtilities.invokeLater(() -> SignerDialog.showMessageDialog(null, "Erro na validação do XML, arquivo parece não conter uma assinatura!",
					"Erro de Validação", JOptionPane.ERROR_MESSAGE));
			responseVerifyXML.setValid(false);
			responseVerifyXML.setHasError(true);
			
			instaSta.setSuccess(false);
			
		}
		return responseVerifyXML;
	}
	
	/**
	 * Desktop callers get a RuntimeException that carries the user message and wraps the original
	 * error. Web callers get a response marked canceled and in error, with the same message; the
	 * cause check leads to identical handling in both branches.
	 */
	private ResponseVerifyXML handleCommandException(Throwable error, boolean fromWeb) {

		if (error.getCause() != null && error.getCause() instanceof InvocationTargetException) {
			logger.error(MensagensXml.paraUsuario(error));

			if (!fromWeb) {
				throw new RuntimeException(MensagensXml.paraUsuario(error), error);
			} else {
				ResponseVerifyXML responseVerifyXML = new ResponseVerifyXML();
				responseVerifyXML.setActionCanceled(true);
				responseVerifyXML.setHasError(true);
				responseVerifyXML.setMsgErro(MensagensXml.paraUsuario(error));
				return responseVerifyXML;
			}
		} else {
			logger.error(MensagensXml.paraUsuario(error));

			if (!fromWeb) {
				throw new RuntimeException(MensagensXml.paraUsuario(error), error);
			} else {
				ResponseVerifyXML responseVerifyXML = new ResponseVerifyXML();
				responseVerifyXML.setActionCanceled(true);
				responseVerifyXML.setHasError(true);
				responseVerifyXML.setMsgErro(MensagensXml.paraUsuario(error));
				return responseVerifyXML;
			}
		}
	}
}
