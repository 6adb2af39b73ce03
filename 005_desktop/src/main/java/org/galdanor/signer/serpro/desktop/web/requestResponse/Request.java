package org.galdanor.signer.serpro.desktop.web.requestResponse;

/**
 * A JSON message received by the local server. Every command request extends it; hostConnected is the Origin of
 * the page that sent it and hostConnectedPrefix the name of that page's theme ("" when the call comes from the
 * desktop).
 */
public class Request {

    private String command = "";
    private String requestId = "";
    private String hostConnected = "";
    private String hostConnectedPrefix = "";

    public String getCommand() {
        return command;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getHostConnected() {
        return hostConnected;
    }

    public void setHostConnected(String hostConnected) {
        this.hostConnected = hostConnected;
    }

    public String getHostConnectedPrefix() {
        return hostConnectedPrefix;
    }

    public void setHostConnectedPrefix(String hostConnectedPrefix) {
        this.hostConnectedPrefix = hostConnectedPrefix;
    }
}
