/*
 * Fixed set of measurement shapes pairing numeric codes with Portuguese display labels;
 * PolygonMeasureService resolves codes through of to choose how to draw each one.
 */
package br.com.zalleto.signatureapi.enums;

public enum MeasurementType {
    DISTANCE(1, "Distância"),
    CIRCLE_AREA(2, "Círculo"),
    POLYGON_AREA(3, "Polígono"),
    RECTANGLE_AREA(4, "Retângulo"),
    ARROW(5, "Seta"),
    LINE(6, "Linha");

    private final Integer id;
    private final String descricao;

    MeasurementType(final Integer id, final String descricao) {
        this.id = id;
        this.descricao = descricao;
    }

    public static MeasurementType of(final Integer codigo) {
        for (MeasurementType value : values()) {
            if (value.getId().equals(codigo)) {
                return value;
            }
        }

        // Null or unmatched codes yield DISTANCE, so an unknown code such as 9 is drawn as a plain
        // line.
        return DISTANCE;
    }

    public Integer getId() {
        return id;
    }

    public String getDescricao() {
        return descricao;
    }
}
