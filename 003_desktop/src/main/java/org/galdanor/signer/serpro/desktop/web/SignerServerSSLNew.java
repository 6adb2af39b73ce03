/*
 * Runs an HTTPS Undertow server with two routes. "/" answers with CORS headers, ends OPTIONS
 * preflights with status 200, and otherwise returns a fixed success HTML page. "/signer" upgrades
 * to WebSocket, stores the Origin header on the channel and registers this instance as its receive
 * listener. Each full text message is then run through a new Execute, and the reply or an
 * ErrorResponse JSON is sent back. TLS key material comes from getKeyStoreFromURL. The singleton
 * builds and starts the server on creation and retries on the default host and port when binding
 * fails.
 */
package org.galdanor.signer.serpro.desktop.web;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.websockets.WebSocketConnectionCallback;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.serpro.desktop.config.PortConfiguration;
import org.galdanor.signer.serpro.desktop.exception.InterpreterException;
import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.ProgressBar;
import org.galdanor.signer.serpro.desktop.web.requestResponse.ErrorResponse;
import org.galdanor.signer.serpro.desktop.web.requestResponse.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerServerSSLNew extends AbstractReceiveListener {

	public static final String DEFAULT_HOST_SERVER = "local-signer.example";
	public static final int DEFAULT_PORT_WSS_SERVER = 65166;

	/**
	 * Created on the first getInstance call. Its construction builds and starts the server.
	 */
	private static SignerServerSSLNew instance = null;
	private static final Logger logger = LoggerFactory.getLogger(SignerServerSSLNew.class);

	/**
	 * Static and shared by all connections. Each WebSocket connect overwrites it with that
	 * connection's Origin header, which may be null; it holds "UNKNOW" before the first connect.
	 */
	private static String host = "UNKNOW";

	Undertow undertowWSS = null;
	/**
	 * Set by getKeyStoreFromURL to the downloaded key store and returned from it.
	 */
	KeyStore keystore = null;
	/**
	 * A single Statistics object shared by all connections. Origin, agent and source are
	 * overwritten on each connect or message.
	 */
	private Statistics instaSta = new Statistics();

	/**
	 * Filled by getKeyStoreFromURL from resources. ps opens the bundled stores, and pc opens the
	 * downloaded store and initializes the key manager.
	 */
	private String ps = "";
	private String pc = "";

	public static SignerServerSSLNew getInstance() {
		logger.debug("SignerServerSSLNew get Instance");
		if (instance == null) {

			instance = new SignerServerSSLNew();
		}
		return instance;
	}

	private SignerServerSSLNew() {
		this(DEFAULT_HOST_SERVER, PortConfiguration.getInstance().getWssNewPort());
	}

	/**
	 * Any failure while building the server surfaces as a RuntimeException carrying only the
	 * message. start() runs only after a successful build.
	 */
	SignerServerSSLNew(String host, int port) {
		try {
			// Inicializa o servidorWSS
			initializeWSSServer(host, port);
		} catch (Throwable e) {
			logger.error(e.getMessage());
			throw new RuntimeException(e.getMessage());
		}
		start();
	}

	/**
	 * Builds the server without binding; the port is bound later in start(), which is where a
	 * BindException appears. A progress bar runs on its own thread during the build and is
	 * disposed on both success and failure.
	 */
	private void initializeWSSServer(String host, int port) throws Throwable {

		// Captured so the anonymous WebSocket callback can register this instance as every
		// channel's receive listener.
		SignerServerSSLNew listener = this;

		logger.info("Iniciando WSSServerNew...: " + host + ":" + port);
		ProgressBar pbSslInit = new ProgressBar("Iniciando WSSServerNew...");
		Thread trSslInit = new Thread(pbSslInit);
		trSslInit.start();
		try {
			SSLContext sslContext = getSSLContext();
			undertowWSS = Undertow.builder()
					.addHttpsListener(port, host, sslContext)
					.setHandler(Handlers.path().addPrefixPath("/", new HttpHandler() {
						@Override
						public void handleRequest(HttpServerExchange exchange) throws Exception {
							// A present Origin is echoed back with credentials allowed. Without
							// one, "*" is sent and the credentials header is omitted.
							String origin = exchange.getRequestHeaders().getFirst("Origin");

							if (origin != null && !origin.isEmpty()) {
								exchange.getResponseHeaders()
										.put(new HttpString("Access-Control-Allow-Origin"), origin);
								exchange.getResponseHeaders()
										.put(new HttpString("Access-Control-Allow-Credentials"), "true");
							} else {
								exchange.getResponseHeaders()
										.put(new HttpString("Access-Control-Allow-Origin"), "*");
							}

							exchange.getResponseHeaders().put(new HttpString("Access-Control-Allow-Methods"),
									"GET, POST, PUT, DELETE, OPTIONS");

							String acrh = exchange.getRequestHeaders()
									.getFirst("Access-Control-Request-Headers");
							// Requested preflight headers are echoed back; otherwise a default
							// pair is allowed.
							if (acrh != null && !acrh.isEmpty()) {
								exchange.getResponseHeaders()
										.put(new HttpString("Access-Control-Allow-Headers"), acrh);
							} else {
								exchange.getResponseHeaders()
										.put(new HttpString("Access-Control-Allow-Headers"),
												"Content-Type, Authorization");
							}

							// opcional: cache preflight
							exchange.getResponseHeaders().put(new HttpString("Access-Control-Max-Age"), "3600");

							// Permite acesso a partir de origens publicas (https) para hosts locais (localhost / 127.0.0.1 / rede privada)
							exchange.getResponseHeaders().put(
									new HttpString("Access-Control-Allow-Private-Network"), "true");

							// Preflight requests stop here with an empty 200, after all CORS
							// headers are set.
							if (exchange.getRequestMethod().toString().equalsIgnoreCase("OPTIONS")) {
								exchange.setStatusCode(200);
								exchange.endExchange();
								return;
							}

							exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html; charset=utf-8");

							StringBuilder html = new StringBuilder();
							html.append("<!DOCTYPE html ><head><meta charset=\"utf-8\">");
							html.append("<title>Assinador Exemplo</title>");
							html.append("<style>body { text-align: justify; text-justify: inter-word; margin: 0 auto; width: 700px;margin-top: 100px; font-size: 20px; font-family: Arial; color: green; }</style>");
							html.append("</head><body>");
							html.append("O procedimento foi realizado com <b>sucesso</b>.");
							html.append("<br/>Feche esta aba do navegador e continue a utilização do sistema.");
							html.append("</body></html>");
							exchange.getResponseSender().send(html.toString());
						}
					}).addPrefixPath("/signer", Handlers.websocket(new WebSocketConnectionCallback() {

						@Override
						public void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {

							String origin = exchange.getRequestHeader("Origin");

							String agent = exchange.getRequestHeader("User-Agent");

							// onFullTextMessage reads this attribute to pass the connection's
							// origin to Execute.
							channel.setAttribute("origin", origin);

							if (origin != null) {
								instaSta.setOrigin(origin);
							}

							setHost(origin);

							logger.info("conectado em:" + getHost());

							if (agent != null) {
								instaSta.setAgent(agent);
							}

							// The listener must be set before resumeReceives, otherwise incoming
							// frames would have no handler.
							channel.getReceiveSetter().set(listener);
							channel.resumeReceives();
						}
					})))
					.build();
			pbSslInit.dispose();
			trSslInit.interrupt();
		} catch (Throwable t) {
			pbSslInit.dispose();
			trSslInit.interrupt();
			logger.error(t.getMessage());
			throw new RuntimeException("Erro ano iniciar SSL server New: " + t.getMessage());
		}

	}

	/**
	 * getKeyStoreFromURL() is evaluated before pc.toCharArray() because arguments run left to
	 * right. So pc is filled by the time it is read as the key password. Trust managers are left
	 * to the JVM defaults.
	 */
	private SSLContext getSSLContext()
			throws KeyManagementException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException,
			CertificateException, IOException {
		logger.debug("getSSLContextNew");

		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

		// initialize key manager factory with the key store
		String kmfAlg = KeyManagerFactory.getDefaultAlgorithm();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(kmfAlg);
		kmf.init(getKeyStoreFromURL(), pc.toCharArray());

		KeyManager[] keyManagers = kmf.getKeyManagers();
		SecureRandom secureRandom = new SecureRandom();

		// Usa os trust managers padrao da JVM
		sslContext.init(keyManagers, null, secureRandom);
		return sslContext;

	}

	/**
	 * Only a RuntimeException whose direct cause is BindException triggers the retry. The retry
	 * rebuilds on DEFAULT_HOST_SERVER and DEFAULT_PORT_WSS_SERVER; if that also fails, the error
	 * is rethrown as a RuntimeException. Other errors propagate unchanged.
	 */
	public void start() {
		try {
			int port = PortConfiguration.getInstance().getWssNewPort();
			logger.info("Iniciando servidor WebSocket New (WSS New) na porta: {}", port);
			undertowWSS.start();
			logger.info("Servidor WebSocket New (WSS New) iniciado com sucesso na porta: {}", port);
		} catch (RuntimeException e) {
			Throwable cause = e.getCause();
			if (cause instanceof BindException) {
				try {
					initializeWSSServer(DEFAULT_HOST_SERVER, DEFAULT_PORT_WSS_SERVER);
					undertowWSS.start();
				} catch (Throwable e1) {
					logger.error(e1.getMessage());
					throw e1 instanceof RuntimeException ? (RuntimeException) e1 : new RuntimeException(e1.getMessage(), e1);
				}
			} else {
				throw e;
			}
		}

	}

	/**
	 * Reads ps.enc and pc.enc as Base64 and decodes them to UTF-8 strings. It loads the bundled
	 * PKCS12 store and JKS trust store with ps, then builds an SSLContext from them. That context
	 * is used only for the HTTPS client that downloads the server key store, which is loaded
	 * through KeyStoreLoaderFactory with pc.
	 */
	private KeyStore getKeyStoreFromURL() {
		try {

			KeyStore keyStore = null;
			KeyStore trustStore = null;

			keyStore = KeyStore.getInstance("PKCS12");
			trustStore = KeyStore.getInstance("JKS");

			ClassLoader classLoader = SignerServerSSLNew.class.getClassLoader();

			InputStream serverC = classLoader.getResourceAsStream("server.p");
			InputStream serverS = classLoader.getResourceAsStream("servertruststore.jks");

			InputStream isPs = classLoader.getResourceAsStream("ps.enc");
			InputStream isPc = classLoader.getResourceAsStream("pc.enc");

			byte[] data_ps = org.bouncycastle.util.encoders.Base64.decode(IOUtils.toByteArray(isPs));
			ps = new String(data_ps, StandardCharsets.UTF_8);
			isPs.close();

			data_ps = new byte[] {};

			byte[] data_pc = org.bouncycastle.util.encoders.Base64.decode(IOUtils.toByteArray(isPc));
			pc = new String(data_pc, StandardCharsets.UTF_8);
			isPc.close();

			data_pc = new byte[] {};

			keyStore.load(serverC, ps.toCharArray());
			trustStore.load(serverS, ps.toCharArray());

			serverC.close();
			serverS.close();

			SSLContext sslContext = null;

			// The trust store supplies the trust material and the PKCS12 store the client key
			// material, both opened with ps.
			sslContext = SSLContexts.custom().loadTrustMaterial(trustStore, null)
					.loadKeyMaterial(keyStore, ps.toCharArray()).build();

			// Obtem via web o certificado usado pelo servidor local
			try (CloseableHttpClient httpClient = HttpClients.custom().setSslcontext(sslContext).useSystemProperties().build();
					CloseableHttpResponse contentCertificado = httpClient
							.execute(new HttpGet("https://files.example/arquivo.p"));
					InputStream isCertificado = contentCertificado.getEntity().getContent()) {
				KeyStoreLoader loader = KeyStoreLoaderFactory.factoryKeyStoreLoader(isCertificado);
				// The downloaded store is kept in the field as well as returned, so it stays
				// available to the instance.
				keystore = loader.getKeyStore(pc);
			}

			return keystore;
		} catch (KeyStoreException | IOException | KeyManagementException | UnrecoverableKeyException
				| NoSuchAlgorithmException | CertificateException t) {

			// The listed checked exceptions become a RuntimeException with message and toString
			// but no cause. Unchecked exceptions pass through as they are.
			logger.error(t.getMessage() + t.toString());
			throw new RuntimeException(t.getMessage() + t.toString());
		}

	}

	public void stop() {
		undertowWSS.stop();
	}

	@Override
	protected void onFullTextMessage(WebSocketChannel channel, BufferedTextMessage message) {
		String result = null;
		Request request = null;
		try {

			instaSta.setSource("web");

			result = new Execute().executeCommand(message.getData(), (String) channel.getAttribute("origin"));
			WebSockets.sendText(result, channel, null);

		} catch (InterpreterException e) {
			logger.error(e.getMessage());
			ErrorResponse e1 = new ErrorResponse(request, "Error on try to interpreter a JSON message");
			WebSockets.sendText(e1.toJson(), channel, null);
		} catch (Throwable e) {
			logger.error(e.getMessage() + e.getCause());
			ErrorResponse e1 = new ErrorResponse(request, e);
			WebSockets.sendText(e1.toJson(), channel, null);
		}

	}

	/**
	 * Returns the Origin of the most recent WebSocket connection, not necessarily the caller's.
	 */
	public static String getHost() {
		return host;
	}

	public static void setHost(String host) {
		SignerServerSSLNew.host = host;
	}

}
