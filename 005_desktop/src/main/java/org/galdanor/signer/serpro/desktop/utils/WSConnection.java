/*
 * Connects as a WebSocket client to a running signer and, once connected, sends a single tools
 * command, logs the first text reply and closes the connection normally. connect waits only for
 * the handshake, at most ten seconds; the send, reply and close happen later on the client's
 * threads through the listener.
 */
package org.galdanor.signer.serpro.desktop.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A WSS client of a running signer: the open-tools endpoint sends it the tools command, so that it opens its tools
 * window.
 */
public class WSConnection {

    private static final Logger logger = LoggerFactory.getLogger(WSConnection.class);

    public WebSocket.Listener getOpenToolsEndpoint() {
        return new WebSocket.Listener() {
            @Override
            public void onOpen(WebSocket webSocket) {
                webSocket.sendText("{\"command\":\"tools\"}", true);
                // Without this request the listener receives no incoming messages, and onText
                // would never run.
                webSocket.request(1);
            }

            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                logger.info("Resposta do Assinador: " + data);
                return webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "");
            }
        };
    }

    public void connect(WebSocket.Listener endpoint, String wsUrl) throws Exception {
        HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(wsUrl), endpoint).get(10,
                TimeUnit.SECONDS);
    }
}
