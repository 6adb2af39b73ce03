/*
 * Checks PinHandler as a login callback handler. When the Dialogs object supplies a PIN, the
 * handler shows a prompt with the action and certificate alias, and copies the PIN into the
 * PasswordCallback. When no PIN is supplied, the prompt is cancelled: handle throws an IOException
 * mentioning "cancelada" and the cancel flag is set.
 */
package org.galdanor.signer.serpro.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;

import org.galdanor.signer.serpro.desktop.Dialogs;
import org.junit.jupiter.api.Test;

/** The PIN dialog the token login calls back: the typed PIN goes to the login, cancelling stops it. */
class PinHandlerTest {

    @Test
    void pinIsHandedToTheLoginAndCancelStopsIt() throws Exception {
        // The second constructor argument is left null here.
        PinHandler handler = new PinHandler("Assinar Arquivo", null);
        handler.setCertificateAlias("Token de teste");
        PasswordCallback pin = new PasswordCallback("PIN", false);
        // The scripted dialogs answer the PIN prompt with "1234".
        try (Dialogs dialogs = new Dialogs().pin("1234")) {
            handler.handle(new Callback[] { pin });
            // The prompt text must name both the action passed to the constructor and the alias
            // set above.
            assertTrue(dialogs.all().contains("Assinar Arquivo") && dialogs.all().contains("Token de teste"), dialogs::all);
        }
        assertArrayEquals("1234".toCharArray(), pin.getPassword());
        assertFalse(handler.getActionCanceled());

        // With no PIN scripted, the prompt is left unanswered and the login is expected to be
        // cancelled.
        try (Dialogs dialogs = new Dialogs()) {
            IOException error = assertThrows(IOException.class, () -> handler.handle(new Callback[] { pin }));
            assertTrue(error.getMessage().contains("cancelada"));
        }
        // The handler records the cancellation, so callers can tell a cancel apart from a failed
        // login.
        assertTrue(handler.getActionCanceled());
    }
}
