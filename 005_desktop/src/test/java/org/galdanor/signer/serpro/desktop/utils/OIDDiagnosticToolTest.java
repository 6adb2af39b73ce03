/*
 * Signs a PDF with PBAD and the RT policy, runs the OID diagnostic tool's main on it, and checks
 * the report it prints. System.out is redirected to a buffer only while main runs and is restored
 * in finally, so output after the call goes to the console again even if main throws.
 */
package org.galdanor.signer.serpro.desktop.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.galdanor.signer.serpro.desktop.Dialogs;
import org.galdanor.signer.serpro.desktop.TestDesktop;
import org.galdanor.signer.serpro.desktop.ui.pdf.SignerPDF_ITI;
import org.junit.jupiter.api.Test;

/** The OID diagnostic tool on a PDF signed by "Assinar PDF" with PBAD and a timestamp (policy RT). */
class OIDDiagnosticToolTest {

    @Test
    void reportsThePadesPolicyAndTheTimestamp() throws Exception {
        TestDesktop.setUp("user.lcr.cache=false\n");
        Path pdf = TestDesktop.pdf("diagnostico.pdf");
        Path signed = pdf.resolveSibling("diagnostico-assinado.pdf");
        try (Dialogs dialogs = new Dialogs()) {
            // Constructing the signer writes the signed file; the dialogs block collects anything
            // shown meanwhile.
            new SignerPDF_ITI(pdf.toString(), signed.toString(), 1, 100, 100, "RT");
        }
        ByteArrayOutputStream report = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Autoflush on and UTF-8, so the buffer decoded below holds every printed line with the
        // accented text intact.
        System.setOut(new PrintStream(report, true, StandardCharsets.UTF_8));
        try {
            OIDDiagnosticTool.main(new String[] { signed.toString(), "--env", "HOM" });
        } finally {
            System.setOut(console);
        }
        String text = report.toString(StandardCharsets.UTF_8);
        // Besides the expected policy and timestamp lines, no line of the report may carry the [X]
        // mark.
        assertTrue(text.contains("Política de Assinatura: 2.16.76.1.2.1.14.2.1")
                && text.contains("[OK] OID de política reconhecida") && text.contains("Carimbo de Tempo: DETECTADO")
                && text.contains("[OK] Carimbo de tempo em conformidade") && !text.contains("[X]"), text);
    }
}
