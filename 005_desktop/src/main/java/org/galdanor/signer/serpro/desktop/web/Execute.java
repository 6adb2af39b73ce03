/*
 * Dispatches JSON commands from a connected host to the Command implementations that ServiceLoader
 * finds. executeCommand parses the message twice. It reads it as Request for the command name and
 * as SignRequest for the token and the MSCAPI flag. It then decides whether to switch MSCAPI off
 * and log out of PKCS#11 before the command runs. The command is matched by name, ignoring case.
 * Afterwards MSCAPI is switched back on unless the configuration keeps it off.
 */
package org.galdanor.signer.serpro.desktop.web;

import com.google.gson.Gson;

import java.util.ServiceLoader;

import org.bouncycastle.util.encoders.Base64;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.policy.impl.cades.AttachedContentValidation;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.Command;
import org.galdanor.signer.serpro.desktop.command.cert.LogoutPKCS11;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.exception.InterpreterException;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Execute {

    private static final Logger logger = LoggerFactory.getLogger(Execute.class);

    /**
     * Accepts a Base64 CAdES signature with attached content, where the content is a millisecond
     * time as decimal text. The token is valid while that time plus 100000 ms is later than the
     * clock. For example, content "5000" stays valid until currentTimeMillis passes 105000. An
     * empty token is rejected at once.
     */
    private boolean testValidToken(SignRequest request) {

        String token = request.getToken();

        if (token.isEmpty()) {
            return false;
        } else {
            
        	byte[] signature =  Base64.decode(token); 

            CAdESChecker checker = new CAdESChecker();

            // The content is extracted only when checkAttachedSignature returns a non-empty
            // result.
            if (checker.checkAttachedSignature(signature).size() > 0) {

            	AttachedContentValidation varAttachedContentValidation = checker.getAttached(signature, false);
                byte[] timestamp = varAttachedContentValidation.getExtractedContent();

                // The bytes are decoded with the platform charset. Text that is not a number
                // throws NumberFormatException, which propagates out of executeCommand.
                if ((new Long(new String(timestamp))) + 100000 > System.currentTimeMillis()) {
                    return true;
                } else {
                    logger.warn("Tempo do token expirado: ");
                }
            }
            return false;
        }

    }

    public String executeCommand(String messageData, String hostConnected)
            throws Exception {

        Gson gson = new Gson();
        Request request = null;

        try {
            // A Gson parse error is wrapped in InterpreterException. An empty message parses to
            // null and is rejected just below.
            request = gson.fromJson(messageData, Request.class);
        } catch (Throwable error) {
            throw new InterpreterException(error);
        }

        if (request == null || request.getCommand() == null) {
            throw new RuntimeException("Comando não informado, verifique.");
        }
        SignRequest signRequest = gson.fromJson(messageData, SignRequest.class);

        // For names containing "sign", a valid token skips the logout entirely. Without a valid
        // token, and for every other command, the same rule applies. If mscapiOff is requested and
        // the configuration has not already switched MSCAPI off, MSCAPI is disabled and PKCS#11 is
        // logged out. If mscapiOff is requested and the configuration already has it off, nothing
        // happens. If mscapiOff is not requested, PKCS#11 is always logged out.
        if (request.getCommand().toLowerCase().contains("sign")){

    		if (!testValidToken(signRequest)) {
    			if (signRequest.getMscapiOff()){
    				if (!SerproSignerConfigurations.getInstance().isMsCAPIOff()){
    					Configuration.getInstance().setMSCAPI_ON(false);
    					new LogoutPKCS11().doCommand(null);	
    				}
    			}else{
    				new LogoutPKCS11().doCommand(null);
    			}
    		}
        }else{
			if (signRequest.getMscapiOff()){
				if (!SerproSignerConfigurations.getInstance().isMsCAPIOff()){
					Configuration.getInstance().setMSCAPI_ON(false);
					new LogoutPKCS11().doCommand(null);	
				}
			}else{
				new LogoutPKCS11().doCommand(null);
			}
        	
        }



        // request is non-null here, so only an empty command name reaches the else branch.
        if (request != null && request.getCommand() != null
                && !request.getCommand().isEmpty()) {

            String varRetorno = null;
            boolean found = false;

            ServiceLoader<Command> loader = ServiceLoader.load(Command.class);
           
            try {
            if (loader != null) {
            	// Every loaded command whose name matches runs. If several match, the last result
            	// is returned.
            	for (Command commandLoaded : loader) {
                    if (commandLoaded.getCommandName()
                            .equalsIgnoreCase(request.getCommand())) {
                        found = true;
                        varRetorno = commandLoaded.doCommand(messageData, hostConnected);
                    }
                }
            }
            if (!found) {
                // An unknown command is answered with this JSON error string; no exception is
                // thrown.
                varRetorno = "{\"error\" : \"Comando não localizado, verifique com o comando List\"}";
            }
            } finally {
            //Garante que depois de cada comando o MS CAPI realmente seja reaberto
			if (!SerproSignerConfigurations.getInstance().isMsCAPIOff()){
				// This is in a finally block, so it runs even when doCommand throws, and the flag
				// is restored before the exception propagates.
				Configuration.getInstance().setMSCAPI_ON(true);
			}
            }
            
            return varRetorno;
        } else {
            throw new RuntimeException("Comando não informado, verifique.");
        }



    }

}
