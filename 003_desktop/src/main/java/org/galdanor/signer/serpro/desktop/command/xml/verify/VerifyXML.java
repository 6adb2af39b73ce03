/*
 * Verifies XML signatures for a request whose type selects the input path: inline XML, Base64 XML,
 * Base64 content plus signature, a hash with signature, or a file given by name or chosen in a
 * dialog. The chosen path feeds a single XMLChecker. The checker's collected signature details
 * then become one VerifySignerResponse per signature, carrying errors, warnings, timestamp,
 * signing date, policy name, signer identity and CA chain names. Timing and success are recorded
 * in a Statistics object that is run on a new thread. The loading screen is hidden on every exit.
 * Failures are rethrown with a translated message for desktop callers, or returned as an error
 * response when the request came from a web host.
 */
package org.galdanor.signer.serpro.desktop.command.xml.verify;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.SwingUtilities;

import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.xades.XMLSignatureInformations;
import org.galdanor.signer.policy.impl.xades.util.PolicyUtils;
import org.galdanor.signer.policy.impl.xades.xml.impl.XMLChecker;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.verifier.MensagensXml;
import org.galdanor.signer.serpro.desktop.command.verifier.VerifySignerResponse;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.commons.FileSelector;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.timestamp.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyXML extends AbstractCommand<RequestVerifyXML, ResponseVerifyXML> {

    private static final Logger logger = LoggerFactory.getLogger(VerifyXML.class);

    /**
     * Returns a cancelled response when the user dismisses a file dialog. When the checker reports
     * no signature, it returns valid false and hasError true. Otherwise it returns valid true,
     * with numberOfSignatures equal to the number of entries added.
     */
    @Override
    public ResponseVerifyXML doCommand(RequestVerifyXML request) throws Throwable {

        SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
        // This is computed before the try so the catch block can use it. A non-empty host marks
        // the call as coming from the web protocol, which decides both the Statistics web flag and
        // whether errors are rethrown or returned.
        boolean fromWeb = (request.getHostConnected() != null && !request.getHostConnected().isEmpty()) ? true : false;

        try {
            // Validation runs inside the try so its exceptions reach the same catch. A desktop
            // caller then gets a RuntimeException with the translated message, and a web caller
            // gets an error response.
            validateRequest(request);
            Main.showLoadingScreen(request.getHostConnectedPrefix());
            // One checker instance serves every branch, and getSignaturesInfo after the switch
            // reads whatever the chosen check call collected.
            XMLChecker xadesChecker = new XMLChecker();

            String tipo = request.getType();
            String prefix = request.getHostConnectedPrefix();
            Statistics statistics = new Statistics();

            // The type is matched in lower case, so "xmlBase64" and "XMLBASE64" both reach the
            // xmlbase64 case, as they do in validateRequest.
            switch (tipo.toLowerCase()) {
            case "xml":
                logger.info("verificando XML");

                statistics.setType("verify XML");
                statistics.setStart(System.currentTimeMillis());
                // Inline XML is passed as the request string without decoding. The start and end
                // times surround only the check call.
                xadesChecker.check(request.getInputData());
                statistics.setEnd(System.currentTimeMillis());
                break;

            case "hash":
                logger.info("verificando HASH xml");
                statistics.setType("verify HASH XML");
                // With no inline data, the user picks a signed XML file in a dialog and it is
                // checked by path. Otherwise the Base64 data and signature are both decoded and
                // passed to checkHash.
                if (request.getInputData().isEmpty()) {
                    FileSelector fileSelectorHash = new FileSelector("Escolha o arquivo XML assinado para verificar (hash)", "xml");
                    FileSelector.Result fileResultHash = fileSelectorHash.selectFile();

                    if (fileResultHash.getButtonResult() == FileSelector.ButtonResult.OK
                            && fileResultHash.getSelectedFile() != null) {
                        statistics.setStart(System.currentTimeMillis());
                        xadesChecker.check(true, fileResultHash.getSelectedFile().getAbsolutePath());
                        statistics.setEnd(System.currentTimeMillis());
                    } else {
                        ResponseVerifyXML canceledResponse = new ResponseVerifyXML();
                        canceledResponse.setActionCanceled(true);
                        Main.hideLoadingScreen();
                        return canceledResponse;
                    }
                } else {
                    statistics.setStart(System.currentTimeMillis());
                    xadesChecker.checkHash(Base64Utils.base64Decode(request.getInputData()),Base64Utils.base64Decode(request.getInputSignature()));
                    statistics.setEnd(System.currentTimeMillis());
                }
                break;

            case "xmlbase64":
                logger.info("verificando xmlBase64");
                statistics.setType("verify xmlBase64");
                statistics.setStart(System.currentTimeMillis());
                // The whole document arrives Base64-encoded and is decoded to bytes before
                // checking.
                xadesChecker.check(Base64Utils.base64Decode(request.getInputData()));
                statistics.setEnd(System.currentTimeMillis());
                break;

            case "contentbase64":
                logger.info("verificando contentBase64 XML");
                statistics.setType("verify contentBase64 XML");
                // Uses the same dialog fallback as the hash case. Non-empty data instead goes to
                // the two-argument check overload with the decoded content and the decoded
                // signature.
                if (request.getInputData().isEmpty()) {
                    // Escolher arquivo XML assinado
                    FileSelector fileSelectorContent = new FileSelector("Escolha o arquivo XML assinado para verificar", "xml");
                    FileSelector.Result fileResultContent = fileSelectorContent.selectFile();
                    if (fileResultContent.getButtonResult() == FileSelector.ButtonResult.OK
                            && fileResultContent.getSelectedFile() != null) {
                        statistics.setStart(System.currentTimeMillis());
                        xadesChecker.check(true, fileResultContent.getSelectedFile().getAbsolutePath());
                        statistics.setEnd(System.currentTimeMillis());
                    } else {
                        ResponseVerifyXML canceledResponse = new ResponseVerifyXML();
                        canceledResponse.setActionCanceled(true);
                        Main.hideLoadingScreen();
                        return canceledResponse;
                    }
                } else {
                    statistics.setStart(System.currentTimeMillis());
                    xadesChecker.check(Base64Utils.base64Decode(request.getInputData()),Base64Utils.base64Decode(request.getInputSignature()));
                    statistics.setEnd(System.currentTimeMillis());
                }
                break;

            case "file":
                logger.info("verificando File XML");
                statistics.setType("verify File XML");
                FileSelector fileSelector = new FileSelector("Escolha o arquivo XML a ser validado", "xml");
                FileSelector.Result fileResult = null;
                FileSelector.ButtonResult returnValue = null;
                File selectedFile = null;

                // A supplied file name skips the dialog and is treated as if OK had been pressed.
                // An empty one opens the dialog.
                if (request.getFileName().isEmpty()) {
                    fileResult = fileSelector.selectFile();
                    selectedFile = fileResult.getSelectedFile();
                    returnValue = fileResult.getButtonResult();
                } else {
                    selectedFile = new File(request.getFileName());
                    returnValue = FileSelector.ButtonResult.OK;
                }

                if (returnValue == FileSelector.ButtonResult.OK) {
                    // With OK but no file, nothing is checked, and the command goes on to read the
                    // checker's results.
                    if (selectedFile != null) {
                        Main.showLoadingScreen(prefix);
                        String fileName = selectedFile.getAbsolutePath();
                        File file = new File(fileName);

                        // An empty file is rejected before parsing. The RuntimeException is caught
                        // below and translated like any other failure.
                        if (file.length() == 0) {
                            Main.hideLoadingScreen();
                            throw new RuntimeException("O arquivo selecionado está vazio, favor verificar.");
                        }

                        // The limit is the configured size in megabytes converted to bytes: a
                        // setting of 10 gives 10 × 1024 × 1024 = 10485760 bytes. The long literal
                        // keeps the product in long arithmetic.
                        if (file.length() > 1024L * 1024 * configSigner.getSizePDF()) {
                            Main.hideLoadingScreen();
                            throw new RuntimeException("O arquivo não pode ser maior que " + configSigner.getSizePDF() + " MB!" + "Verifique suas configurações");
                        }
                        statistics.setStart(System.currentTimeMillis());
                        xadesChecker.check(true, file.getPath());
                        statistics.setEnd(System.currentTimeMillis());
                    }
                } else {
                    ResponseVerifyXML canceledResponse = new ResponseVerifyXML();
                    canceledResponse.setActionCanceled(true);
                    Main.hideLoadingScreen();
                    return canceledResponse;
                }
                break;
            default:
                break;
            }

            ResponseVerifyXML responseVerifyXML = new ResponseVerifyXML();
            // Echoing the request id lets the caller match this response to its request.
            responseVerifyXML.setRequestId(request.getRequestId());
            List<XMLSignatureInformations> results = xadesChecker.getSignaturesInfo();

            if (!results.isEmpty()) {
                if (request.isLastSignatureOnly()) {
                    // subList keeps just the final entry. For example, three signatures yield only
                    // the one at index 2, so numberOfSignatures becomes 1.
                    results = results.subList(results.size() - 1, results.size());
                    logger.info("Validando apenas a última assinatura efetuada no XML.");
                }
                // Success here means at least one signature was found. Signatures with validator
                // errors still count.
                statistics.setSuccess(true);
                int numberOfSignature = 0;
                for (XMLSignatureInformations si : results) {
                    VerifySignerResponse verifySignerResponse = new VerifySignerResponse();

                    // Validation problems are reported per signature through hasError and
                    // hasWarning. They do not change the overall valid flag set after the loop.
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
                        // Combines issue time, authority info and serial number into one
                        // human-readable line.
                        String text = "Carimbo do Tempo emitido em:" + timeStamp.getTimeStamp() + ", Pela autoridade:" + timeStamp.getTimeStampAuthorityInfo() + ") Número de série:" + timeStamp.getSerialNumber();
                        verifySignerResponse.setTimeStampSigner(text);
                    }
                    
                    // Adicionar data da assinatura ao response
                    if (si.getSignDateGMT() != null && !si.getSignDateGMT().isEmpty()) {
                        verifySignerResponse.setSignDate(si.getSignDateGMT());
                    }
                    
                    // Adicionar Signature Policy ao response
                    if (si.getSignaturePolicy() != null) {
                        String policyOID = si.getSignaturePolicy().getIdentifier();
                        // policyName starts as the full identifier and is not touched by the
                        // stripping below. So when the lookup finds nothing or throws, the
                        // response shows the original, unstripped identifier.
                        String policyName = policyOID;
                        
                        // Tentar obter o nome legível da política pela OID
                        try {
                            // A URN such as "urn:oid:1.2.3" is cut after its last colon to "1.2.3"
                            // before lookup. Identifiers without that prefix are looked up as
                            // given.
                            if (policyOID != null && policyOID.contains("urn:oid:")) {
                                // Extrair a parte final da OID (último número)
                                policyOID = policyOID.substring(policyOID.lastIndexOf(":") + 1, policyOID.length());
                            }
                            
                            // Tentar encontrar o nome da política pela OID
                            PolicyFactory.Policies policy = PolicyUtils.getPolicyByOid(policyOID);
                            
                            if (policy != null) {
                                // The response shows the enum constant's name rather than the
                                // identifier.
                                policyName = policy.name();
                            }
                        } catch (Exception e) {
                            // Se não conseguir obter o nome, usar o OID original
                        }
                        
                        verifySignerResponse.setSignaturePolicy(policyName);
                    }

                    // recuperando informações do certificado no SignerInformations
                    if (si.getIcpBrasilcertificate() != null) {
                        BasicCertificate signerBasicCertificate = si.getIcpBrasilcertificate();

                        // PF takes precedence: a certificate with PF data reports the CPF, and
                        // otherwise PJ data reports the CNPJ. With neither, PF and the number stay
                        // unset, but the signer name is still filled.
                        if (signerBasicCertificate.hasCertificatePF()) {
                            verifySignerResponse.setPF(true);
                            verifySignerResponse.setValCPF_CNPJ(signerBasicCertificate.getICPBRCertificatePF().getCPF());
                        } else if (signerBasicCertificate.hasCertificatePJ()) {
                            verifySignerResponse.setPF(false);
                            verifySignerResponse.setValCPF_CNPJ(signerBasicCertificate.getICPBRCertificatePJ().getCNPJ());
                        }
                        verifySignerResponse.setAssinante(signerBasicCertificate.getName());
                    }

                    // recuperando certificates da chain (AC) no SignerInformations
                    if (si.getChain() != null) {
                        // Only certificates flagged as CA are named in the chain list, in the
                        // order the chain yields them. The others are skipped.
                        for (X509Certificate cert : si.getChain()) {
                            BasicCertificate certificateCA = new BasicCertificate(cert);

                            if (certificateCA.isCACertificate()) {
                                verifySignerResponse.getCadeiaCertificado().add(certificateCA.getName());
                            }
                        }
                    }
                    // The counter always ends equal to the number of responses added, including
                    // when only the last signature is kept.
                    numberOfSignature++;
                    responseVerifyXML.getSignerSignatureValidations().add(verifySignerResponse);
                }
                responseVerifyXML.setNumberOfSignatures(numberOfSignature);
                // The overall result is valid whenever at least one signature is present, whatever
                // the per-signature errors.
                responseVerifyXML.setValid(true);

            } else {
                logger.error("Erro na validação do XML, arquivo parece não conter uma assinatura!");
                responseVerifyXML.setMsgErro("Erro na validação do XML, arquivo parece não conter uma assinatura!");
                // invokeLater queues the dialog on the Swing event thread and returns at once, so
                // the response is returned without waiting for the user. The dialog appears for
                // both desktop and web calls.
                SwingUtilities.invokeLater(() -> {
                    SignerDialog.showMessageDialog(null,
                            "Erro na validação do XML, arquivo parece não conter uma assinatura!", 
                            "Erro de Validação",
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                });
                responseVerifyXML.setValid(false);
                responseVerifyXML.setHasError(true);
                // Quando nenhuma assinatura é encontrada, marca como falha
                statistics.setSuccess(false);
            }

            statistics.setWeb(fromWeb);
            // Statistics runs as a Runnable on its own thread so recording does not delay the
            // response. It is started only on paths that reach this point, not on cancellations or
            // errors.
            Thread verifyThread = new Thread(statistics);
            verifyThread.start();

            Main.hideLoadingScreen();
            return responseVerifyXML;

        } catch (Throwable error) {
            Main.hideLoadingScreen();
            // Desktop: repassa a exceção com a mensagem traduzida para o usuário.
            if (!fromWeb) {
                throw new RuntimeException(MensagensXml.paraUsuario(error), error);
            }
            // Protocolo web: registra a falha e devolve uma resposta com o erro.
            ResponseVerifyXML responseVerifyXML = new ResponseVerifyXML();
            responseVerifyXML.setHasError(true);
            responseVerifyXML.setMsgErro(MensagensXml.paraUsuario(error));
            logger.error("Erro na validação da assinatura XML: " + MensagensXml.paraUsuario(error));
            return responseVerifyXML;

        } finally {
            // Runs after every return and throw, so the loading screen is hidden even on paths
            // that did not hide it themselves.
            Main.hideLoadingScreen();
        }

    }

    /**
     * Only the xml and xmlbase64 types require inline data up front. file, hash and contentbase64
     * may arrive empty because doCommand then falls back to a file dialog. Any other type,
     * compared case-insensitively, is rejected with the list of accepted names.
     */
    private void validateRequest(RequestVerifyXML request) throws RuntimeException {
        if (request.getType().isEmpty()) {
            throw new RuntimeException("Não foi informado um tipo para assinatura em XML, use: file||xml||hash||xmlBase64||contentBase64 ");
        } else {
            switch (request.getType().toLowerCase()) {
            case "xml":
                if (request.getInputData().isEmpty()) {
                    throw new RuntimeException("Não foi fornecido nenhum contéudo a ser assinado");
                }
                break;
            case "xmlbase64":
                if (request.getInputData().isEmpty()) {
                    throw new RuntimeException("Não foi fornecido nenhum contéudo a ser assinado");
                }
                break;
            case "file":
                break;
            case "hash":
                break;
            case "contentbase64":
                break;
            default:
                throw new RuntimeException("Tipo não reconhecido! Use: file||xml||hash||xmlBase64||contentBase64"
                        );
            }
        }
    }

}
