package org.galdanor.signer.serpro.desktop.web.requestResponse;

/**
 * What every command answer carries: the request id it answers, and whether the user cancelled or an error
 * occurred.
 */
public class Response {

    private String requestId = "";
    private boolean actionCanceled;
    private boolean hasError;

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean getActionCanceled() {
        return actionCanceled;
    }

    public void setActionCanceled(boolean actionCanceled) {
        this.actionCanceled = actionCanceled;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }
}
