package br.com.zalleto.signatureapi.DTO.measurementDTO;

/** A point in the client's page coordinates (origin at the top left, y growing downward). */
public class PointDTO {
    private float x;
    private float y;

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
}
