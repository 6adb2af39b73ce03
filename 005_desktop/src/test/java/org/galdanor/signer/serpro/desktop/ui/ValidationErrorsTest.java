/*
 * Checks what "Validar Assinatura" and "Validar Carimbo do Tempo" tell the user. Each case runs a
 * validation with scripted file choices and collects the dialog text. An unsigned PDF and an
 * unsigned XML must get "no signature" messages, and the PDF must get a "no timestamp" message.
 * Choosing nothing must report a cancel, and no verification screen may remain open.
 */
package org.galdanor.signer.serpro.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.galdanor.signer.serpro.desktop.Dialogs;
import org.galdanor.signer.serpro.desktop.TestDesktop;
import org.galdanor.signer.serpro.desktop.UiFunctions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** "Validar Assinatura" and "Validar Carimbo do Tempo" on files that hold none, and when the user gives up. */
class ValidationErrorsTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestDesktop.setUp("user.lcr.cache=false\n");
    }

    /**
     * Runs one validation with these files offered to the chooser and returns all the dialog text
     * collected while it ran.
     */
    static String dialogs(TestDesktop.Action validation, File... chosen) throws Throwable {
        try (Dialogs dialogs = new Dialogs(chosen)) {
            validation.run();
            return dialogs.all();
        }
    }

    @Test
    void unsignedFilesAndCancelAreToldToTheUser() throws Throwable {
        // A plain PDF from TestDesktop.pdf, holding no signature.
        File pdf = TestDesktop.pdf("simples.pdf").toFile();
        Path xml = TestDesktop.file("dados.xml", "<dados><a>1</a></dados>".getBytes(StandardCharsets.UTF_8));
        TestDesktop.Action validate = () -> new UiFunctions().validate();
        String seen = dialogs(validate, pdf);
        assertTrue(seen.contains("O arquivo PDF selecionado não contém nenhuma assinatura"), seen);
        seen = dialogs(validate, xml.toFile());
        assertTrue(seen.contains("O arquivo XML selecionado não contém nenhuma assinatura"), seen);
        // The timestamp validation is given the same unsigned PDF.
        seen = dialogs(() -> new UiFunctions().validateTimeStamp(), pdf);
        assertTrue(seen.contains("O arquivo PDF selecionado não contém nenhum Carimbo do Tempo"), seen);
        // With no file supplied, the chooser gets no answer, so the user is treated as having
        // cancelled.
        seen = dialogs(validate);
        assertTrue(seen.contains("Ação cancelada pelo usuário"), seen);
        assertTrue(TestDesktop.closeVerificationScreen().isEmpty()); // no verification screen came up
    }
}
