package org.galdanor.signer.serpro.desktop.utils;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Reconhece as falhas causadas pela falta de acesso à rede (sem internet, servidor fora do ar,
 * tempo esgotado).
 */
public class NetworkUtils {

	private static final String[] NETWORK_MESSAGES = { "unknownhost", "connection refused", "connect timed out",
			"read timed out", "no route to host", "network is unreachable", "sem conexão", "conexão recusada" };

	private NetworkUtils() {
	}

	/** True quando a exceção ou alguma das suas causas é uma falha de rede. */
	public static boolean isNetworkError(Exception e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof UnknownHostException || t instanceof ConnectException
					|| t instanceof SocketTimeoutException || t instanceof NoRouteToHostException) {
				return true;
			}
			if (t.getCause() == t) {
				break;
			}
		}
		return false;
	}

	/** True quando o texto de um erro descreve uma falha de rede. */
	public static boolean isNetworkError(String message) {
		if (message == null) {
			return false;
		}
		String text = message.toLowerCase();
		for (String m : NETWORK_MESSAGES) {
			// "UnknownHostException" e "unknown host" contam os dois
			if (text.contains(m) || text.replace(" ", "").contains(m)) {
				return true;
			}
		}
		return false;
	}
}
