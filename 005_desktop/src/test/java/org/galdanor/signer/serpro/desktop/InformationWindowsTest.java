/*
 * UI tests that open two information windows, check the labels they show, and close each one with
 * a simulated title-bar close. Opening About from the tools window hides the tools until About
 * closes. The other-products window, opened as from the tray, must leave the tools window closed.
 * Each Swing step runs on the event thread, and the test waits for it to finish.
 */
package org.galdanor.signer.serpro.desktop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.junit.jupiter.api.Test;

/** "Sobre" (from the tools window) and "Outros produtos SERPRO" (from the tray menu). */
class InformationWindowsTest {

    /** Closes the window from its title bar, as the user does. */
    static void close(java.awt.Window window) throws Exception {
        SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
        // This empty task queues behind the events the closing posted, so when it returns the
        // window has finished closing.
        SwingUtilities.invokeAndWait(() -> { }); // the window's closed event
    }

    @Test
    void aboutShowsTheVersionThenTheToolsComeBack() throws Exception {
        NewToolsInterface tools = NewToolsInterface.getInstance();
        SwingUtilities.invokeAndWait(() -> tools.setVisible(true));
        TestDesktop.click(TestDesktop.component(tools, JLabel.class, "Sobre"));
        About about = TestDesktop.showing(About.class);
        assertFalse(tools.isShowing());
        TestDesktop.component(about, JLabel.class, "Assinador SERPRO");
        TestDesktop.component(about, JLabel.class, "Desenvolvido pelo SERPRO");
        TestDesktop.component(about, JLabel.class, "Versão: " + AppVersion.version);
        close(about);
        assertFalse(about.isShowing());
        assertTrue(tools.isShowing());
        // Hiding the tools again leaves no tools window showing for later tests.
        SwingUtilities.invokeAndWait(() -> tools.setVisible(false));
    }

    @Test
    void otherProductsListsTheProductsWithTheirPages() throws Exception {
        OtherProducts window = OtherProducts.getInstance(true);
        SwingUtilities.invokeAndWait(() -> window.setVisible(true));
        for (String product : new String[] { "Carimbo do Tempo SERPRO http://carimbodotempo.serpro.gov.br/act/",
                "Certificado Digital SERPRO https://store.example/loja/certificacao-digital/?source=assinador-desktop"
        }) {
            // Each label holds a product name and its page address together, so the full text is
            // matched.
            assertTrue(TestDesktop.component(window, JLabel.class, product).isShowing());
        }
        close(window);
        assertFalse(window.isShowing());
        assertTrue(TestDesktop.showing(NewToolsInterface.class) == null); // from the tray: the tools stay closed
    }
}
