package br.com.zalleto.signatureapi.DTO.measurementDTO;

/** A page as the client shows it: its 1-based index and the width and height it is drawn at. */
public class PageDTO {
    private int index;
    private float width;
    private float height;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }
}
