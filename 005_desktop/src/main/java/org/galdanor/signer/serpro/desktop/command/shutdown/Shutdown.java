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
 * Stops the four servers and ends the program before any answer goes out: the caller's retry is refused
 * (ConnectException), which tells a new instance starting up (Main) that the ports are free.
 */
public class Shutdown extends AbstractCommand<Request, Response> {

    private static final Logger logger = LoggerFactory.getLogger(Shutdown.class);

    @Override
    public Response doCommand(Request request) {
        logger.info("Encerrando o Assinador");
        Runnable[] stops = { () -> SignerServer.getInstance().stop(), () -> SignerServerNew.getInstance().stop(),
                () -> SignerServerSSL.getInstance().stop(), () -> SignerServerSSLNew.getInstance().stop() };
        // each on a thread of its own: a stop waits for the server's threads, the one running this included
        for (Runnable stop : stops) {
            new Thread(() -> {
                try {
                    stop.run();
                } catch (RuntimeException e) {
                    logger.warn("Servidor não parado: " + e.getMessage());
                }
            }).start();
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.exit(0);
        return null;
    }
}
