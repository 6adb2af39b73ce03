/*
 * Handles one JSON command received over the WebSocket. It decides whether the connecting origin
 * may run the command, asks the user before signing commands from origins not yet permitted, and
 * resets the MSCAPI/PKCS11 session. It then dispatches to the Command implementation whose name
 * matches, found through ServiceLoader. Execution follows a fixed order: parse, authorize, notify,
 * signing consent, token check or logout, dispatch. MSCAPI is switched back on in the finally
 * block whenever the global configuration does not have it off.
 */
package org.galdanor.signer.serpro.desktop.web;

import com.google.gson.Gson;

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

	private static final String ACCESS_DENIED_JSON =
			"{\"error\":\"Acesso negado. O usuário não autorizou o uso do Assinador por este site.\",\"errorCode\":\"ACCESS_DENIED_BY_USER\"}";

	private final AuthorizationService authorizationService = new AuthorizationService();

	// Origens locais que dispensam a verificação de autorização para comandos
	// que não são de assinatura.
	private static final java.util.Set<String> ORIGENS_LOCAIS_CONFIAVEIS =
			java.util.Collections.unmodifiableSet(new java.util.HashSet<>(java.util.Arrays.asList(
					"127.0.0.1",
					"localhost",
					"[::1]",
					"[0:0:0:0:0:0:0:1]",
					"local-signer.example"
			)));

	// Resposta quando o usuário recusa o consentimento de assinatura.
	private static final String CONSENT_DENIED_JSON =
			"{\"error\":\"Assinatura nao autorizada pelo usuario.\",\"errorCode\":\"SIGN_CONSENT_DENIED\"}";

	/**
	 * Decodes the Base64 token as a CAdES attached signature and reads the signed content as a
	 * decimal millisecond timestamp. The token counts as valid when that instant plus 100000 ms
	 * (100 s) is still ahead of the current clock. For example, content "1000000" checked at
	 * 1090000 gives 1100000 > 1090000, so it returns true. An empty token, or a signature with no
	 * check results, returns false. Non-numeric content makes new Long throw
	 * NumberFormatException, which leaves executeCommand.
	 */
	private boolean testValidToken(SignRequest request) {
		String token = request.getToken();
		if (token.isEmpty()) {
			return false;
		}

		byte[] signature = Base64.decode(token);

		CAdESChecker checker = new CAdESChecker();
		if (checker.checkAttachedSignature(signature).size() > 0) {
			AttachedContentValidation attachedContent = checker.getAttached(signature, false);
			byte[] timestamp = attachedContent.getExtractedContent();
			if ((new Long(new String(timestamp)) + 100000L) > (System.currentTimeMillis())) {
				return true;
			}
			logger.warn("Tempo do token expirado: ");
			return false;
		} else {
			return false;
		}
	}

	public String executeCommand(String messageData, String hostConnected) throws Exception {
		Gson gson = new Gson();
		Request request = null;
		try {
			// Any parse failure is wrapped as InterpreterException, which SignerServerSSLNew turns
			// into a fixed JSON interpretation error.
			request = gson.fromJson(messageData, Request.class);
		} catch (Throwable e) {
			throw new InterpreterException(e);
		}

		if (request == null || request.getCommand() == null || request.getCommand().isEmpty()) {
			throw new RuntimeException("Comando não informado, verifique.");
		}

		// Any command whose lowercase form contains "sign" counts as signing. Such commands skip
		// the authorization check below and go through the consent dialog instead.
		boolean isSigningCommand = request.getCommand().toLowerCase().contains("sign");

		// With a null or blank origin, authorization, notification and signing consent are all
		// skipped.
		if (hostConnected != null && !hostConnected.trim().isEmpty()) {
			boolean harmlessCommand = request.getCommand().equalsIgnoreCase("version")
					|| request.getCommand().equalsIgnoreCase("echo") || request.getCommand().equalsIgnoreCase("info");
			// Origens locais dispensam a verificação de autorização; as demais
			// origens precisam de autorização.
			boolean localOrigin = isLocalOrigin(hostConnected);
			try {
				// Only a non-harmless command from a non-local origin that is not a signing
				// command reaches checkAuthorization. A denial comes back as AccessDeniedException
				// and is answered with ACCESS_DENIED_JSON, without running the command.
				if (!harmlessCommand && !localOrigin && !isSigningCommand) {
					authorizationService.checkAuthorization(hostConnected, request.getCommand());
				}
			} catch (AccessDeniedException e) {
				logger.warn("[AUTH] Comando bloqueado: site={} command={}", hostConnected, request.getCommand());
				return ACCESS_DENIED_JSON;
			}
		}

		// The same message is parsed again as SignRequest to read the token, the content to
		// preview and the mscapiOff flag.
		SignRequest signRequest = gson.fromJson(messageData, SignRequest.class);

		// Notifica o recebimento do comando WebSocket.
		if (hostConnected != null && !hostConnected.trim().isEmpty()) {
			authorizationService.notificarComandoWebSocket(
					hostConnected.trim().toLowerCase(), request.getCommand(), "");
		}

		if (hostConnected != null && !hostConnected.trim().isEmpty() && isSigningCommand) {
			String origem = org.galdanor.signer.serpro.desktop.authorization.SigningConsent
					.normalizar(hostConnected);
			// When the origin is not already permitted for this command, the user is asked with a
			// preview built from type, list and single input data. NEGADO ends here with
			// CONSENT_DENIED_JSON.
			if (!authorizationService.isPermitido(origem, request.getCommand())) {
				org.galdanor.signer.serpro.desktop.authorization.SigningConsent.Decisao decisao =
						org.galdanor.signer.serpro.desktop.authorization.SigningConsent.pedir(origem,
								request.getCommand(),
								org.galdanor.signer.serpro.desktop.authorization.SigningConsent
										.montarPrevia(signRequest.getType(),
												signRequest.getListOfInputData(),
												signRequest.getInputData()));
				if (decisao == org.galdanor.signer.serpro.desktop.authorization.SigningConsent.Decisao.NEGADO) {
					logger.warn("[SIGN-CONSENT] Usuario negou: origem={} command={}", origem, request.getCommand());
					return CONSENT_DENIED_JSON;
				}
				authorizationService.notificarComandoWebSocket(origem, request.getCommand(),
						"Liberado pelo usuário. Conteúdo: "
								+ org.galdanor.signer.serpro.desktop.authorization.SigningConsent
										.montarPrevia(signRequest.getType(),
												signRequest.getListOfInputData(),
												signRequest.getInputData()));
				// Only the long-session decision grants a timed permission, so later signing
				// requests from this origin skip the dialog while isPermitido holds.
				if (decisao == org.galdanor.signer.serpro.desktop.authorization.SigningConsent.Decisao.POR_SESSAO_LONGA) {
					authorizationService.permitirPorTempo(origem, 120L);
				}
			}
		}

		// Se o comando for de assinatura ele verifica se o login e válido,
		// senão ele faz logout
		if (request.getCommand().toLowerCase().contains("sign")) {
			// An expired or invalid token forces a PKCS11 logout. With mscapiOff requested, MSCAPI
			// is also switched off, but only when the global configuration does not already have
			// it off.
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
			// Non-signing commands always go through the same logout path, whatever the token.
			if (signRequest.getMscapiOff()) {
				if (!SerproSignerConfigurations.getInstance().isMsCAPIOff()) {
					Configuration.getInstance().setMSCAPI_ON(false);
					new LogoutPKCS11().doCommand((Request) null);
				}
			} else {
				new LogoutPKCS11().doCommand((Request) null);
			}
		}

		String retorno = null;
		try {
			// The first loaded Command whose name equals the command, ignoring case, handles it.
			// It receives the raw message and the origin.
			ServiceLoader<Command> loader = ServiceLoader.load(Command.class);

			if (loader != null) {
				for (Command commandLoaded : loader) {
					if (commandLoaded.getCommandName().equalsIgnoreCase(request.getCommand())) {
						retorno = commandLoaded.doCommand(messageData, hostConnected);
						break;
					}
				}
			}

			// A null result, from no matching command or from a command returning null, becomes
			// the "not found" JSON error.
			if (retorno == null) {
				retorno = "{\"error\" : \"Comando não localizado, verifique com o comando List\"}";
			}

		} finally {
			// Runs even when the command throws, so an MSCAPI switch-off made above lasts for this
			// one request only, unless it is globally off.
			if (!SerproSignerConfigurations.getInstance().isMsCAPIOff()) {
				Configuration.getInstance().setMSCAPI_ON(true);
			}
		}

		return retorno;
	}

	/**
	 * Verifica se o origin tem como host uma das origens locais confiaveis.
	 * Origins malformados ou sem host sao tratados como nao locais.
	 */
	private boolean isLocalOrigin(String origin) {
		if (origin == null || origin.trim().isEmpty()) {
			return false;
		}
		try {
			java.net.URI u = new java.net.URI(origin.trim());
			String host = u.getHost();
			// An origin without a scheme, such as "localhost" or "null", parses with a null host
			// and is treated as non-local.
			if (host == null) return false;
			return ORIGENS_LOCAIS_CONFIAVEIS.contains(host.toLowerCase(java.util.Locale.ROOT));
		} catch (java.net.URISyntaxException e) {
			logger.warn("[AUTH] Origin malformado, negado: " + origin);
			return false;
		}
	}
}
