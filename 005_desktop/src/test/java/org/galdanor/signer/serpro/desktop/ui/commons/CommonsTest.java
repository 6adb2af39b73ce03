/*
 * Drives signing and co-signing of ordinary files through the desktop entry points with the test
 * certificate file, then checks the detached CMS signature with Bouncy Castle. Each test creates
 * its file through TestDesktop and wraps the UI call in a Dialogs block. Dialogs is given the
 * files the dialogs will choose, and its all() afterwards holds the dialog texts. verifiedSigners
 * and CONTENT are shared with TokenSignatureTest, so token and file signatures are checked the
 * same way.
 */
package org.galdanor.signer.serpro.desktop.ui.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.galdanor.signer.serpro.desktop.Dialogs;
import org.galdanor.signer.serpro.desktop.TestDesktop;
import org.galdanor.signer.serpro.desktop.UiFunctions;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Signing a file and co-signing, from the tray menu / tools window, with the test A1 certificate. */
class CommonsTest {

    /**
     * The bytes every signed file here holds; the signatures are verified against exactly these
     * bytes.
     */
    static final byte[] CONTENT = "contrato de teste".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void setUp() throws Exception {
        TestDesktop.setUp("user.lcr.cache=false\n");
    }

    /** Every signer of the detached signature verifies over the content; gives how many there are. */
    static int verifiedSigners(Path signature, byte[] content) throws Exception {
        // The .p7s is detached, so the content has to be given beside it. If these bytes differ
        // from what was signed, the verification below fails.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content), Files.readAllBytes(signature));
        for (SignerInformation signer : cms.getSignerInfos().getSigners()) {
            // Takes the first certificate in the signature that matches the signer's id. A
            // signature carrying no matching certificate makes next() throw, which fails the test.
            X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID())
                    .iterator().next();
            assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        }
        // Reached only after every signer has passed, so a result of 2 after a co-signature means
        // both signatures verify over the content.
        return cms.getSignerInfos().size();
    }

    @Test
    void signFileWritesDetachedSignatureBesideIt() throws Throwable {
        Path file = TestDesktop.file("contrato.txt", CONTENT);
        try (Dialogs dialogs = new Dialogs(file.toFile())) {
            // No event is passed; the file to sign comes from the dialog.
            new UiFunctions().sign(null);
            assertTrue(dialogs.all().contains("Sucesso"), dialogs::all);
        }
        // The signature lands beside the file with .p7s appended to the full name, e.g.
        // contrato.txt becomes contrato.txt.p7s.
        assertEquals(1, verifiedSigners(Paths.get(file + ".p7s"), CONTENT));
    }

    @Test
    void emptyFileIsRefused() throws Throwable {
        Path file = TestDesktop.file("vazio.txt", new byte[0]);
        try (Dialogs dialogs = new Dialogs(file.toFile())) {
            new UiFunctions().sign(null);
            assertTrue(dialogs.all().contains("O arquivo está vazio"), dialogs::all);
        }
        // The refusal comes before anything is written, so no .p7s may exist for the empty file.
        assertFalse(Files.exists(Paths.get(file + ".p7s")));
    }

    @Test
    void coSignAddsASignerToTheSignature() throws Throwable {
        Path file = TestDesktop.file("ata.txt", CONTENT);
        SignRequest request = new SignRequest();
        request.setType("file");
        request.setOutputDataType("file");
        request.setFileName(file.toString());
        Path signature = Paths.get(file + ".p7s");
        try (Dialogs dialogs = new Dialogs(signature.toFile(), file.toFile())) {
            // A plain signature is made first, so that a .p7s exists for coSigner to add a second
            // signer to.
            Commons.SignOrdinaryFiles(request);
            // The request is empty. The signature and the content come from the two files given to
            // Dialogs, signature first.
            Commons.coSigner(new SignRequest());
            assertTrue(dialogs.all().contains("Co-assinatura gravada com sucesso"), dialogs::all);
        }
        assertEquals(2, verifiedSigners(signature, CONTENT));

        Path other = TestDesktop.file("outro.txt", "outro conteúdo".getBytes(StandardCharsets.UTF_8));
        try (Dialogs dialogs = new Dialogs(signature.toFile(), other.toFile())) {
            // The same signature paired with content that was never signed: coSigner throws, and
            // the message says the two do not match.
            Exception error = assertThrows(Exception.class, () -> Commons.coSigner(new SignRequest()));
            assertTrue(error.getMessage().contains("não corresponde"), error::getMessage);
        }
        try (Dialogs dialogs = new Dialogs()) {
            // With no file to choose, the choice ends in a cancel, which coSigner reports as an
            // exception.
            Exception error = assertThrows(Exception.class, () -> Commons.coSigner(new SignRequest()));
            assertTrue(error.getMessage().toLowerCase().contains("cancel"), error::getMessage);
        }
    }
}
