/*
 * Gathers the details of one signing operation in mutable fields, turns them into a flat JSON
 * object and POSTs it over HTTPS to an endpoint read from the agent-desktop resource bundle.
 * Callers fill fields through the setters and then call doCollect, or hand the instance to a
 * Thread, since run delegates to it. clean restores the per-operation defaults so one instance can
 * be reused. Nothing is sent while collecting is false, and I/O failures are only logged.
 */
package org.galdanor.signer.serpro.desktop.statistics;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.net.ssl.HttpsURLConnection;

import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.serpro.desktop.AppVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Statistics implements Runnable {
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("agent-desktop");
	private static final Logger logger = LoggerFactory.getLogger(Statistics.class);
	/**
	 * Resolved once at class load, with the bundle value used as a prefix, so it must end in its
	 * own separator, e.g. a value ending in "/api/" gives ".../api/statistics". A missing key
	 * makes getString throw during class initialization.
	 */
	private static final String URL_BASE = resourceBundle.getString("urlStatistics") + "statistics";
	private final String UNKNOW = "";
	private boolean collecting = true;
	private String agent = "";
	private String origin = "desktop";
	private String type = "";
	private String version = AppVersion.version;
	/**
	 * Taken from the shared Configuration singleton and lower-cased, here and again in clean.
	 */
	private String so = Configuration.getInstance().getSO().toLowerCase();
	private String token = "";
	private String caURL = "";
	private String algorithm = "";
	private String source = "desktop";
	private String signaturePolicy = "";
	private long lengthOriginalContent = 0;
	private long lengthSignature = 0;
	private String action = "signer";
	private long start = 0;
	private long end = 0;
	private boolean success = false;
	private String host = "desktop";

	private boolean isWeb = false;

	public Statistics() {
		clean();
	}

	/**
	 * Builds a new JsonObject on every call, with one property per field. Side effect: an unset
	 * end (below 1) is stamped with the current time and kept, so a second call reports that same
	 * end.
	 */
	public String toJson() {

		JsonObject jso = new JsonObject();
		if (end < 1) {
			end = System.currentTimeMillis();
		}
		jso.addProperty("source", source);
		jso.addProperty("type", type);
		jso.addProperty("token", token);
		jso.addProperty("algorithm", algorithm);
		jso.addProperty("signaturePolicy", signaturePolicy);
		jso.addProperty("caURL", caURL);
		jso.addProperty("action", action);
		jso.addProperty("lengthOriginalContent", lengthOriginalContent);
		jso.addProperty("lengthSignature", lengthSignature);
		jso.addProperty("start", start);
		jso.addProperty("end", end);
		jso.addProperty("version", version);
		jso.addProperty("so", so);
		jso.addProperty("success", success);
		jso.addProperty("origin", origin);
		jso.addProperty("agent", agent);
		jso.addProperty("host", host);

		return jso.toString();
	}

	/**
	 * agent, collecting and isWeb are not reset here, so values set on them carry over to the next
	 * operation.
	 */
	public void clean() {
		type = "";
		token = "";
		caURL = "";
		algorithm = "";
		signaturePolicy = "";
		lengthOriginalContent = 0;
		lengthSignature = 0;
		action = "signer";
		start = 0;
		end = 0;
		success = false;
		origin = "desktop";
		host = "desktop";
		version = AppVersion.version;
		so = Configuration.getInstance().getSO().toLowerCase();
		source = "desktop";
	}

	public void doCollect() {
		// fora do modo web a origem enviada e sempre "desktop"
		String mainOrigin = origin;
		if (!isWeb) {
			origin = "desktop";
		}

		collect();

		origin = mainOrigin;
	}

	/**
	 * Writes toJson() as the POST body and closes the writer before getResponseCode waits for the
	 * reply. A status other than 200 is logged at debug. Malformed URL, protocol and other I/O
	 * errors are logged at warn and swallowed.
	 */
	private void collect() {
		if (isCollecting()) {
			String statURL = URL_BASE;
			try {
				URL url = new URL(statURL);
				HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();
				urlConn.setDoOutput(true);
				urlConn.setRequestMethod("POST");
				urlConn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				// Only the wait for the reply is bounded, to 30 000 ms.
				urlConn.setReadTimeout(30000);
				urlConn.connect();

				OutputStreamWriter osw = new OutputStreamWriter(urlConn.getOutputStream());
				osw.write(toJson());
				osw.close();

				if (urlConn.getResponseCode() != 200) {
					logger.debug("Erro " + urlConn.getResponseCode() + " ao enviar estatísticas para: " + statURL);
				}

			} catch (MalformedURLException e) {
				logger.warn(e.getMessage());
			} catch (ProtocolException e) {
				logger.warn(e.getMessage());
			} catch (IOException e) {
				logger.warn(e.getMessage());
			}
		}
	}

	public boolean isCollecting() {
		return collecting;
	}

	public void setCollecting(boolean collecting) {
		this.collecting = collecting;
	}

	public String getAgent() {
		return agent;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSo() {
		return so;
	}

	public void setSo(String so) {
		this.so = so;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getCaURL() {
		return caURL;
	}

	public void setCaURL(String caURL) {
		this.caURL = caURL;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSignaturePolicy() {
		return signaturePolicy;
	}

	public void setSignaturePolicy(String signaturePolicy) {
		this.signaturePolicy = signaturePolicy;
	}

	public long getLengthOriginalContent() {
		return lengthOriginalContent;
	}

	public void setLengthOriginalContent(long lengthOriginalContent) {
		this.lengthOriginalContent = lengthOriginalContent;
	}

	public long getLengthSignature() {
		return lengthSignature;
	}

	public void setLengthSignature(long lengthSignature) {
		this.lengthSignature = lengthSignature;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public boolean isWeb() {
		return isWeb;
	}

	public void setWeb(boolean isWeb) {
		this.isWeb = isWeb;
	}

	/**
	 * Allows sending on a background thread, e.g. new Thread(statistics).start(), so the network
	 * call does not block the caller.
	 */
	@Override
	public void run() {
		doCollect();
	}
}
