/*
 * Mutable holder for a list of strings and three strings, each with a plain getter and setter,
 * with no validation or defaults, so unset fields read null.
 */
package br.com.zalleto.signatureapi.DTO;

import java.util.List;

public class MergePdfDTO {
    private List<String> pdfs;
    private String pdfFinal;
    private String htmlInicial;
    private String pdfData;

    public List<String> getPdfs() {
        return pdfs;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list show through
     * getPdfs.
     */
    public void setPdfs(List<String> pdfs) {
        this.pdfs = pdfs;
    }

    public String getPdfFinal() {
        return pdfFinal;
    }

    public void setPdfFinal(String pdfFinal) {
        this.pdfFinal = pdfFinal;
    }

    public String getHtmlInicial() {
        return htmlInicial;
    }

    public void setHtmlInicial(String htmlInicial) {
        this.htmlInicial = htmlInicial;
    }

    public String getPdfData() {
        return pdfData;
    }

    public void setPdfData(String pdfData) {
        this.pdfData = pdfData;
    }
}
