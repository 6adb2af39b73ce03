/*
 * Exercises the secure-files window: exporting a public key from the SoftHSM2 token, and
 * protecting a file for a public key, then opening it again. The public key comes from the PKCS#12
 * test keystore on the classpath and is written to a .puk file by EncrypDecrypt. Dialogs supplies
 * the file choices, and the PIN where the token is used. The protected output is checked both for
 * hiding the plaintext and for restoring it byte for byte.
 */
package org.galdanor.signer.serpro.desktop.ui.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.galdanor.signer.serpro.desktop.Dialogs;
import org.galdanor.signer.serpro.desktop.TestDesktop;
import org.galdanor.signer.serpro.desktop.crypto.EncrypDecrypt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Arquivos Seguros: a file protected for the owner of a public key is opened again with that owner's key. */
class SelectActionTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestDesktop.setUp("user.lcr.cache=false\n");
    }

    @Test
    void publicKeyIsExportedFromTheToken() throws Throwable {
        String folder = Paths.get(System.getenv("SOFTHSM2_CONF")).getParent().toString();
        // Rebuilds the token before the export, so the key is read from a newly made token.
        assertEquals(0, new ProcessBuilder("bash", "../stubs/softhsm/make-token.sh", folder).start().waitFor());
        try (Dialogs dialogs = new Dialogs().pin("123456")) {
            SelectAction.getInstance(true).exportPublicKey();
            assertTrue(dialogs.all().contains("Chave pública gravada em"), dialogs::all);
        }
    }

    @Test
    void protectedFileOpensWithTheRecipientsKey() throws Throwable {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("pki/signer.p12")) {
            keyStore.load(in, "123456".toCharArray());
        }
        byte[] content = "dados sigilosos".getBytes(StandardCharsets.UTF_8);
        Path file = TestDesktop.file("sigiloso.txt", content);
        // Writes the certificate's encoded public key to a .puk file beside the content and gives
        // back its path.
        Path publicKey = Paths.get(new EncrypDecrypt().generateSignatureCertificateFile(
                keyStore.getCertificate("signer").getPublicKey().getEncoded(),
                file.resolveSibling("_public_key.puk").toString()));

        SelectAction window = SelectAction.getInstance(true);
        try (Dialogs dialogs = new Dialogs(publicKey.toFile(), file.toFile())) {
            // The key file is chosen first and the file to protect second. The holder's name in
            // the dialogs shows which certificate's key was used.
            window.protect();
            assertTrue(dialogs.all().contains("FULANO DE TAL DA SILVA") && dialogs.all().contains("Sucesso"), dialogs::all);
        }
        Path protectedFile = Paths.get(file + ".seguro");
        // Read as ISO-8859-1 so every byte maps to one char. The plaintext word must not appear
        // anywhere in the protected file.
        assertFalse(new String(Files.readAllBytes(protectedFile), StandardCharsets.ISO_8859_1).contains("sigilosos"));

        // The original is removed, so opening has to recreate it from the protected file alone.
        Files.delete(file);
        try (Dialogs dialogs = new Dialogs(protectedFile.toFile())) {
            window.open();
            assertTrue(dialogs.all().contains("Arquivo gerado em"), dialogs::all);
        }
        // Opening writes the content back under the original name, identical to what was
        // protected.
        assertArrayEquals(content, Files.readAllBytes(file));
    }
}
