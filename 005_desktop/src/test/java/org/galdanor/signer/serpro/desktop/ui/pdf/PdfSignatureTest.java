/*
 * Signs PDFs as the page viewer does, then opens the validation screen on the result and checks
 * its text. sign builds either signer with the stamp on page 1 and returns the signed copy. The
 * tests cover a clean signature, a PBAD one, a page added after signing and bytes changed inside
 * the signed range. addPage is shared with TimestampTest for the same incremental change. setUp
 * sets the stamp setting used by every test here.
 */
package org.galdanor.signer.serpro.desktop.ui.pdf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.galdanor.signer.serpro.desktop.Dialogs;
import org.galdanor.signer.serpro.desktop.TestDesktop;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.services.VersionAndStatisticsService;

/**
 * "Assinar PDF" as the page viewer signs (SignerPDF, or SignerPDF_ITI with PBAD on), with the stamp showing CPF and
 * the NTP date, then "Validar Assinatura" on the result.
 */
class PdfSignatureTest {

    @BeforeAll
    static void setUp() throws Exception {
        TestDesktop.setUp("user.lcr.cache=false\nuser.pdf.stamp.config=3\n");
    }

    /** Signs the PDF as the page viewer does, with the stamp at (100, 100) of page 1; gives the signed file. */
    static Path sign(String name, boolean pbad) throws Exception {
        // The signed copy goes beside the source with -assinado added before the extension.
        Path pdf = TestDesktop.pdf(name + ".pdf");
        Path signed = pdf.resolveSibling(name + "-assinado.pdf");
        try (Dialogs dialogs = new Dialogs()) {
            // Constructing the signer performs the signing; nothing is called on it afterwards.
            if (pbad) {
                new SignerPDF_ITI(pdf.toString(), signed.toString(), 1, 100, 100, "RB");
            } else {
                new SignerPDF(pdf.toString(), signed.toString(), 1, 100, 100, "RB");
            }
            // Signing must finish without any dialog that mentions NTP.
            assertFalse(dialogs.all().contains("NTP"), dialogs::all);
        }
        return signed;
    }

    @Test
    void signedPdfWithStampIsValid() throws Throwable {
        // Counted before signing, so a record added by this signing can be seen.
        int records = VersionAndStatisticsService.records().size();
        String screen = TestDesktop.validationScreen(sign("oficio", false));
        assertTrue(screen.contains("Validação com sucesso!") && screen.contains("FULANO DE TAL DA SILVA"), screen);
        // Polls at most 50 times at 100 ms, about five seconds, then the assertion below decides.
        for (int i = 0; i < 50 && VersionAndStatisticsService.records().size() == records; i++) {
            Thread.sleep(100); // the statistics record goes on its own thread
        }
        assertTrue(VersionAndStatisticsService.records().size() > records);
    }

    @Test
    void pbadSignatureHasPadesPolicy() throws Throwable {
        String screen = TestDesktop.validationScreen(sign("pbad", true));
        // The policy shown on the screen is how the PBAD mode is told apart from the plain one.
        assertTrue(screen.contains("Validação com sucesso!") && screen.contains("PA_PAdES_AD_RB"), screen);
    }

    @Test
    void pageAddedAfterSigningIsReported() throws Throwable {
        Path signed = sign("alterado", false);
        addPage(signed.toFile());
        String screen = TestDesktop.validationScreen(signed);
        // A page appended after signing leaves the signature itself intact, but the screen must
        // flag the document as changed.
        assertTrue(screen.contains("Assinaturas inválidas") && screen.contains("Alteração no documento"), screen);
    }

    @Test
    void changedSignedBytesAreReportedWithTheSigner() throws Throwable {
        Path signed = sign("modificado", false);
        // changeSignedBytes alters bytes the signature covers. The validator must still name the
        // signer and report the document as modified.
        Files.write(signed, TestDesktop.changeSignedBytes(Files.readAllBytes(signed)));
        String screen = TestDesktop.validationScreen(signed);
        assertTrue(screen.contains("Assinaturas inválidas") && screen.contains("FULANO DE TAL DA SILVA")
                && screen.contains("HOLDER_ERROR_DOC_MODIFIED"), screen);
    }

    /** An incremental update that adds a page, as an editor would. */
    static void addPage(File pdf) throws Exception {
        // Saved into memory first because the document is still open on the same file while it is
        // written.
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        try (PDDocument document = PDDocument.load(pdf)) {
            document.addPage(new PDPage());
            // An incremental save writes only objects flagged as updated. Both the page tree and
            // the catalog are flagged so that the new page can be reached.
            document.getPages().getCOSObject().setNeedToBeUpdated(true);
            document.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
            document.saveIncremental(changed);
        }
        // The incremental output holds the whole original file with the update appended, and it
        // replaces the signed file on disk.
        Files.write(pdf.toPath(), changed.toByteArray());
    }
}
