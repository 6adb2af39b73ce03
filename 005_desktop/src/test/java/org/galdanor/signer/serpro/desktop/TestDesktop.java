package org.galdanor.signer.serpro.desktop;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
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

    /** A word inside the signed bytes changed in place (the font's name), as an editor that rewrites it would. */
    public static byte[] changeSignedBytes(byte[] pdf) {
        return new String(pdf, StandardCharsets.ISO_8859_1).replaceFirst("Helvetica", "Helvetico")
                .getBytes(StandardCharsets.ISO_8859_1);
    }

    /** "Validar Assinatura" as the user does it, choosing these files: the text of the result screen. */
    public static String validationScreen(Path... chosen) throws Throwable {
        return verificationScreen(() -> new UiFunctions().validate(), chosen);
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

    /** The window of this type on display, or null. */
    public static <T extends Window> T showing(Class<T> type) throws Exception {
        Object[] found = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    found[0] = window;
                }
            }
        });
        return type.cast(found[0]);
    }

    /** The component of this type in the window whose text (without its HTML) or tool tip is this (any, for null). */
    public static <T extends JComponent> T component(Container window, Class<T> type, String text) {
        List<Component> all = new ArrayList<>(Arrays.asList(window.getComponents()));
        for (int i = 0; i < all.size(); i++) {
            Component c = all.get(i);
            String shown = c instanceof JLabel ? ((JLabel) c).getText()
                    : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
            if (type.isInstance(c) && (text == null || text.equals(((JComponent) c).getToolTipText()) || shown != null
                    && text.equals(shown.replaceAll("<[^>]*>", " ").replaceAll("&nbsp;|\\s+", " ").trim()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                all.addAll(Arrays.asList(((Container) c).getComponents()));
            }
        }
        throw new AssertionError("não há " + text + " em " + window.getName());
    }

    /**
     * A click on a tile of the program's windows (labels that act on the click), on the event thread. The tiles read
     * nothing of the event; none is made here, since setting up the mouse event class on this side can deadlock with
     * the X event thread doing the same for a window being shown.
     */
    public static void click(JComponent tile) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (MouseListener listener : tile.getMouseListeners()) {
                listener.mouseClicked(null);
            }
        });
    }

    /** Shows the window (as the tray menu does) and clicks the tile of this text, with these dialogs; their text. */
    public static String clickTile(Window window, String tile, Dialogs dialogs) throws Exception {
        SwingUtilities.invokeAndWait(() -> window.setVisible(true));
        try (dialogs) {
            click(component(window, JLabel.class, tile));
            return dialogs.all();
        }
    }
}
