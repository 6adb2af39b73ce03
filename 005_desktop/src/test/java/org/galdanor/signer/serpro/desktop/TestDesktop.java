package org.galdanor.signer.serpro.desktop;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.galdanor.signer.serpro.desktop.ui.pdf.ScreenVerifyPdf;

import stubs.services.LocalServices;

/**
 * The settings a user makes once for the desktop signer: the test A1 certificate (stubs/pki/signer.p12) with its
 * saved password, so that signing opens no dialog, and the NTP server of this machine; then the trust store Main
 * installs and the local services.
 */
public final class TestDesktop {

    private TestDesktop() {
    }

    public static Path folder() {
        return Paths.get(System.getProperty("user.home"), ".serpro");
    }

    public static synchronized void setUp(String extraSettings) throws Exception {
        Files.createDirectories(folder());
        Path certificate = copy("pki/signer.p12", folder().resolve("signer.p12"));
        Path trustStore = copy("icpbrasil.jks", folder().resolve("icpbrasil.jks"));
        Files.writeString(folder().resolve("signer_config.properties"), "user.certificate.file.status=true\n"
                + "user.certificate.file.path=" + certificate + "\nuser.certificate.file.choose=false\n"
                + "user.certificate.file.word=" + Base64.getEncoder().encodeToString("123456".getBytes()) + "\n"
                + "user.ntp.local=ntp.example\n" + extraSettings);
        System.setProperty("javax.net.ssl.trustStoreType", "jks");
        System.setProperty("javax.net.ssl.trustStore", trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        ReadConfig.doConfig();
        LocalServices.startAll();
    }

    static Path copy(String resource, Path target) throws Exception {
        try (InputStream in = TestDesktop.class.getClassLoader().getResourceAsStream(resource)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /** A new file in a fresh folder of the test home. */
    public static Path file(String name, byte[] content) throws Exception {
        Path dir = Files.createTempDirectory(Files.createDirectories(folder().getParent().resolve("docs")), "t");
        return Files.write(dir.resolve(name), content);
    }

    /** A one-page PDF with a line of text. */
    public static Path pdf(String name) throws Exception {
        Path path = file(name, new byte[0]);
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(PDType1Font.HELVETICA, 14);
                text.newLineAtOffset(72, 700);
                text.showText("Documento de teste");
                text.endText();
            }
            document.save(path.toFile());
        }
        return path;
    }

    public interface Action {
        void run() throws Throwable;
    }

    /** Runs a validation as the user does it, choosing these files, and gives the text of the result screen. */
    public static String verificationScreen(Action validation, Path... chosen) throws Throwable {
        try (Dialogs dialogs = new Dialogs(java.util.Arrays.stream(chosen).map(Path::toFile).toArray(java.io.File[]::new))) {
            validation.run();
        }
        return closeVerificationScreen();
    }

    /** The text of the signature verification screen on display, which is then closed. */
    public static String closeVerificationScreen() throws Exception {
        StringBuilder text = new StringBuilder();
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof ScreenVerifyPdf && window.isShowing()) {
                    labels(window, text);
                    window.dispose();
                }
            }
        });
        return text.toString();
    }

    private static void labels(Container container, StringBuilder into) {
        for (Component c : container.getComponents()) {
            if (c instanceof JLabel && ((JLabel) c).getText() != null) {
                into.append(((JLabel) c).getText().replaceAll("<[^>]*>", " ")).append(" | ");
            }
            if (c instanceof Container) {
                labels((Container) c, into);
            }
        }
    }
}
