/*
 * Checks PDF and file timestamps made by the program, first with its own verifier classes and then
 * through the timestamp validation screen. validateTimeStamp runs the menu's validation with the
 * given files as the dialog choices and returns the screen text. For the PDF,
 * PdfSignatureTest.addPage appends a page after stamping, which the screen must report as an
 * incremental change.
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.galdanor.signer.serpro.desktop.Dialogs;
import org.galdanor.signer.serpro.desktop.TestDesktop;
import org.galdanor.signer.serpro.desktop.UiFunctions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The timestamp functions (file timestamp, PDF timestamp) and "Validar Carimbo do Tempo". */
class TimestampTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestDesktop.setUp("user.lcr.cache=false\n");
    }

    static String validateTimeStamp(Path... chosen) throws Throwable {
        // The files are the dialog answers in order: for a file stamp, the stamp first and then
        // the file it covers.
        return TestDesktop.verificationScreen(() -> new UiFunctions().validateTimeStamp(), chosen);
    }

    @Test
    void pdfTimestampIsAcceptedByTheVerifier() throws Throwable {
        Path pdf = TestDesktop.pdf("relatorio.pdf");
        // The classes are first used directly, so the stamped copy is verified before the menu
        // path.
        TimestampPDF stamped = new TimestampPDF(pdf.toString());
        VerifyPDFTimeStamp verify = new VerifyPDFTimeStamp(stamped.getStampedPath());
        assertTrue(verify.testSignature());
        assertNotNull(verify.verifyTimeStamp());

        // from the menu: the stamped file takes the original's place
        try (Dialogs dialogs = new Dialogs(pdf.toFile()).no()) {
            new UiFunctions().pdfTimestamp();
            assertTrue(dialogs.all().contains("Arquivo gerado com sucesso"), dialogs::all);
        }
        // The stamped file has taken the original's place, so validating the original path checks
        // the stamp.
        String screen = validateTimeStamp(pdf);
        assertTrue(screen.contains("Validação com sucesso!") && screen.contains("Carimbo do tempo emitido em"), screen);

        // A page added after stamping must make the same validation fail and name the incremental
        // modification.
        PdfSignatureTest.addPage(pdf.toFile());
        screen = validateTimeStamp(pdf);
        assertTrue(screen.contains("Assinaturas inválidas") && screen.contains("modificação incremental"), screen);
    }

    @Test
    void fileTimestampIsValidForItsFileOnly() throws Throwable {
        Path file = TestDesktop.file("planilha.csv", "a;b;c".getBytes(StandardCharsets.UTF_8));
        try (Dialogs dialogs = new Dialogs(file.toFile())) {
            new UiFunctions().fileTimestamp();
            assertTrue(dialogs.all().contains("Carimbo do tempo gerado com sucesso"), dialogs::all);
        }
        // The stamp is written beside the file with .timestamp.p7s appended to its full name.
        Path stamp = file.resolveSibling("planilha.csv.timestamp.p7s");
        assertTrue(Files.exists(stamp));
        String screen = validateTimeStamp(stamp, file);
        assertTrue(screen.contains("Validação com sucesso!"), screen);
        Path other = TestDesktop.file("outra.csv", "x".getBytes(StandardCharsets.UTF_8));
        // The same stamp paired with a different file must fail, because it covers only the first
        // file's bytes.
        screen = validateTimeStamp(stamp, other);
        assertTrue(screen.contains("Assinaturas inválidas"), screen);
    }
}
