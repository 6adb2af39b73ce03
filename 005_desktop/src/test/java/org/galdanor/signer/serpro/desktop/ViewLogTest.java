/*
 * Checks the log viewer opened from the tools window. The test logs a unique line, clicks the
 * "Logs do Assinador" tile and expects the viewer to replace the tools window with that line
 * shown. It selects all and copies, reads the system clipboard back, then closes the viewer and
 * waits for the tools window to return.
 */
package org.galdanor.signer.serpro.desktop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/** "Logs do Assinador" from the tools window: the log file on screen, copied as the user does, then the tools again. */
class ViewLogTest {

    @Test
    void logIsShownCopiedAndClosed() throws Exception {
        // System.nanoTime makes the line unique, so text left from an earlier run cannot satisfy
        // the checks.
        String line = "Assinatura de teste " + System.nanoTime() + " concluída";
        LoggerFactory.getLogger(ViewLogTest.class).info(line);
        NewToolsInterface tools = NewToolsInterface.getInstance();
        SwingUtilities.invokeAndWait(() -> tools.setVisible(true));
        TestDesktop.click(TestDesktop.component(tools, JLabel.class, "Logs do Assinador"));
        ViewLog log = TestDesktop.showing(ViewLog.class);
        assertFalse(tools.isShowing());
        // The "[ViewLogTest] " prefix is how this logger's name appears before the message in the
        // displayed log.
        assertTrue(TestDesktop.component(log, JTextArea.class, null).getText().contains("[ViewLogTest] " + line));

        SwingUtilities.invokeAndWait(() -> {
            // Order matters: the copy takes the selection, so select-all must run first.
            TestDesktop.component(log, JButton.class, "Selecionar Tudo").doClick();
            TestDesktop.component(log, JButton.class, "Copiar para Colar").doClick();
        });
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertTrue(copied.contains(line));

        SwingUtilities.invokeAndWait(() -> TestDesktop.component(log, JButton.class, "Fechar após colar").doClick());
        // The tools window returns asynchronously. The loop polls up to 50 × 100 ms, about 5
        // seconds.
        for (int i = 0; i < 50 && !tools.isShowing(); i++) {
            Thread.sleep(100);
        }
        assertFalse(log.isShowing());
        assertTrue(tools.isShowing());
        // Hidden again so later tests start without the tools window on screen.
        SwingUtilities.invokeAndWait(() -> tools.setVisible(false));
    }
}
