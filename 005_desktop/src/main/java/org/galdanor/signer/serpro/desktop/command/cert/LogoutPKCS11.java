/*
 * For each token provider that LoadLib reports, calls AuthProvider.logout, logging a failed logout
 * and going on with the next one, then answers with an empty Response that carries the request id.
 */
package org.galdanor.signer.serpro.desktop.command.cert;

import java.security.AuthProvider;
import java.security.Provider;

import javax.security.auth.login.LoginException;

import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.pkcs11info.LoadLib;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the tokens out, so that the next signature asks for the PIN again.
 */
public class LogoutPKCS11 extends AbstractCommand<Request, Response> {

    private static final Logger logger = LoggerFactory.getLogger(LogoutPKCS11.class);

    @Override
    public Response doCommand(Request request) {
        // The cast assumes that every provider LoadLib returns is an AuthProvider.
        for (Provider token : new LoadLib().getTokenProviders()) {
            try {
                ((AuthProvider) token).logout();
            } catch (LoginException e) {
                logger.warn("Falha ao encerrar a sessão do token: " + e.getMessage());
            }
        }
        Response response = new Response();
        // A request parsed from an empty message can be null; the answer then has no request id.
        if (request != null) {
            response.setRequestId(request.getRequestId());
        }
        return response;
    }
}
