/*
 * Runs "Assinar arquivos em lote" through BatchSignature("RB"), with a Dialogs object that
 * supplies the chosen files and the batch option picked. The test reads the summary message the
 * dialogs collected, then validates the outputs. PDFs are signed in place. Detached and attached
 * signatures go to name + ".p7s", and XML goes to a sibling "_assinado.xml". An oversized file
 * makes the whole batch throw before any file is signed. A file that fails is listed in the error
 * report while the others are still signed.
 */
package org.galdanor.signer.serpro.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.galdanor.signer.serpro.desktop.Dialogs;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.TestDesktop;
import org.galdanor.signer.serpro.desktop.ui.pdf.VerifyPDFSignature;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** "Assinar arquivos em lote": the kind chosen in the batch dialog, then several files chosen at once. */
class BatchSignatureTest {

    /**
     * Plain text shared by the non-PDF cases.
     */
    static final byte[] CONTENT = "ata da reunião".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void setUp() throws Exception {
        // Settings, trust store and local services the signing depends on.
        TestDesktop.setUp("user.lcr.cache=false\n");
    }

    @Test
    void pdfsAreSignedInPlace() throws Throwable {
        Path first = TestDesktop.pdf("oficio.pdf");
        Path second = TestDesktop.pdf("memorando.pdf");
        // No option is given, so the preselected PDF kind is used.
        try (Dialogs dialogs = new Dialogs(first.toFile(), second.toFile())) {
            new BatchSignature("RB"); // the kind preselected: PDF
            // Plural wording for two files. The single-file cases expect "1 arquivo assinado".
            assertTrue(dialogs.all().contains("2 arquivos assinados"), dialogs::all);
        }
        for (Path pdf : new Path[] { first, second }) {
            String screen = TestDesktop.validationScreen(pdf);
            // The name the validation screen shows for the test certificate's holder.
            assertTrue(screen.contains("Validação com sucesso!") && screen.contains("FULANO DE TAL"), screen);
            // Signed in place: no "-assinado.pdf" copy is left beside the original.
            assertFalse(Files.exists(Paths.get(pdf.toString().replace(".pdf", "-assinado.pdf"))));
        }
    }

    @Test
    void detachedAttachedAndXmlBatches() throws Throwable {
        Path ata = TestDesktop.file("ata.txt", CONTENT);
        Path pauta = TestDesktop.file("pauta.txt", CONTENT);
        // The option label picks detached signatures, one .p7s per file beside it.
        try (Dialogs dialogs = new Dialogs(ata.toFile(), pauta.toFile()).option("Assinaturas desanexadas")) {
            new BatchSignature("RB");
            assertTrue(dialogs.all().contains("2 arquivos assinados"), dialogs::all);
        }
        // A detached signature is validated with the signature and the original file both chosen.
        assertTrue(TestDesktop.validationScreen(Paths.get(pauta + ".p7s"), pauta).contains("Validação com sucesso!"));

        Path anexo = TestDesktop.file("anexo.txt", CONTENT);
        try (Dialogs dialogs = new Dialogs(anexo.toFile()).option("Assinaturas com conteúdo anexado")) {
            new BatchSignature("RB");
            assertTrue(dialogs.all().contains("1 arquivo assinado"), dialogs::all);
        }
        // An attached signature carries its content, so only the .p7s is chosen.
        assertTrue(TestDesktop.validationScreen(Paths.get(anexo + ".p7s")).contains("Validação com sucesso!"));

        Path xml = TestDesktop.file("nota.xml", "<nota><valor>5</valor></nota>".getBytes(StandardCharsets.UTF_8));
        try (Dialogs dialogs = new Dialogs(xml.toFile()).option("Assinaturas em XML")) {
            new BatchSignature("RB");
            assertTrue(dialogs.all().contains("1 arquivo assinado"), dialogs::all);
        }
        // The signed XML is written as a sibling named with "_assinado" before the extension.
        String screen = TestDesktop.validationScreen(xml.resolveSibling("nota_assinado.xml"));
        assertTrue(screen.contains("Validação com sucesso!"), screen);
    }

    @Test
    void oversizedFileStopsTheBatchAndAFailedFileIsReported() throws Throwable {
        Path small = TestDesktop.file("pequeno.txt", CONTENT);
        // 1024 × 1024 + 1 = 1,048,577 bytes, one byte over the 1 MB limit set next.
        Path big = TestDesktop.file("grande.txt", new byte[1024 * 1024 + 1]);
        // Changes the shared configuration instance, so later tests in this class see the 1 MB
        // limit.
        SerproSignerConfigurations.getInstance().setSizePDF(1); // "Tamanho Máximo" of the settings, in MB
        try (Dialogs dialogs = new Dialogs(small.toFile(), big.toFile()).option("Assinaturas desanexadas")) {
            // The batch does not skip the big file. It throws with a message naming the file and
            // the limit.
            Exception error = assertThrows(Exception.class, () -> new BatchSignature("RB"));
            assertTrue(error.getMessage().contains("grande.txt é maior que 1 MB"), error::getMessage);
        }
        // The small file came first yet has no .p7s, so the size check stops the batch before
        // anything is signed.
        assertFalse(Files.exists(Paths.get(small + ".p7s")));

        // Text bytes under a .pdf name, so the PDF signing of this file fails.
        Path broken = TestDesktop.file("quebrado.pdf", CONTENT);
        Path good = TestDesktop.pdf("bom.pdf");
        try (Dialogs dialogs = new Dialogs(broken.toFile(), good.toFile())) {
            new BatchSignature("RB");
            assertTrue(dialogs.all().contains("Ocorreram os seguintes erros") && dialogs.all().contains("quebrado.pdf")
                    && dialogs.all().contains("1 arquivo assinado"), dialogs::all);
        }
        // The good PDF was still signed after the broken one failed. It is checked with the PDF
        // verifier directly.
        assertTrue(new VerifyPDFSignature(good.toString()).testSignature());
    }
}
