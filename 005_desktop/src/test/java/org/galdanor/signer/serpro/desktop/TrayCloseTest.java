/*
 * Checks that the tray menu's last item, "Fechar", ends the whole program and frees its ports. The
 * test starts `trayer` as a tray host and a second JVM running this class's main. main starts four
 * server singletons and the tray icon, prints the last item's text, then blocks on its standard
 * input. The test polls the merged output for that line, checks that all four ports answer, and
 * writes a newline to trigger the item. It then expects exit code 0 within 30 seconds and that
 * each port can be bound again. Both processes are destroyed in finally.
 */
package org.galdanor.signer.serpro.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.galdanor.signer.serpro.desktop.web.SignerServer;
import org.galdanor.signer.serpro.desktop.web.SignerServerNew;
import org.galdanor.signer.serpro.desktop.web.SignerServerSSL;
import org.galdanor.signer.serpro.desktop.web.SignerServerSSLNew;
import org.junit.jupiter.api.Test;

import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;

/** "Fechar" in the tray menu, in a program of its own (it ends the program), under a tray host of the display. */
class TrayCloseTest {

    /**
     * The loopback ports that must accept connections while the program runs and be free after it
     * exits.
     */
    static final int[] PORTS = { 65056, 65066, 65156, 65166 };

    /** The program: the four servers and the tray icon as Main starts them; a line on its input picks the last item. */
    public static void main(String[] args) throws Exception {
        SignerServerNew.getInstance();
        SignerServerSSLNew.getInstance();
        SignerServer.getInstance();
        SignerServerSSL.getInstance();
        new NewSignerTrayIcon();
        // The menu's last entry, cast to MenuItem so its text and callback can be read.
        MenuItem last = (MenuItem) SystemTray.get().getMenu().getLast();
        // The readiness line the test polls for. The test also requires the text to be exactly
        // "Fechar", so changing this wording breaks the test.
        System.out.println("último item: " + last.getText());
        // Blocks until the test writes a byte, so the servers stay up while the test probes the
        // ports.
        System.in.read();
        // Fires the callback directly with a synthetic event instead of a click on the tray.
        last.getCallback().actionPerformed(new ActionEvent(last, ActionEvent.ACTION_PERFORMED, last.getText()));
    }

    /**
     * True when a TCP connect to the loopback port succeeds. Any failure, such as a refused
     * connection, gives false.
     */
    static boolean listening(int port) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the exception text instead of throwing, so it can sit inside the polling loop and in
     * assertion messages.
     */
    static String read(Path output) {
        try {
            return new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Test
    void closeStopsTheServersAndEndsTheProgram() throws Exception {
        TestDesktop.setUp("user.lcr.cache=false\n"); // the keystore of the WSS servers comes from the local services
        Path output = Files.createTempFile("programa", ".log");
        // A tray host on the display for the tray icon to attach to.
        Process trayHost = new ProcessBuilder("trayer").start();
        // Same java binary and classpath, and the same user.home so the child reads the .serpro
        // folder setUp just wrote. Stderr is merged into the log file.
        Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"),
                "-Dswing.defaultlaf=com.sun.java.swing.plaf.gtk.GTKLookAndFeel", // as the README starts it
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStoreType=jks",
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=changeit", TrayCloseTest.class.getName())
                .redirectErrorStream(true).redirectOutput(output.toFile()).start();
        try {
            // Up to 300 waits of 100 ms, about 30 seconds. The loop stops early if the child dies
            // or prints the readiness line.
            for (int i = 0; i < 300 && program.isAlive() && !read(output).contains("último item:"); i++) {
                Thread.sleep(100);
            }
            assertTrue(read(output).contains("último item: Fechar"), () -> read(output));
            for (int port : PORTS) {
                assertTrue(listening(port), "porta " + port);
            }
            // The newline releases System.in.read in main. flush is needed or the byte may stay
            // buffered.
            program.getOutputStream().write('\n');
            program.getOutputStream().flush();
            assertTrue(program.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, program.exitValue(), () -> read(output));
            for (int port : PORTS) {
                // A bind on the loopback port, with a backlog of 1, succeeds only if the program
                // released it. Otherwise the constructor throws and the test fails.
                try (ServerSocket freed = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                    assertEquals(port, freed.getLocalPort());
                }
            }
        } finally {
            // Runs even after a normal exit, so a hung child or the tray host never outlives the
            // test.
            program.destroy();
            trayHost.destroy();
        }
    }
}
