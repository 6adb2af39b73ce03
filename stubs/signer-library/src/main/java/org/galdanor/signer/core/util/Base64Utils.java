/* Stand-in for the outside signer library (see README.md, "Stand-ins"): standard Base64. */
package org.galdanor.signer.core.util;

import java.util.Base64;

public final class Base64Utils {

    private Base64Utils() {
    }

    /** Line breaks in the input are allowed. */
    public static byte[] base64Decode(String data) {
        return Base64.getMimeDecoder().decode(data);
    }

    public static String base64Encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
