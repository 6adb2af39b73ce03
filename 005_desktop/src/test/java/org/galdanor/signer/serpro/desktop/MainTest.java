package org.galdanor.signer.serpro.desktop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start: a second start of the program takes over from the first through /shutdown (programs of their own); the
 * default theme's stamp is used only when its .p7s signs it.
 */
class MainTest {

    static final int[] PORTS = { 65056, 65066, 65156, 65166 };

    static Process start() throws Exception {
        return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Duser.home=" + System.getProperty("user.home"),
                "-Dswing.defaultlaf=com.sun.java.swing.plaf.gtk.GTKLookAndFeel", Main.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start(); // it logs in ~/.serpro
    }

    static boolean serversListen() throws Exception {
        for (int i = 0; i < 300; i++, Thread.sleep(200)) {
            boolean all = true;
            for (int port : PORTS) {
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                } catch (Exception e) {
                    all = false;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    void secondStartTakesOverFromTheFirst() throws Exception {
        TestDesktop.setUp(""); // the WSS servers' keystore and the version check come from the local services
        Process first = start();
        Process second = null;
        try {
            assertTrue(serversListen());
            second = start();
            assertTrue(first.waitFor(60, TimeUnit.SECONDS));
            assertTrue(serversListen() && second.isAlive());
        } finally {
            first.destroy();
            if (second != null) {
                second.destroy();
            }
        }
    }

    @Test
    void aThemeStampIsTakenOnlyWithItsOwnSignature(@TempDir Path theme) throws Exception {
        Path stamp = theme.resolve("selo.png");
        Files.copy(MainTest.class.getResourceAsStream("/themes/exemplo/selo.png"), stamp);
        Files.copy(MainTest.class.getResourceAsStream("/themes/exemplo/selo.png.p7s"), theme.resolve("selo.png.p7s"));
        assertTrue(Main.validateThemeSignature(stamp.toString()));
        // a new stamp image beside the signature of the old one
        Files.copy(MainTest.class.getResourceAsStream("/themes/exemplo/logo.png"), stamp, StandardCopyOption.REPLACE_EXISTING);
        assertFalse(Main.validateThemeSignature(stamp.toString()));
    }
}
