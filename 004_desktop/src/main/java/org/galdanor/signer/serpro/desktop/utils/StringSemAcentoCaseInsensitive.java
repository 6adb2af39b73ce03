/*
 * Wraps a string so that equality, hashing and substring checks ignore accents, letter case and
 * runs of whitespace, while toString still gives back the text as passed in. The normalized form
 * is computed once in the constructor, and equals, hashCode and contains all work on it.
 */
package org.galdanor.signer.serpro.desktop.utils;

import java.text.Normalizer;
import java.util.Locale;

public final class StringSemAcentoCaseInsensitive {

    private final String original;
    private final String normalizada;

    public StringSemAcentoCaseInsensitive(String s) {
        this.original = s;
        this.normalizada = normalizar(s);
    }

    /**
     * Example: "  São   Paulo " loses the combining tilde, has its spaces collapsed and trimmed,
     * and is lowercased to "sao paulo". A null input stays null.
     */
    private static String normalizar(String s) {
        if (s == null) return null;
        // Decompor acentos (NFD) e remover marcas combinadas (\p{M})
        String semAcento = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        // Normalizar espaços (único) e trim
        String colapsado = semAcento.replaceAll("\\s+", " ").trim();
        // Deixar case-insensitive
        return colapsado.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof StringSemAcentoCaseInsensitive other) {
            if (this.normalizada == null) return other.normalizada == null;
            return this.normalizada.equals(other.normalizada);
        }
        if (obj instanceof String otherString) {
            String normOther = normalizar(otherString);
            if (this.normalizada == null) return normOther == null;
            return this.normalizada.equals(normOther);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashing the normalized form keeps the hash in step with equals between two wrappers; a
        // null input hashes to 0.
        return normalizada == null ? 0 : normalizada.hashCode();
    }

    @Override
    public String toString() {
        return original;
    }

    /**
     * Both sides are normalized, so "PAULO" is found in "São Paulo". A null on either side gives
     * false, while a blank argument normalizes to "" and matches any non-null wrapper.
     */
    public boolean contains(String s) {
        if (s == null) return false;
        if (normalizada == null) return false;
        String norm = normalizar(s);
        if (norm == null) return false;
        return normalizada.contains(norm);
    }
}
