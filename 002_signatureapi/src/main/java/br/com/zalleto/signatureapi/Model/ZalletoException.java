/*
 * Unchecked exception whose message is also kept in a field returned by getError.
 */
package br.com.zalleto.signatureapi.Model;

public class ZalletoException extends RuntimeException {
    private String error;


    public ZalletoException(String message) {
        super(message);
        this.error = message;
    }

    public String getError() {
        return error;
    }
}
