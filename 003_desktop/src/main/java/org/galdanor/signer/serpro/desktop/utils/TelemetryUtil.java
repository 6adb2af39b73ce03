package org.galdanor.signer.serpro.desktop.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.serpro.desktop.AppVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilitário de telemetria (erro / stack trace) usado na "escuta de erros".
 *
 * <p>
 * Endpoint resolvido por variável de ambiente ou a partir de "urlStatistics" do
 * agent-desktop.properties.
 */
public final class TelemetryUtil {

    /**
     * Local logging always happens here; whether anything leaves the machine is decided later, per
     * call, by telemetryConsentida().
     */
    private static final Logger log = LoggerFactory.getLogger(TelemetryUtil.class);

    // Bundle de configuração do agente
    private static final ResourceBundle resourceBundle = ResourceBundle.getBundle("agent-desktop");

    // Endpoint de telemetria de eventos
    private static String URL_ERRORS;

    static {
        // 1ª Prioridade: Override por Variável de Ambiente
        String env = System.getenv("SERPRO_TELEMETRIA_URL");
        // A non-blank environment value is used exactly as given, with no path appended; only the
        // properties route builds the path below.
        if (env != null && !env.trim().isEmpty()) {
            URL_ERRORS = env;
        } else {
            String defaultURL = "https://telemetry.signer.example/telemetria/v1/eventos";
            String base = "";
            try {
                // A missing bundle key must not abort class initialisation, so any failure falls
                // back to an empty base and thus to the default endpoint.
                base = resourceBundle.getString("urlStatistics");
            } catch (Throwable t) {
                base = "";
            }
            if (base != null && !base.trim().isEmpty()) {
                // Any base containing this host marker maps to the fixed default URL, whatever
                // path the base itself carries.
                if (base.contains("signer.example")) {
                    URL_ERRORS = "https://telemetry.signer.example/telemetria/v1/eventos";
                } else if (base.endsWith("/")) {
                    URL_ERRORS = base + "telemetria/v1/eventos";
                } else {
                    URL_ERRORS = base + "/telemetria/v1/eventos";
                }
            } else {
                URL_ERRORS = defaultURL;
            }
        }

        // Flag de auto-teste para forçar exceção de classe STATIC no boot
        if ("true".equals(System.getProperty("simulate.telemetry.fail"))) {
            // Thrown from the static initialiser, this surfaces as ExceptionInInitializerError on
            // first use, and every later use of the class fails with NoClassDefFoundError.
            throw new RuntimeException("Simulated telemetry runtime error");
        }

        // Flag de auto-teste para forçar exceção de classe STATIC no boot
        if ("true".equals(System.getProperty("simulate.telemetry.fail"))) {
            throw new RuntimeException("Simulated telemetry runtime error");
        }
    }
	
    private TelemetryUtil() {
    }

    // Arquivo de consentimento, relativo ao home do usuário
    private static final String CONSENT_FILE = ".serpro/telemetry.json";
    // Variável de ambiente que DESLIGA a telemetria
    private static final String ENV_DESLIGA = "SERPRO_SEM_TELEMETRIA";

