/*
 * Covers the long-term signature window: detached, attached and batch signatures made from its
 * tiles, each expected to carry the RV policy. Each step shows the window with getInstance(true),
 * clicks a tile with scripted dialogs, and reads back the success text. The test checks whether
 * content is attached by parsing the .p7s with Bouncy Castle. It then looks for the PA_AD_RV
 * policy on the validation screen, and finally expects the PDF tile to be disabled.
 */
package org.galdanor.signer.serpro.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JLabel;

import org.bouncycastle.cms.CMSSignedData;
import org.galdanor.signer.serpro.desktop.Dialogs;
import org.galdanor.signer.serpro.desktop.TestDesktop;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** "Assinaturas de Longa Duração" from the tray menu: signatures with the validation references policy (RV). */
class LongTermSignatureTest {

    /**
     * UTF-8 bytes of the text signed in every case.
     */
    static final byte[] CONTENT = "laudo técnico".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void setUp() throws Exception {
        TestDesktop.setUp("user.lcr.cache=false\n");
    }

    @Test
    void attachedFileAndBatchAreSignedWithTheRvPolicy() throws Throwable {
        // The window is kept so that its PDF tile can be checked at the end.
        ValidationTypeOptions window = ValidationTypeOptions.getInstance(true);
        Path attached = TestDesktop.file("ata.txt", CONTENT);
        // clickTile shows the window, clicks the labelled tile with these dialogs, and returns
        // every dialog text seen.
        String dialogs = TestDesktop.clickTile(window, "Assinatura Atachada", new Dialogs(attached.toFile()));
        assertTrue(dialogs.contains("Assinatura gerada com sucesso"), dialogs);
        // A non-null signed content means the data is embedded in the .p7s.
        assertNotNull(new CMSSignedData(Files.readAllBytes(Paths.get(attached + ".p7s"))).getSignedContent());

        Path file = TestDesktop.file("laudo.txt", CONTENT);
        dialogs = TestDesktop.clickTile(ValidationTypeOptions.getInstance(true), "Assinar Arquivo", new Dialogs(file.toFile()));
        assertTrue(dialogs.contains("Assinatura gerada com sucesso"), dialogs);
        // Null signed content: after the attached signature, "Assinar Arquivo" produces a detached
        // one again.
        assertNull(new CMSSignedData(Files.readAllBytes(Paths.get(file + ".p7s"))).getSignedContent()); // detached again
        String screen = TestDesktop.validationScreen(Paths.get(file + ".p7s"), file);
        // The policy name on the screen shows the signature was made under the RV policy.
        assertTrue(screen.contains("Validação com sucesso!") && screen.contains("PA_AD_RV"), screen);

        Path first = TestDesktop.file("parecer.txt", CONTENT);
        Path second = TestDesktop.file("anexo.txt", CONTENT);
        // The batch tile uses the option label to choose detached signatures for both files.
        dialogs = TestDesktop.clickTile(ValidationTypeOptions.getInstance(true), "Assinar em Lote",
                new Dialogs(first.toFile(), second.toFile()).option("Assinaturas desanexadas"));
        assertTrue(dialogs.contains("2 arquivos assinados"), dialogs);
        screen = TestDesktop.validationScreen(Paths.get(second + ".p7s"), second);
        assertTrue(screen.contains("Validação com sucesso!") && screen.contains("PA_AD_RV"), screen);
        assertFalse(TestDesktop.component(window, JLabel.class, "Assinar PDF").isEnabled()); // RV is not for PDF
    }
}
