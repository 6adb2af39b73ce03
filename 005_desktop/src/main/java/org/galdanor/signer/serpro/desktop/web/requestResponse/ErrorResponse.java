/*
 * Builds the JSON error answer, echoing the request id so the sender can match the error to its
 * message.
 */
package org.galdanor.signer.serpro.desktop.web.requestResponse;

import com.google.gson.Gson;

/**
 * The answer sent when a message could not be carried out: {"requestId":..,"error":..}.
 */
public class ErrorResponse {

    private String requestId;
    private String error;

    public ErrorResponse(Request request, String error) {
        // A null request gives a null id.
        this.requestId = request == null ? null : request.getRequestId();
        this.error = error;
    }

    public ErrorResponse(Request request, Throwable error) {
        // Falls back to toString when the throwable has no message.
        this(request, error.getMessage() == null ? error.toString() : error.getMessage());
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
