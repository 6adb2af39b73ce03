/*
 * Checks the desktop's two local HTTP servers by running them in a child JVM, one per test.
 * startProgram relaunches this class's main with the same java binary, classpath, hosts file and
 * user.home, then polls /verify.gif until it answers 200; stopProgram destroys the child after
 * each test. verifyGifAndHelpPage asks both servers for the GIF and reads the help page.
 * shutdownEndsTheProgram expects /shutdown to end the child with status 0 and free its port.
 */
package org.galdanor.signer.serpro.desktop.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The HTTP servers (127.0.0.1:65056 and local-signer.example:65066), run in a program of their own since /shutdown
 * ends it.
 */
class SignerServerTest {

    Process program;

    /** The program the tests start: the two HTTP servers, as Main starts them. */
    public static void main(String[] args) throws Exception {
        SignerServerNew.getInstance();
        SignerServer.getInstance();
        // Joining the current thread never returns, so the child keeps serving until it is
        // destroyed or a /shutdown request ends it.
        Thread.currentThread().join();
    }

    @BeforeEach
    void startProgram() throws Exception {
        program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Duser.home=" + System.getProperty("user.home"), SignerServerTest.class.getName()).inheritIO().start();
        // The loop tries at most 100 times, 200 ms apart, for about 20 seconds. If the server
        // never answers, the loop just ends and the test then fails on its own requests.
        for (int i = 0; i < 100 && !answers("http://127.0.0.1:65056/verify.gif"); i++) {
            Thread.sleep(200);
        }
    }

    @AfterEach
    void stopProgram() {
        program.destroy();
    }

    boolean answers(String url) {
        try {
            return get(url).getResponseCode() == 200;
        } catch (Exception e) {
            // A refused connection or any other failure counts as not answering yet.
            return false;
        }
    }

    /** A plain HTTP GET (HttpURLConnection, which leaves the JVM's default TLS context alone). */
    HttpURLConnection get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.connect();
        return connection;
    }

    @Test
    void verifyGifAndHelpPage() throws Exception {
        for (String server : new String[] { "http://127.0.0.1:65056", "http://local-signer.example:65066" }) {
            HttpURLConnection gif = get(server + "/verify.gif");
            assertEquals("image/gif", gif.getContentType());
            // Every GIF file starts with the bytes "GIF8", so this checks the body and not just
            // the content type.
            assertArrayEquals("GIF8".getBytes(), gif.getInputStream().readNBytes(4));
        }
        assertTrue(new String(get("http://local-signer.example:65066/").getInputStream().readAllBytes(), "UTF-8")
                .contains("https://local-signer.example:65166"));
    }

    @Test
    void shutdownEndsTheProgram() throws Exception {
        // the program ends before it answers, so the request's retry is refused: what Main waits for
        assertThrows(ConnectException.class, () -> get("http://127.0.0.1:65056/shutdown").getResponseCode());
        assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, program.exitValue());
        // Binding a new socket to 65056 succeeds only after the ended child has released the port;
        // otherwise the constructor throws and the test fails.
        try (ServerSocket freed = new ServerSocket(65056)) {
            assertEquals(65056, freed.getLocalPort());
        }
    }
}