    /**
     * Retorna {@code true} somente se o usuário explicitamente consentiu o envio de
     * telemetria (arquivo {@code ~/.serpro/telemetry.json} existe com
     * {@code "consentido":true}) E não houve desligamento por variável de ambiente.
     * O padrão (sem arquivo, sem consentimento) é <b>NÃO enviar</b>.
     */
    public static boolean telemetryConsentida() {
        // Desligamento global via variável de ambiente
        String desligada = System.getenv(ENV_DESLIGA);
        // Only "true", in any case and with surrounding spaces ignored, disables; any other value
        // leaves the decision to the consent file.
        if (desligada != null && desligada.trim().equalsIgnoreCase("true")) {
            return false;
        }

        String home = System.getProperty("user.home");
        if (home == null || home.trim().isEmpty()) {
            return false;
        }

        // The path is resolved under user.home, e.g. "/home/u" gives
        // "/home/u/.serpro/telemetry.json".
        File arquivo = new File(home, CONSENT_FILE);
        if (!arquivo.isFile()) {
            return false; // padrão: sem consentimento
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(arquivo))) {
            JsonObject consent = JsonParser.parseReader(reader).getAsJsonObject();
            // A missing key means no consent; a file that is not a JSON object, or a value Gson
            // cannot read as boolean, throws into the catch and also means no consent.
            return consent.has("consentido") && consent.get("consentido").getAsBoolean();
        } catch (Exception e) {
            log.debug("Consentimento de telemetria ilegível em {}: {}", arquivo, e.getMessage());
            return false;
        }
    }

    /**
     * Envia o trace do erro para a URL de telemetria. Executa em thread de background
     * (daemon) para não travar a thread de exceção.
     * <p>
     * Só envia se {@link #telemetryConsentida()} retornar true; caso contrário apenas
     * registra em log local e não há nenhuma conexão de rede.
     *
     * @param context contexto do erro
     * @param message mensagem de erro a ser enviada
     * @param throwable exceção associada (pode ser null/catch sem exceção)
     */
    public static void sendError(final String context, final String message, final Throwable throwable) {
        // Without a real exception a placeholder is created here, so both the log and the payload
        // still carry the stack of the calling site.
        final Throwable finalThrowable = (throwable != null) ? throwable : new Exception("Captura de Rastreamento (Sem Exceção)");

        // Logged before the consent check, so the local record exists whether or not anything is
        // sent.
        log.error("[Telemetria] {} - {}", context, message, finalThrowable);

        if (!telemetryConsentida()) {
            log.debug("Telemetria de erro suprimida: sem consentimento registrado.");
            return;
        }

        Thread sender = new Thread(new Runnable() {
            @Override
			public void run() {
                doSend(context, message, finalThrowable);
            }
        });
        // Daemon, so a pending upload never keeps the JVM alive at exit; a send still running then
        // is dropped.
        sender.setDaemon(true);
        sender.setName("telemetry-error-sender");
        sender.start();
    }

    /**
     * Monta o JSON e faz o POST na rota {@code /telemetria/v1/eventos}.
     */
    private static void doSend(String context, String errorMessage, Throwable throwable) {
        HttpURLConnection conn = null;
        try {
            // Hook de teste opcional: permite apontar para um servidor de teste local.
            String endpoint = System.getProperty("telemetry.override.endpoint");
            // A non-blank system property takes precedence over the endpoint computed at class
            // load.
            if (endpoint == null || endpoint.trim().isEmpty()) {
                endpoint = URL_ERRORS;
            }
            URL url = new URL(endpoint);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Milliseconds: 15 s per read, 10 s to connect.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(10000);
            conn.connect();

            OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            try {
                osw.write(buildPayload(context, errorMessage, throwable));
            } finally {
                osw.close();
            }

            // Reading the code completes the exchange; only 200 and 201 count as delivered, any
            // other code is only logged.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK
                    || responseCode == HttpURLConnection.HTTP_CREATED) {
                log.debug("Telemetria enviada, HTTP {}", responseCode);
            } else {
                log.debug("Servidor de telemetria retornou HTTP {}", responseCode);
            }
        } catch (MalformedURLException e) {
            log.debug("URL de telemetria inválida: {}", e.getMessage());
        } catch (IOException e) {
            log.debug("Falha ao enviar telemetria: {}", e.getMessage());
        } catch (Exception e) {
            log.debug("Erro inesperado ao enviar telemetria: {}", e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Monta o payload no formato:
     * {@code {"evento": "{...JSON stringificado...}", "timestamp": ...}}.
     * O campo {@code evento} é uma STRING que contém o JSON serializado de um objeto
     * com os campos padrão de erro (version, so, osName, osVersion, osArch, context,
     * message, exceptionClass, exceptionMessage, stackTrace, timestamp), além dos
     * objetos app, sistema e hardware.
     */
    private static String buildPayload(String context, String errorMessage, Throwable throwable) {
        // Objeto-evento com os campos padrão de erro.
        JsonObject evento = new JsonObject();
        evento.addProperty("version", AppVersion.version);

        String so = "";
        try {
            so = Configuration.getInstance().getSO().toLowerCase();
        } catch (Throwable ignored) {
        }
        evento.addProperty("so", so);

        evento.addProperty("osName", System.getProperty("os.name", ""));
        evento.addProperty("osVersion", System.getProperty("os.version", ""));
        evento.addProperty("osArch", System.getProperty("os.arch", ""));

        evento.addProperty("context", (context != null) ? context : "");
        String msgLimit = (errorMessage != null) ? errorMessage : "";
        // A 2500-character message becomes its first 2000 characters followed by "...
        // [TRUNCATED]".
        if (msgLimit.length() > 2000) {
            msgLimit = msgLimit.substring(0, 2000) + "... [TRUNCATED]";
        }
        evento.addProperty("message", msgLimit);
        evento.addProperty("exceptionClass", (throwable != null) ? throwable.getClass().getName() : "");
        String excMsg = "";
        if (throwable != null) {
            excMsg = throwable.getMessage();
            // toString gives at least the class name when the message is null or blank.
            if (excMsg == null || excMsg.trim().isEmpty()) {
                excMsg = throwable.toString();
            }
        }
        evento.addProperty("exceptionMessage", excMsg);
        String st = (throwable != null) ? getStackTrace(throwable) : "";
        // Same cap for the stack trace: the first 10000 characters, then a truncation marker line.
        if (st.length() > 10000) {
            st = st.substring(0, 10000) + "\n... [TRUNCATED]";
        }
        evento.addProperty("stackTrace", st);
        evento.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));

        JsonObject root = new JsonObject();
        // O campo "evento" é um JSON STRINGIFICADO do objeto acima.
        root.addProperty("evento", evento.toString());
        // A second clock read, so this can differ by a few milliseconds from the timestamp inside
        // evento.
        root.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));

        // Campos de aplicação, sistema e hardware.
        JsonObject app = new JsonObject();
        app.addProperty("nome", "assinador-serpro");
        app.addProperty("versao", AppVersion.version);
        root.add("app", app);

        JsonObject sistema = new JsonObject();
        sistema.addProperty("nome", System.getProperty("os.name", ""));
        sistema.addProperty("versao", System.getProperty("os.version", ""));
        sistema.addProperty("kernel", System.getProperty("os.version", ""));
        sistema.addProperty("arch", System.getProperty("os.arch", ""));
        root.add("sistema", sistema);

        JsonObject hardware = new JsonObject();
        String cpuModel = "";
        try {
            // These /proc files exist only on Linux; elsewhere the CPU model stays empty.
            Path p = Paths.get("/proc/cpuinfo");
            if (Files.exists(p)) {
                for (String line : Files.readAllLines(p)) {
                    // Only the first "model name" line is used; on multi-core machines it repeats
                    // once per core.
                    if (line.toLowerCase().startsWith("model name")) {
                        int idx = line.indexOf(':');
                        if (idx >= 0) {
                            cpuModel = line.substring(idx + 1).trim();
                        }
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {}
        hardware.addProperty("modelo_cpu", cpuModel);
        hardware.addProperty("nucleos_cpu", Runtime.getRuntime().availableProcessors());

        long memoriaMb = 0L;
        try {
            Path pm = Paths.get("/proc/meminfo");
            if (Files.exists(pm)) {
                for (String line : Files.readAllLines(pm)) {
                    if (line.startsWith("MemTotal:")) {
                        String[] parts = line.split("\\s+");
                        if (parts.length >= 2) {
                            // MemTotal is in kB: "MemTotal: 16315000 kB" gives 15932 MB after
                            // integer division.
                            long kb = Long.parseLong(parts[1]);
                            memoriaMb = kb / 1024L;
                        }
                        break;
                    }
                }
            } else {
                // Without /proc/meminfo the current JVM heap size is reported instead, so
                // memoria_mb means something different by platform.
                memoriaMb = Runtime.getRuntime().totalMemory() / (1024L * 1024L);
            }
        } catch (Throwable ignored) {
            // Same heap fallback when reading or parsing meminfo fails.
            memoriaMb = Runtime.getRuntime().totalMemory() / (1024L * 1024L);
        }
        hardware.addProperty("memoria_mb", memoriaMb);
        root.add("hardware", hardware);

        return root.toString();
    }

    /**
     * Retorna o stack trace completo da exceção como texto.
     */
    private static String getStackTrace(Throwable throwable) {
        // printStackTrace also writes causes and suppressed exceptions, so the text can be long;
        // the caller caps it.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        pw.close();
        return sw.toString();
    }	
}
