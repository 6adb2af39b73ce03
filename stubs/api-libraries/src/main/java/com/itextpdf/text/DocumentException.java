package com.itextpdf.text;

/**
 * Stands in for iText 5's com.itextpdf.text.DocumentException (iText is AGPL and is not used): the REST API only names
 * this checked exception, in the catch of its PDF compression.
 */
public class DocumentException extends Exception {

    public DocumentException(String message) {
        super(message);
    }
}
