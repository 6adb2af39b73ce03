/*
 * Fixed set of annotation kinds, each pairing a numeric code with a display label, looked up by
 * code through of.
 */
package br.com.zalleto.signatureapi.enums;

public enum AnnotationType {
    FREE_TEXT(3, "FreeText"),
    HIGH_LIGHT(15, "HighLight"),
    INK(9, "INK");

    private final Integer id;
    private final String descricao;

    AnnotationType(final Integer id, final String descricao) {
        this.id = id;
        this.descricao = descricao;
    }

    public static AnnotationType of(final Integer codigo) {
        for (AnnotationType value : values()) {
            if (value.getId().equals(codigo)) {
                return value;
            }
        }

        // Null and unmatched codes both end here, so of(99) returns FREE_TEXT rather than failing.
        return FREE_TEXT;
    }

    public Integer getId() {
        return id;
    }

    public String getDescricao() {
        return descricao;
    }
}
