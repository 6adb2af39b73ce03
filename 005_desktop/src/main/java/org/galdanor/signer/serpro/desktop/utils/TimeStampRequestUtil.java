package org.galdanor.signer.serpro.desktop.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Obtém o token de acesso (OAuth2, client_credentials) da API de carimbo do tempo com a Consumer
 * Key e a Consumer Secret do usuário.
 */
public class TimeStampRequestUtil {

	private static final Logger logger = LoggerFactory.getLogger(TimeStampRequestUtil.class);

	/**
	 * Devolve {token, validade em segundos}. Com logResposta, a resposta do serviço vai para o log
	 * (nível debug). Qualquer falha, inclusive credenciais recusadas, lança exceção.
	 */
	public String[] requestToken(String url, String consumerKey, String consumerSecret, boolean logResposta) {
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setConnectTimeout(10000);
			con.setReadTimeout(30000);
			String credentials = Base64.getEncoder()
					.encodeToString((consumerKey + ":" + consumerSecret).getBytes(StandardCharsets.UTF_8));
			con.setRequestProperty("Authorization", "Basic " + credentials);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = con.getOutputStream()) {
				os.write("grant_type=client_credentials".getBytes(StandardCharsets.UTF_8));
			}
			int status = con.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IllegalStateException("O serviço de autenticação recusou as credenciais (HTTP " + status + ")");
			}
			String body;
			try (InputStream is = con.getInputStream()) {
				body = IOUtils.toString(is, StandardCharsets.UTF_8);
			}
			if (logResposta) {
				logger.debug("Resposta do serviço de autenticação: {}", body);
			}
			JsonObject json = JsonParser.parseString(body).getAsJsonObject();
			String expires = json.has("expires_in") ? json.get("expires_in").getAsString() : "";
			return new String[] { json.get("access_token").getAsString(), expires };
		} catch (IOException e) {
			throw new IllegalStateException("Não foi possível obter o token de acesso: " + e.getMessage(), e);
		}
	}
}
