/*
 * Signs a file with a SoftHSM2 token instead of the certificate file, and the PIN is typed into
 * the program's PIN dialog through Dialogs. useTheToken points the settings at the SoftHSM2
 * library and rebuilds the token with a script before each test. A signature that succeeds is
 * checked with CommonsTest.verifiedSigners.
 */
package org.galdanor.signer.serpro.desktop.ui.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.galdanor.signer.serpro.desktop.Dialogs;
import org.galdanor.signer.serpro.desktop.TestDesktop;
import org.galdanor.signer.serpro.desktop.UiFunctions;
import org.junit.jupiter.api.Test;

/**
 * "Assinar Arquivo" with the token (SoftHSM2) of the driver chosen in "Carregar Driver", its PIN typed into the
 * program's PIN dialog.
 */
class TokenSignatureTest {

    /**
     * Turns the certificate-file option off and the driver option on. A test's own keys are
     * appended after these lines.
     */
    private static void useTheToken(String settings) throws Exception {
        TestDesktop.setUp("user.lcr.cache=false\nuser.certificate.file.status=false\nuser.driver.path.status=true\n"
                + "user.driver.file.path=/usr/lib/softhsm/libsofthsm2.so\n" + settings);
        // The token is built in the folder holding the SoftHSM2 configuration named by
        // SOFTHSM2_CONF. A nonzero exit from the script fails the test before any signing starts.
        String folder = Paths.get(System.getenv("SOFTHSM2_CONF")).getParent().toString();
        assertEquals(0, new ProcessBuilder("bash", "../stubs/softhsm/make-token.sh", folder).start().waitFor());
    }

    @Test
    void signFileWithTheToken() throws Throwable {
        useTheToken("");
        Path file = TestDesktop.file("token.txt", CommonsTest.CONTENT);
        try (Dialogs dialogs = new Dialogs(file.toFile()).pin("123456")) {
            new UiFunctions().sign(null);
            assertTrue(dialogs.all().contains("Digite o PIN do token DriverLocal") && dialogs.all().contains("Sucesso"),
                    dialogs::all);
        }
        assertEquals(1, CommonsTest.verifiedSigners(Paths.get(file + ".p7s"), CommonsTest.CONTENT));
    }

    @Test
    void aWrongPinIsAnErrorNotACancel() throws Throwable {
        // With logoff on, the wrong PIN is really checked against the token rather than passing
        // through a session left open by another test.
        useTheToken("user.logoff.token=true\n"); // the token's session of another test ends first
        Path file = TestDesktop.file("wrong-pin.txt", CommonsTest.CONTENT);
        // A PIN other than the token's, so the login fails.
        try (Dialogs dialogs = new Dialogs(file.toFile()).pin("654321")) {
            new UiFunctions().sign(null);
            // The failure must read as an incorrect PIN and never as a cancel; the missing .p7s
            // afterwards shows nothing was signed.
            assertTrue(dialogs.all().contains("PIN incorreto") && !dialogs.all().contains("cancel"), dialogs::all);
        }
        assertFalse(Files.exists(Paths.get(file + ".p7s")));
    }
}
