/*
 * Makes signatures through the program's own paths and reads the verification screen for them. CMS
 * files are signed with Commons.SignOrdinaryFiles, and XML with UiFunctions.signXML. The tests
 * check that an attached signature validates and shows the holder, and that a detached one fails
 * against other content but passes with its original. They also check that signed XML validates
 * under the basic XAdES policy.
 */
package org.galdanor.signer.serpro.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.galdanor.signer.serpro.desktop.Dialogs;
import org.galdanor.signer.serpro.desktop.TestDesktop;
import org.galdanor.signer.serpro.desktop.UiFunctions;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.ui.commons.Commons;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** "Validar Assinatura" on signatures made by the program: the verification screen and what it says. */
class SignatureInfoTest {

    /**
     * UTF-8 bytes of the text signed in each CMS case.
     */
    static final byte[] CONTENT = "documento assinado".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void setUp() throws Exception {
        TestDesktop.setUp("user.lcr.cache=false\n");
    }

    /**
     * Builds a request with file input and file output, and the attached flag as the text "true"
     * or "false". It signs, then returns the .p7s path expected beside the file.
     */
    static Path sign(Path file, String attached) {
        SignRequest request = new SignRequest();
        request.setType("file");
        request.setOutputDataType("file");
        request.setFileName(file.toString());
        request.setAttached(attached);
        // Dialogs with no files only absorbs the messages the signing shows.
        try (Dialogs dialogs = new Dialogs()) {
            Commons.SignOrdinaryFiles(request);
        }
        return Paths.get(file + ".p7s");
    }

    @Test
    void attachedSignatureIsValid() throws Throwable {
        String screen = TestDesktop.validationScreen(sign(TestDesktop.file("anexada.txt", CONTENT), "true"));
        assertTrue(screen.contains("Validação com sucesso!"), screen);
        // The holder name and number the screen shows for the test certificate.
        assertTrue(screen.contains("FULANO DE TAL DA SILVA") && screen.contains("123.456.789-09"), screen);
    }

    @Test
    void detachedSignatureOfAnotherFileIsInvalid() throws Throwable {
        Path signature = sign(TestDesktop.file("original.txt", CONTENT), "false");
        Path other = TestDesktop.file("outro.txt", "outro".getBytes(StandardCharsets.UTF_8));
        // The detached signature checked against different bytes must be rejected.
        String screen = TestDesktop.validationScreen(signature, other);
        assertTrue(screen.contains("Assinaturas inválidas"), screen);
        // The same signature with its original file passes, so the previous failure came from the
        // content alone.
        screen = TestDesktop.validationScreen(signature, signature.resolveSibling("original.txt"));
        assertTrue(screen.contains("Validação com sucesso!"), screen);
    }

    @Test
    void signedXmlIsValid() throws Throwable {
        Path xml = TestDesktop.file("nota.xml", "<nota><valor>10</valor></nota>".getBytes(StandardCharsets.UTF_8));
        try (Dialogs dialogs = new Dialogs(xml.toFile())) {
            // signXML takes the file from the scripted chooser and writes "nota_assinado.xml"
            // beside it.
            new UiFunctions().signXML();
            assertTrue(dialogs.all().contains("Sucesso"), dialogs::all);
        }
        String screen = TestDesktop.validationScreen(xml.resolveSibling("nota_assinado.xml"));
        assertTrue(screen.contains("Validação com sucesso!") && screen.contains("FULANO DE TAL DA SILVA")
                && screen.contains("AD_RB_XADES"), screen); // no policy asked for: the basic one
    }
}
