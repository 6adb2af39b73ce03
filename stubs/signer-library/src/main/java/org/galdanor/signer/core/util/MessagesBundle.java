/* Stand-in for the outside signer library (see README.md, "Stand-ins"): the library's own messages. */
package org.galdanor.signer.core.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class MessagesBundle {

    private final ResourceBundle bundle = ResourceBundle.getBundle("org.galdanor.signer.core.util.messages");

    public String getString(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
