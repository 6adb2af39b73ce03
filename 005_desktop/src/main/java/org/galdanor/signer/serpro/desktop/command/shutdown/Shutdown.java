package org.galdanor.signer.serpro.desktop.command.shutdown;

import org.galdanor.signer.serpro.desktop.command.AbstractCommand;
import org.galdanor.signer.serpro.desktop.web.SignerServer;
import org.galdanor.signer.serpro.desktop.web.SignerServerNew;
import org.galdanor.signer.serpro.desktop.web.SignerServerSSL;
import org.galdanor.signer.serpro.desktop.web.SignerServerSSLNew;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stops the four servers and ends the program, right after the answer to the request has gone out (a new instance
 * takes the ports over).
 */
public class Shutdown extends AbstractCommand<Request, Response> {

    private static final Logger logger = LoggerFactory.getLogger(Shutdown.class);

    @Override
    public Response doCommand(Request request) {
        logger.info("Encerrando o Assinador");
        new Thread(() -> {
            Runnable[] stops = { () -> SignerServer.getInstance().stop(), () -> SignerServerNew.getInstance().stop(),
                    () -> SignerServerSSL.getInstance().stop(), () -> SignerServerSSLNew.getInstance().stop() };
            for (Runnable stop : stops) {
                try {
                    stop.run();
                } catch (RuntimeException e) {
                    logger.warn("Servidor não parado: " + e.getMessage());
                }
            }
            System.exit(0);
        }).start();
        Response response = new Response();
        if (request != null) {
            response.setRequestId(request.getRequestId());
        }
        return response;
    }
}
