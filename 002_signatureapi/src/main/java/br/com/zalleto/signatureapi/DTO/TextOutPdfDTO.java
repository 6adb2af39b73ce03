package br.com.zalleto.signatureapi.DTO;

/**
 * Text to write on a PDF (contentPath, changed in place). Text out: at (x, y) in points from the top left of the
 * 1-based page. Signature link: the text at the top of every page, linked to link.
 */
public class TextOutPdfDTO {
    private String contentPath;
    private String text;
    private String link;
    private int page;
    private float x;
    private float y;
    private float fontSize = 10;

    public String getContentPath() {
        return contentPath;
    }

    public void setContentPath(String contentPath) {
        this.contentPath = contentPath;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }
}
