/*
 * Serves the same three path cases as SignerServer, on its own DEFAULT_HOST_SERVER host name and
 * DEFAULT_PORT_HTTP_SERVER. "/shutdown" runs Shutdown, and "/verify.gif" returns the pixel image.
 * Every other path returns an HTML page linking to the HTTPS endpoint for this host name.
 * getInstance creates a single instance lazily. Its constructor builds the Undertow server and
 * starts it immediately, so nothing else has to call start().
 */
package org.galdanor.signer.serpro.desktop.web;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.websockets.core.AbstractReceiveListener;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;

import org.apache.commons.io.IOUtils;
import org.galdanor.signer.serpro.desktop.command.shutdown.Shutdown;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerServerNew extends AbstractReceiveListener {

	/**
	 * A host name rather than a numeric address, so the listener binds to whatever this name
	 * resolves to on the machine.
	 */
	public static final String DEFAULT_HOST_SERVER = "local-signer.example";

	/**
	 * Differs from SignerServer's port, so both servers can listen at the same time.
	 */
	public static final int DEFAULT_PORT_HTTP_SERVER = 65066;

	private static SignerServerNew instance = null;

	private Undertow undertow = null;

	private static final Logger logger = LoggerFactory.getLogger(SignerServerNew.class);

	public static SignerServerNew getInstance() {
		logger.debug("get New Instance HTTP");
		if (instance == null) {
			// The first call builds and starts the server, so a bind failure surfaces here. Later
			// calls return the same object.
			instance = new SignerServerNew();
		}
		return instance;
	}

	private SignerServerNew() {
		// Must precede start(), which dereferences undertow.
		initializeHTTPServer(DEFAULT_HOST_SERVER, DEFAULT_PORT_HTTP_SERVER);
		start();
	}

	private void initializeHTTPServer(String host, int port) {

		logger.debug("initialize HTTP Server New");
		
		// HTTP Server de redirecionamento
		undertow = Undertow.builder().addHttpListener(port, host).setHandler(new HttpHandler() {
			@Override
			public void handleRequest(final HttpServerExchange exchange) throws Exception {

				// An exact path match; query strings are not part of the relative path.
				if (exchange.getRelativePath().equals("/shutdown")) {
					logger.info("Fechando aplicação via Servlet (Command)");
					new Shutdown().doCommand(null);
				} else if (exchange.getRelativePath().equals("/verify.gif")) {
					logger.info("Verificando se a aplicação esta ligada");

					// A missing resource gives a null stream, so toByteArray throws and the catch
					// sends the stack trace text instead.
					try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("images/pixel.gif")) {
						byte[] file = IOUtils.toByteArray(in);
						ByteBuffer buf = ByteBuffer.wrap(file);
						exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "image/gif");
						// Content-Length comes from the array length read above.
						exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, file.length);
						exchange.getResponseSender().send(buf);
					} catch (Exception ex) {
						logger.error(ex.getMessage());
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						ex.printStackTrace(pw);
						exchange.getResponseSender().send("Erro: " + sw.toString());
					}
				} else {
					logger.info("Acessando página HTTP de verificação SSL");
					// Any unmatched path, "/" included, returns this UTF-8 page.
					exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html; charset=utf-8");
					StringBuilder html = new StringBuilder();
					html.append("<!DOCTYPE html ><head><meta charset=\"utf-8\">");
					html.append("<title>Assinador Serrpro</title>");
					html.append("<style>body { text-align: justify; text-justify: inter-word; margin: 0 auto; width: 700px;margin-top: 100px; font-size: 20px; font-family: Arial; }</style>");
					html.append("</head><body>");
					html.append("Você está utilizando o <b>Assinador Serpro</b> por meio de um sistema, para permitir essa conexão é necessário adicionar a exceção do certificado do Assinador Serpro em seu navegador.");
					html.append("<br/><br/> Para realizar este procedimento clique no endereço abaixo e siga os passos para adicionar a exceção.");
					// The link uses the same host name as this listener but the HTTPS port, so the
					// certificate exception is added for that name.
					html.append("<br/><br/><b>Acesse o <a href=\"https://local-signer.example:65166\">endereço com certificado do Assinador Serpro</a></b>.");
					html.append("</body></html>");
					exchange.getResponseSender().send(html.toString());
				}
			}
		}).build();
	}

	public void start() {
		logger.debug("Iniciando server antigo");
		// Binds the listener; already called from the constructor.
		undertow.start();
	}

	public void stop() {
		logger.debug("Parando server antigo");
		// Closes the listener. The singleton field keeps pointing at this stopped instance.
		undertow.stop();
	}

}
