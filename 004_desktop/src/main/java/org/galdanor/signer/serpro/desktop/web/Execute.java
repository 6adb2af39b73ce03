/*
 * Turns a JSON message into a command call. It parses the message, asks AuthorizationService
 * whether the connected host may run the command, and resets the PKCS#11 session and MSCAPI
 * setting based on a signed token and the mscapiOff flag. It then finds the command by name
 * through ServiceLoader and returns its JSON reply. The message is parsed twice: as Request for
 * the command name and as SignRequest for the token and flags.
 */
package org.galdanor.signer.serpro.desktop.web;

import com.google.gson.Gson;

import java.util.Iterator;
import java.util.ServiceLoader;

import org.bouncycastle.util.encoders.Base64;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.policy.impl.cades.AttachedContentValidation;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.authorization.AccessDeniedException;
import org.galdanor.signer.serpro.desktop.authorization.AuthorizationService;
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
     * Returned as the reply instead of an exception when the user has denied the site, so the
     * caller still receives JSON with a fixed error code.
     */
    private static final String ACCESS_DENIED_JSON = "{\"error\":\"Acesso negado. O usuário não autorizou o uso do Assinador por este site.\",\"errorCode\":\"ACCESS_DENIED_BY_USER\"}";
    private final AuthorizationService authorizationService;

    public Execute() {
        this.authorizationService = new AuthorizationService();
    }

    /**
     * The token is Base64 of a CAdES signature with attached content. It is valid when the checker
     * reports at least one signature and the signed content is a millisecond timestamp under 100
     * seconds old. For example, a token made at 1,000,000 ms is accepted up to 1,099,999 ms and
     * rejected from 1,100,000 ms onward.
     */
    private boolean testValidToken(SignRequest request) {

        final String token = request.getToken();

        if (token.isEmpty()) {
            return false;
        }

        byte[] signature = Base64.decode(token);

        CAdESChecker checker = new CAdESChecker();

        if (checker.checkAttachedSignature(signature).size() > 0) {

            AttachedContentValidation attachedContent = checker.getAttached(signature, false);

            // o conteúdo assinado é o instante de geração do token em milissegundos
            byte[] timestamp = attachedContent.getExtractedContent();

            // Content that is not a decimal number throws NumberFormatException here, and it
            // reaches the caller of executeCommand.
            long instanteGeracaoToken = new Long(new String(timestamp));
            long agora = System.currentTimeMillis();

            // token válido por 100 segundos
            if (instanteGeracaoToken + 100000 > agora) {
                return true;
            } else {
                logger.warn("Tempo do token expirado: ");
            }
        }

        return false;

    }

    public String executeCommand(String messageData, String hostConnected) throws Exception {

        Gson gson = new Gson();

        Request request = null;

        // Any parse failure, even an Error, is wrapped as InterpreterException.
        try {
            request = gson.fromJson(messageData, Request.class);
        } catch (Throwable error) {
            throw new InterpreterException(error);
        }

        if (request == null || request.getCommand() == null || request.getCommand().isEmpty()) {
            // Sem comando ou nenhum informado
            throw new RuntimeException("Comando não informado, verifique.");
        } else {
            // testa se o site tem autorização para executar o comando pedido
            if (hostConnected != null && !hostConnected.trim().isEmpty()) {
                boolean insecure = !hostConnected.toLowerCase().startsWith("wss://") && 
                                  !hostConnected.toLowerCase().startsWith("https://");
                try {
                    authorizationService.checkAuthorization(hostConnected, request.getCommand(), insecure);
                } catch (AccessDeniedException e) {
                    logger.warn("[AUTH] Comando bloqueado: site={} command={}",
                            hostConnected, request.getCommand());
                    return ACCESS_DENIED_JSON;
                }
            }

            SignRequest signRequest = gson.fromJson(messageData, SignRequest.class);

            // A command whose name contains "sign" in any case keeps the current PKCS#11 session
            // only when its token is valid; every other case logs the session out. When mscapiOff
            // is set and the global setting has MSCAPI on, MSCAPI is first switched off for this
            // call. When MSCAPI is already off globally, mscapiOff requests cause no logout.
            if (request.getCommand().toLowerCase().contains("sign")) {
                if (!testValidToken(signRequest)) {
                    if (signRequest.getMscapiOff()) {
                        if (!SerproSignerConfigurations.getInstance().isMsCAPIOff()) {
                            Configuration.getInstance().setMSCAPI_ON(false);
                            new LogoutPKCS11().doCommand((Request) null);
                        }
                    } else {
                        new LogoutPKCS11().doCommand((Request) null);
                    }
                }
            } else {
                if (signRequest.getMscapiOff()) {
                    if (!SerproSignerConfigurations.getInstance().isMsCAPIOff()) {
                        Configuration.getInstance().setMSCAPI_ON(false);
                        new LogoutPKCS11().doCommand((Request) null);
                    }
                } else {
                    new LogoutPKCS11().doCommand((Request) null);
                }
            }

            // localiza o comando entre os serviços registrados
            String retorno = "{\"error\" : \"Comando não localizado, verifique com o comando List\"}";

            try {
            // Every registered Command whose name matches ignoring case is run. If several match,
            // the last reply wins; if none match, the "not found" error JSON is returned.
            ServiceLoader<org.galdanor.signer.serpro.desktop.command.Command> loader = ServiceLoader.load(org.galdanor.signer.serpro.desktop.command.Command.class);
            if (loader != null) {
                Iterator it = loader.iterator();
                while (it.hasNext()) {
                    Command commandLoaded = (Command) it.next();
                    if (commandLoaded.getCommandName().equalsIgnoreCase(request.getCommand())) {
                        retorno = commandLoaded.doCommand(messageData, hostConnected);
                    }
                }
            } else {
                retorno = "{\"error\" : \"Comando não localizado, verifique com o comando List\"}";
            }
            } finally {
            // Runs even when the command throws, and turns MSCAPI back on unless the global
            // setting has it off, undoing the temporary switch made above.
            if (!SerproSignerConfigurations.getInstance().isMsCAPIOff()) {
                Configuration.getInstance().setMSCAPI_ON(true);
            }
            }

            return retorno;

        }
    }
}
