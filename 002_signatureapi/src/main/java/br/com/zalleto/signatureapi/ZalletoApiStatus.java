/*
 * Holds one shared status record for the API: a start time fixed when the single instance is first
 * built, constant status and company strings, and a server name and version that callers fill in
 * later. The setters return the shared instance, so callers can chain them in one expression and
 * read it back through the getters.
 */
package br.com.zalleto.signatureapi;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class ZalletoApiStatus {

    private static ZalletoApiStatus instance = null;
    private String server;
    private String serverVersion;

    private final String serverStarted;
    private final String serverStatus = "online";
    private final String companyName = "Exemplo Sistemas Ltda";

    private ZalletoApiStatus() {
        // Taken once, as text with a two-digit day and month, a four-digit year and 24-hour time,
        // in the JVM default time zone.
        this.serverStarted = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ZalletoApiStatus getInstance(){
        if(instance == null){
            instance = new ZalletoApiStatus();
        }
        return instance;
    }

    public String getServer() {
        return server;
    }

    public String getServerStatus() {
        return serverStatus;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getServerStarted() {
        return serverStarted;
    }

    public ZalletoApiStatus setServer(final String server) {
        this.server = server;
        // Returns the shared instance rather than this; since the constructor is private, they are
        // the same object, which lets setters be chained.
        return instance;
    }

    public ZalletoApiStatus setServerVersion(final String serverVersion) {
        this.serverVersion = serverVersion;
        return instance;
    }

}
