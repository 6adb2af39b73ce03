/*
 * Signs XML data as XAdES signatures from a desktop command: inline XML, Base64 XML, a Base64
 * hash, Base64 content, or an XML file picked by the user. doCommand validates the request, loads
 * a KeyStore either from a certificate file, unlocked by a prompted or saved password, or through
 * KeystoreSelection over a filtered driver map, then picks an alias and private key and configures
 * an XMLSigner with chain, algorithm and policy OID. Each signed DOM is serialized into the
 * response as XML text or Base64, or written to a sibling file. The ConfigurationRepo
 * revocation-list flag is switched off only when configured and set back to true on every exit. A
 * Statistics object gathers timing and metadata and is started on its own thread in the finally
 * block, and user cancellation ends in a response flagged as canceled rather than an exception.
 */
package org.galdanor.signer.serpro.desktop.command.xml.sign;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.security.auth.login.LoginException;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.util.encoders.Base64;
import org.galdanor.signer.core.extension.BasicCertificate;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.repository.ConfigurationRepo;
import org.galdanor.signer.core.util.Base64Utils;
import org.galdanor.signer.policy.engine.factory.PolicyFactory;
import org.galdanor.signer.policy.impl.xades.XMLPoliciesOID;
import org.galdanor.signer.policy.impl.xades.xml.impl.XMLSigner;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.command.cert.CertUtils;
import org.galdanor.signer.serpro.desktop.command.cert.Certificate;
import org.galdanor.signer.serpro.desktop.pkcs11info.KeystoreSelection;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.galdanor.signer.serpro.desktop.ui.PinHandlerFile;
import org.galdanor.signer.serpro.desktop.ui.commons.FileChooserSigner;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class SignXML extends AbstractCommand<RequestSignXML, ResponseSignXML> {

	
	private static final Logger logger =  LoggerFactory.getLogger(SignXML.class);
	
	/**
	 * Not-after date of the certificate used by the last signing that reached the end of the try
	 * block; it is not updated on cancel or failure.
	 */
	private Date certExpDate;
	
	/**
	 * Password prompt for the certificate-file path; set to null on the token path, so the catch
	 * block can tell which path ran.
	 */
	private PinHandlerFile pinFile;
	
	/**
	 * PIN handler given to KeystoreSelection; set to null on the file path, which makes a "cancel"
	 * error return a canceled response directly.
	 */
	private PinHandler pinToken;
	
	@Override
	public ResponseSignXML doCommand(RequestSignXML request) throws Throwable {
		
		// An empty lastDriver fails the length check at the choose-file step, so the user is
		// always asked to pick a certificate file.
		return  doCommand(request,"");
		
	}
	/**
	 * lastDriver is a certificate file path or driver from an earlier call; in choose-file mode a
	 * value of two or more characters is reused with the saved password and no prompt.
	 */
	public ResponseSignXML doCommand(RequestSignXML request,String lastDriver) throws Throwable {
		
// The loading screen covers validation and setup and is hidden again before any dialog can open.
Main.showLoadingScreen("");
		
		// Validation runs before the try, so its exceptions reach the caller without cancel
		// handling and without the statistics thread.
		validateRequest(request);
		
		
		KeyStore keyStore = null;
		SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
		
		ResponseSignXML response = new ResponseSignXML();
		
		// A non-empty host means the request came from the web; it forces the file dialog for type
		// "file" and is recorded in the statistics.
		boolean fromWeb = request.getHostConnected()!=null && !request.getHostConnected().isEmpty();
		String prefix = request.getHostConnectedPrefix();
		String varAction = "Assinar";
		
		// The prompt labels join the action with the type suffix, e.g. type "hash" gives "Assinar
		// Somente Resumo (Hash)" and an unmatched type gives "AssinarDesconhecido".
		pinFile =  new PinHandlerFile(varAction+getStringType(request.getType()),request.getHostConnectedPrefix());
		pinToken = new PinHandler(varAction+getStringType(request.getType()),request.getHostConnectedPrefix());
		// Stays null on the token path, where the key is requested with a null password.
		char[] pass =null;
		
		// One Statistics instance serves the whole call; its setters run again for each input
		// item, so only the last item's values remain.
		Statistics instaSta = new Statistics();
		Main.hideLoadingScreen();
		
		try{
			
			
			Main.showLoadingScreen(prefix);
			// Either file flag selects the certificate-file path; the token handler is dropped
			// there.
			if (configSigner.isUseCertificateFile() || configSigner.isChooseFileCertificate()){
				
				pinToken = null;
				
				Main.hideLoadingScreen();
				
				File filep12;
				
				if (configSigner.isChooseFileCertificate()){
					
					if ((lastDriver != null) && (!lastDriver.isEmpty()) && (lastDriver.length() > 1)){
						
						filep12 = new File(lastDriver);
						pass =  configSigner.getCertificateFilePass();
						
					}else{
						
						// The chosen file's password is saved in the configuration, so a later
						// call that passes this path back as lastDriver skips the prompt.
						filep12 = FileUtil.selectA1Certificate();
						
						pinFile.init();
						
						// The message contains "cancel" in lower case, so the catch block turns it
						// into a canceled response because pinToken is null here.
						if (pinFile.getActionCanceled()){
							throw new RuntimeException("Assinatura XML, com A1, cancelada pelo usuário");
						}
						
						pass =  pinFile.getPwd();	
						configSigner.setCertificateFilePass(pass);
					}	
				}else{
					// Fixed configured file; the password comes from the configuration only when
					// saving it is enabled, otherwise the user is prompted.
					filep12 = new File(configSigner.getCertificateFilePath());
					
					if (configSigner.isSaveCertificateFilePass()){
						
						pass = configSigner.getCertificateFilePass();
					}else{
						
						pinFile.init();
						
						if ( pinFile.getActionCanceled()){
							throw new RuntimeException("Assinatura XML,com A1, cancelada pelo usuário");
						}
						
						pass =  pinFile.getPwd();
					}
				}
				
				// Recorded so the caller can pass it back later as lastDriver.
				configSigner.setLastDriverUsed(filep12.getAbsolutePath());
				KeyStoreLoader loader = KeyStoreLoaderFactory
						.factoryKeyStoreLoader(filep12);
				
				// The factory picks a loader for the file, and the char password is passed to it
				// as a String.
				keyStore = loader.getKeyStore(String.copyValueOf(pass));
								
			}else{
				
				pinFile = null;
				
				// NeoId mode removes from the map returned by getDrivers every entry whose key
				// lacks "neoid".
				if (configSigner.isUseNeoId()){
					
					Iterator<Map.Entry<String, String>> iterator = Configuration.getInstance().getDrivers().entrySet().iterator();
				    
					while(iterator.hasNext()) {
				        Map.Entry<String, String> item = iterator.next();
				        if(!item.getKey().contains("neoid")){
				            iterator.remove();
				        }
				    }
				}
				
				// Keeps only the driver whose key matches the selected token name, ignoring case.
				if (configSigner.isSelectedToken()){
					
					Iterator<Map.Entry<String, String>> iterator = Configuration.getInstance().getDrivers().entrySet().iterator();
				    
					while(iterator.hasNext()) {
				        Map.Entry<String, String> item = iterator.next();
				        if(!item.getKey().equalsIgnoreCase(configSigner.getTokenNameSelected())){
				            iterator.remove();
				        }
				    }
				}
				
				
				// keyStore is still null here; KeystoreSelection builds it with the PIN handler
				// and the last driver.
				KeystoreSelection ks = new KeystoreSelection(pinToken,keyStore,lastDriver);
				keyStore = ks.getKeyStore();
				configSigner.setLastDriverUsed(ks.getLastUsedDriver());
	
			// On the token path a null KeyStore means the user gave up, so a canceled response is
			// returned; finally still sends statistics.
			if (keyStore == null){
				response.setActionCanceled(true);
				return response;
			}
		}	
			
			String alias = CertUtils.getAlias(request.getAlias(),
					"Assinar XML", keyStore);
			
			if(response.getActionCanceled()){
				return response;
			}

			X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
			PrivateKey privateKey = null;
			// Token keys are requested with a null password, while file keys use the same password
			// that unlocked the file.
			if(!configSigner.isUseCertificateFile() && !configSigner.isChooseFileCertificate()){
				privateKey = (PrivateKey) keyStore.getKey(alias, null);
			}else{
				privateKey = (PrivateKey) keyStore.getKey(alias, pass);
			}
			
			
			
			XMLSigner signerXML = new XMLSigner();
			signerXML.setCertificateChain(keyStore.getCertificateChain(alias));
			signerXML.setPrivateKey(privateKey);
			// The requested algorithm is applied first, but on Windows ("indows" in os.name) or
			// when setting it throws, SHA256withRSA is used instead; e.g. "SHA512withRSA" on
			// Windows ends as SHA256withRSA.
			try{
				signerXML.setSignatureAlgorithm(request.getAlgorithm());
				String varSO = System.getProperty("os.name");
				if(varSO.contains("indows")){
					logger.info("Windows detectado, definindo algoritmo para SHA256");
					signerXML.setSignatureAlgorithm("SHA256withRSA");
				}
			}catch(Throwable error){
				signerXML.setSignatureAlgorithm("SHA256withRSA");
			}
			
			// The policy code selects the matching XAdES 2.4 policy for both statistics and signer
			// OID; the match is case-sensitive, so "rt" or any unknown code falls to the RB
			// default.
			switch(request.getSignaturePolicy()){
			case "RB":
				instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_XADES_2_4.name());
				signerXML.setPolicyId(XMLPoliciesOID.AD_RB_XADES_2_4.getOID());
				break;
			case "RT":
				instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RT_XADES_2_4.name());
				signerXML.setPolicyId(XMLPoliciesOID.AD_RT_XADES_2_4.getOID());
				break;
			case "RV":
				instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RV_XADES_2_4.name());
				signerXML.setPolicyId(XMLPoliciesOID.AD_RV_XADES_2_4.getOID());
				break;
			case "RC":
				instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RC_XADES_2_4.name());
				signerXML.setPolicyId(XMLPoliciesOID.AD_RC_XADES_2_4.getOID());
				break;
			case "RA":
				instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RA_XADES_2_4.name());
				signerXML.setPolicyId(XMLPoliciesOID.AD_RA_XADES_2_4.getOID());
				break;
			default:
				instaSta.setSignaturePolicy(PolicyFactory.Policies.AD_RB_XADES_2_4.name());
				signerXML.setPolicyId(XMLPoliciesOID.AD_RB_XADES_2_4.getOID());
				break;
			}
						
			// Revocation-list checking is switched off only for this call; it is set back to true
			// at the end, in catch and in finally.
			if(configSigner.isLcrOff()){
				ConfigurationRepo.getInstance().setValidateLCR(false);
				logger.warn("Assinando sem validação de LCR!");
			}
			
			// Each hash is Base64-decoded and signed detached; the result is serialized with a
			// default Transformer.
			if(request.getType().equalsIgnoreCase("hash")){
				logger.info("assinando hashXML");
				Main.showLoadingScreen(prefix);
				  for(String hash : request.getListOfInputData()){
					  instaSta.setType("hashXML");
					  byte[] byteHash = Base64Utils.base64Decode(hash); 
					  instaSta.setLengthOriginalContent(byteHash.length);
					  instaSta.setStart(System.currentTimeMillis());
					 Document docAss = signerXML.signDetachedEnveloped(byteHash);

					
					TransformerFactory tf = TransformerFactory.newInstance();
					Transformer trans = tf.newTransformer();
					StringWriter writer = new StringWriter();
					trans.transform(new DOMSource(docAss), new StreamResult(
							writer));
					
					
					// Validation limits these types to xml or base64 output, so the else branch
					// Base64-encodes the UTF-8 bytes of the serialized XML.
					if (request.getOutputDataType().equalsIgnoreCase("xml")) {
						response.getListOfSignatures().add(
								writer.getBuffer().toString());
					} else {
						response.getListOfSignatures().add(Base64
								.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
					}
					instaSta.setEnd(System.currentTimeMillis());
					// Originals are appended in the same loop as signatures, so index i of both
					// lists refers to the same input.
					response.getListOfOriginalContents().add(hash);
			}
			}else if(request.getType().equalsIgnoreCase("xml")){
				logger.info("assinando XML");
				  // Each XML string is signed enveloped, and the signed document replaces the
				  // input in the result.
				  for(String xml : request.getListOfInputData()){
					  instaSta.setType("xml");
					  Main.showLoadingScreen(prefix);
					  instaSta.setStart(System.currentTimeMillis());
					  Document docAss = signerXML.signEnveloped(xml);
					  instaSta.setEnd(System.currentTimeMillis());
					  
					  TransformerFactory tf = TransformerFactory.newInstance();
					  Transformer trans = tf.newTransformer();
					  StringWriter writer = new StringWriter();
					  trans.transform(new DOMSource(docAss), new StreamResult(writer));
					  
					  if (request.getOutputDataType().equalsIgnoreCase("xml")) {
						  response.getListOfSignatures().add(writer.getBuffer().toString());
					  } else {
						  response.getListOfSignatures().add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
					  }
					  writer.close();
					  response.getListOfOriginalContents().add(xml);
					  instaSta.setSuccess(true);
			}
		}else if(request.getType().equalsIgnoreCase("file")){
				String fileName = null;
				Document docAss = null;
				 instaSta.setType("fileXML");
				// The dialog offers only the XML extension filter, since the accept-all filter is
				// turned off.
				FileChooserSigner fileChooser = new FileChooserSigner();
			    fileChooser.setDialogTitle("Escolha o arquivo XML que será assinado");
			    fileChooser.setAcceptAllFileFilterUsed(false);
			    
			    FileNameExtensionFilter filter = new FileNameExtensionFilter("Arquivo XML(.xml)", "xml", "XML");
			    fileChooser.addChoosableFileFilter(filter);
			    fileChooser.addChoosableFileFilter( null );
			    
			    int returnValue=-1;
			    // The dialog opens when no file name is given or the request came from the web;
			    // otherwise the named file is used as if approved.
			    if(request.getFileName().isEmpty() || fromWeb){
			     returnValue = fileChooser.showOpenDialog(null);
			    }else{
			    	fileChooser.setSelectedFile(new File(request.getFileName()));
			    	returnValue = JFileChooser.APPROVE_OPTION;
			    }
			    
			    if (returnValue == JFileChooser.APPROVE_OPTION) {
			    	  Main.showLoadingScreen(prefix);
			    	
					File selectedFile = fileChooser.getSelectedFile();
					fileName = selectedFile.getAbsolutePath();
					File file = new File(fileName);
					
					if(file.length() == 0)
						 throw new Exception("O arquivo selecionado está vazio, favor verificar.");
					 
					 // The size limit is in megabytes: a setting of 5 allows up to 5 × 1048576 =
					 // 5242880 bytes.
					 if(file.length() > ( 1048576 * configSigner.getSizePDF()) )
						 throw new Exception("O arquivo não pode ser maior que "+configSigner.getSizePDF()+" MB! \nVerifique suas configurações");
					 
					 instaSta.setLengthOriginalContent(file.length());
					 instaSta.setStart(System.currentTimeMillis());
					 logger.info("Assinando Arquivo local"+file.getPath());
					 // The file is signed enveloped from its path.
					 docAss = signerXML.signEnveloped(true,file.getPath());

				}else if(returnValue == JFileChooser.CANCEL_OPTION){
					response.setActionCanceled(true);
					instaSta.setEnd(System.currentTimeMillis());
					instaSta.setSuccess(false);
					return response;
			    }
			    // For file output the signed XML is written beside the original, e.g.
			    // "/tmp/nota.XML" becomes "/tmp/nota_assinado.xml", and the response lists both
			    // paths.
			    if (request.getOutputDataType().equalsIgnoreCase("file")
						&& request.getType().equalsIgnoreCase("file")) {
			    	
			    	if (docAss != null) {
						String signedFile = fileName.replaceFirst("(?i).xml$",
								"_assinado.xml");
						OutputStream os = new FileOutputStream(signedFile);
						TransformerFactory tf = TransformerFactory.newInstance();
						Transformer trans = tf.newTransformer();

						trans.transform(new DOMSource(docAss), new StreamResult(
								os));
						os.close();
						response.getListOfOriginalContents().add(fileName);
						response.getListOfSignatures().add(signedFile);
						instaSta.setEnd(System.currentTimeMillis());
						instaSta.setSuccess(true);
					} else {
						throw new RuntimeException(
								"Erro ao gerar Assinatura a partir de um arquivo local");
					}
			    }else{
			    	
			    	// For xml or base64 output the signed file is serialized into the response
			    	// like the inline types, and the original path is recorded.
			    	TransformerFactory tf = TransformerFactory.newInstance();
					Transformer trans = tf.newTransformer();
					StringWriter writer = new StringWriter();
					trans.transform(new DOMSource(docAss), new StreamResult(
							writer));
					
					if (request.getOutputDataType().equalsIgnoreCase("xml")) {
						response.getListOfSignatures().add(
								writer.getBuffer().toString());
					} else {
						response.getListOfSignatures().add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
					}
					response.getListOfOriginalContents().add(fileName);
					writer.close();
					instaSta.setEnd(System.currentTimeMillis());
					instaSta.setSuccess(true);
				}
			}else if(request.getType().equalsIgnoreCase("xmlBase64")){
				logger.info("Assinando xmlBase64");
				Main.showLoadingScreen(prefix);
				  // Each Base64 input is decoded to XML bytes and signed enveloped, keeping the
				  // Base64 text as the original.
				  for(String xmlBase64 : request.getListOfInputData()){
					  
					  instaSta.setType("xmlBase64");
					  byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(xmlBase64);
					  instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);
					  instaSta.setStart(System.currentTimeMillis());
					  Document docAss = signerXML.signEnveloped(byteArrayOriginalInputData);
					  
					  TransformerFactory tf = TransformerFactory.newInstance();
					  Transformer trans = tf.newTransformer();
					  StringWriter writer = new StringWriter();
					  trans.transform(new DOMSource(docAss), new StreamResult(writer));
					  
					  if (request.getOutputDataType().equalsIgnoreCase("xml")) {
						  response.getListOfSignatures().add(writer.getBuffer().toString());
					  } else {
						  response.getListOfSignatures().add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
					  }
					  writer.close();
					  response.getListOfOriginalContents().add(xmlBase64);
					  instaSta.setEnd(System.currentTimeMillis());
					  instaSta.setSuccess(true);
			}
		} else if (request.getType().equalsIgnoreCase("contentBase64")) { /* contentBase64 */

			logger.info("Assinando contentBase64");
			Main.showLoadingScreen(prefix);
			// Each Base64 input is decoded and signed detached, with "contentBase64" as the second
			// argument to the signer.
			for (String contentBase64 : request.getListOfInputData()) {

				instaSta.setType("contentBase64");
				byte[] byteArrayOriginalInputData = Base64Utils.base64Decode(contentBase64);
				instaSta.setLengthOriginalContent(byteArrayOriginalInputData.length);
				instaSta.setStart(System.currentTimeMillis());
				Document docAss = signerXML.signDetachedEnveloped(byteArrayOriginalInputData, "contentBase64");
				
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer trans = tf.newTransformer();
				StringWriter writer = new StringWriter();
				trans.transform(new DOMSource(docAss), new StreamResult(writer));

				if (request.getOutputDataType().equalsIgnoreCase("xml")) {
					response.getListOfSignatures().add(writer.getBuffer().toString());
				} else {
					response.getListOfSignatures().add(Base64.toBase64String(writer.getBuffer().toString().getBytes(StandardCharsets.UTF_8)));
				}
				writer.close();
				response.getListOfOriginalContents().add(contentBase64);
				instaSta.setEnd(System.currentTimeMillis());
				instaSta.setSuccess(true);
			}
		} 
			
			// After all items the response gets the request id, the Base64 public key and a
			// description of the signing certificate.
			response.setRequestId(request.getRequestId());
			response.setPublicKey(Base64Utils.base64Encode(cert.getPublicKey()
					.getEncoded()));

			Certificate by = new Certificate();
			by.setAlias(alias);
			by.setProvider(keyStore.getProvider().getName());
			by.setSubject(cert.getSubjectDN().getName());
			
			// Validity dates are formatted in GMT with the pattern "dd MMM yyyy HH:mm:ss z".
			SimpleDateFormat sdf = new SimpleDateFormat();
			sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
			sdf.applyPattern("dd MMM yyyy HH:mm:ss z");
			by.setNotAfter(sdf.format(cert.getNotAfter()));
			by.setNotBefore(sdf.format(cert.getNotBefore()));
			 response.setNotAfterDateCertificate(cert.getNotAfter());
			setCertExpDate(cert.getNotAfter());
			response.setBy(by);
			response.setNotAfterDateCertificate(cert.getNotAfter());
			instaSta.setToken(keyStore.getProvider().getName());
			instaSta.setAlgorithm(signerXML.getSignatureAlgorithm());
			instaSta.setSuccess(true);
			// The CA URL is the first Authority Information Access entry; any failure reading it
			// is only logged, so signing still succeeds.
			BasicCertificate bc = new BasicCertificate(cert);
			try{
			instaSta.setCaURL(bc.getAuthorityInfoAccess().iterator().next());
			}catch(Throwable error){
				logger.error(error.getMessage());
			}
			
			Main.hideLoadingScreen();
			logger.info("Assinado por: "+cert.getSubjectDN().getName());
			ConfigurationRepo.getInstance().setValidateLCR(true);
			
			return response;
			
			} catch (Throwable error) {
				
				instaSta.setSuccess(false);
				
				ConfigurationRepo.getInstance().setValidateLCR(true);
				
				if (error.getMessage() != null && error.getMessage().toLowerCase().contains("cancel")){
					
					if(pinToken == null){
						response.setActionCanceled(true);
						return response;
					}
					
					pinToken.setActionCanceled(true);
				}
					
											
				// Errors wrapping an InvocationTargetException count as cancellation when a prompt
				// was canceled or the target is a LoginException; otherwise they are rethrown with
				// the same message.
				if ((error.getCause() != null) && ((error.getCause() instanceof InvocationTargetException))) {
					
					InvocationTargetException targetException = (InvocationTargetException) error.getCause();
						
					
					if ((pinFile != null) && (pinFile.getActionCanceled())){
						response.setActionCanceled(true);
						return response;
					}
						
					
					if ((pinToken != null) && (pinToken.getActionCanceled())){
						response.setActionCanceled(true);
						return response;
					}
					
					if ((targetException.getTargetException() != null) && ((targetException.getTargetException() instanceof LoginException))) {
						response.setActionCanceled(true);
						return response;
					}
					
					logger.error(error.getMessage());
					throw new RuntimeException(error.getMessage(), error);
					
				} else if (((pinFile != null) && (pinFile.getActionCanceled()))) {
					response.setActionCanceled(true);
					return response;
					
				} else if ((pinToken != null) && (pinToken.getActionCanceled())) {
					response.setActionCanceled(true);
					return response;
					
					
				} else {
					logger.error(error.getMessage());
					throw new RuntimeException(error.getMessage(), error);
				}
				
				
				
			} finally {
				
				// The finally block restores the revocation flag, starts statistics on a new
				// thread so the return does not wait for them, and hides the loading screen.
				ConfigurationRepo.getInstance().setValidateLCR(true);
				instaSta.setWeb(fromWeb);
				Thread trSign = new Thread(instaSta);
				trSign.start();
				
				
				Main.hideLoadingScreen();
			}
	}
	
	/**
	 * Maps the request type, ignoring case, to the label suffix used in the prompts; unmatched
	 * types give "Desconhecido".
	 */
	private String getStringType(String type) {
		
		if (type.equalsIgnoreCase("xml")){
			return " XML";
		}
		if (type.equalsIgnoreCase("hash")){
			return " Somente Resumo (Hash)";
		}
		if (type.equalsIgnoreCase("file")){
			return " Arquivo";
		}	
		if (type.equalsIgnoreCase("xmlBase64")){
			return " Arquivo XML codificado em Base64";
		}
		if (type.equalsIgnoreCase("contentBase64")){
			return " conteúdo em base64";
		}
		
		return "Desconhecido";
	}
	
	
	
	
	/**
	 * Checks that the type is non-empty and the output is file, xml or base64, ignoring case. Each
	 * type except "file" also needs at least one input item and must not ask for file output.
	 */
	private void validateRequest(RequestSignXML request) throws RuntimeException {
		
		if (request.getType().isEmpty()){
			throw new RuntimeException("Não foi informado um tipo para assinatura em XML, use: file||xml||hash||xmlBase64||contentBase64 ");
		}
		
		if (!request.getOutputDataType().equalsIgnoreCase("file") && !request.getOutputDataType().equalsIgnoreCase("xml")
				&& !request.getOutputDataType().equalsIgnoreCase("base64")) {
			throw new RuntimeException("Formato de saida desconhecido, use xml||hash||base64");
		}
		
		
		// The type is lower-cased before matching, so "XMLBASE64" is accepted like "xmlBase64".
		switch (request.getType().toLowerCase()) {
        // Type "file" needs no input data, because the file is chosen or named at signing time,
        // and it allows any of the three outputs.
        case "file":
            
            break;
        case "xml":
        	if (request.getListOfInputData().isEmpty()){
    			throw new RuntimeException("Não foi fornecido  nenhum XML para ser assinado");
    		}
        	if (request.getOutputDataType().equalsIgnoreCase("file")){
    			throw new RuntimeException("Tipo XML não permite formato de saida file");
    		}
            break;
        case "xmlbase64":
        	if (request.getListOfInputData().isEmpty()){
    			throw new RuntimeException("Não foi fornecido o base64 do XML para ser assinado");
    		}
        	if (request.getOutputDataType().equalsIgnoreCase("file")){
    			throw new RuntimeException("Tipo xmlBase64 não permite formato de saida file");
    		}
            break;
        case "hash":
        	if (request.getListOfInputData().isEmpty()){
    			throw new RuntimeException("Não foi fornecido um resumo (Hash) para ser assinado");
    		}
        	if (request.getOutputDataType().equalsIgnoreCase("file")){
    			throw new RuntimeException("Tipo hash não permite formato de saida file");
    		}
            break;
        case "contentbase64":
        	if (request.getListOfInputData().isEmpty()){
    			throw new RuntimeException("Não foi fornecido o base64 de um conteúdo para ser assinado");
    		}
        	if (request.getOutputDataType().equalsIgnoreCase("file")){
    			throw new RuntimeException("Tipo contentBase64 não permite formato de saida file");
    		}
            break;    
        default:
            throw new RuntimeException("Tipo não reconhecido! Use: file||xml||hash||xmlBase64||contentBase64");
        }	
		
		
	}
	  
	/**
	 * @return the certExpDate
	 */
	public Date getCertExpDate() {
		// Null until a signing reaches the end of the try block; a later canceled or failed call
		// leaves the earlier value unchanged.
		return certExpDate;
	}
	/**
	 * @param certExpDate the certExpDate to set
	 */
	public void setCertExpDate(Date certExpDate) {
		this.certExpDate = certExpDate;
	}



	

}
