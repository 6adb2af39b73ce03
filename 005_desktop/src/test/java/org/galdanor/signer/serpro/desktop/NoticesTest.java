/*
 * Checks the two notices the desktop program raises on its own. The first test confirms the
 * current version is not reported as outdated, then sets a system property that the test expects
 * to make a newer version appear published. It runs the version check, presses the notice's
 * postpone button and expects the choice to be saved in the settings file. The second test calls
 * the expiry warning with dates 90 and 10 days ahead, then with a no-show date stored. Windows are
 * always looked up on the Swing event thread.
 */
package org.galdanor.signer.serpro.desktop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.galdanor.signer.serpro.desktop.utils.CertNotAfterWarn;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The new-version notice (from the version the version service publishes) and the certificate-expiry notice. */
class NoticesTest {

    @BeforeAll
    static void setUp() throws Exception {
        // Writes the test certificate settings with the revocation-list cache turned off, loads
        // them and starts the local services, once for both tests.
        TestDesktop.setUp("user.lcr.cache=false\n");
    }

    @Test
    void newerPublishedVersionIsAnnouncedUntilPostponed() throws Exception {
        // Baseline: with the property still unset, the published version is not newer than the
        // running one, so any notice found later comes from the property.
        assertFalse(AppVersion.hasNewVersion("https://version.example:8443/versao.txt", AppVersion.version));
        System.setProperty("stubs.version.latest", "1.0.1");
        try {
            AppVersion.verifyNewVersion(Main.APP_NAME);
        } finally {
            // Cleared in a finally block so that a failed check cannot leave the newer version
            // published for later tests.
            System.clearProperty("stubs.version.latest");
        }
        // If more than one NewVersion window is showing, the last one found is the one clicked.
        SwingUtilities.invokeAndWait(() -> {
            NewVersion notice = null;
            for (Window window : Window.getWindows()) {
                if (window instanceof NewVersion && window.isShowing()) {
                    notice = (NewVersion) window;
                }
            }
            assertTrue(notice != null, "aviso de nova versão não apareceu");
            ((JButton) ((java.awt.Container) notice.getContentPane().getComponent(1)).getComponent(0)).doClick();
        });
        // The postpone choice is only seen through the saved key. The file is read as ISO-8859-1
        // so that every byte decodes.
        assertTrue(Files.readString(TestDesktop.folder().resolve("signer_config.properties"), StandardCharsets.ISO_8859_1)
                .contains("user.new.version.noshow="));
    }

    /**
     * Disposes each expiry notice it finds, so every check starts with none on screen and cannot
     * see the previous call's window.
     */
    static boolean expiryNoticeShown() throws Exception {
        // A one-element array because the lambda cannot assign a local variable.
        boolean[] shown = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof CertificateExpiring && window.isShowing()) {
                    shown[0] = true;
                    window.dispose();
                }
            }
        });
        return shown[0];
    }

    @Test
    void certificateExpiringWithinAMonthIsNoticed() throws Exception {
        // Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. The long literal keeps 90 × day
        // from overflowing int.
        long day = 24L * 60 * 60 * 1000;
        // 90 days ahead is expected to raise no notice.
        CertNotAfterWarn.showWarn(new Date(System.currentTimeMillis() + 90 * day));
        assertFalse(expiryNoticeShown());
        // 10 days ahead is expected to raise one.
        CertNotAfterWarn.showWarn(new Date(System.currentTimeMillis() + 10 * day));
        assertTrue(expiryNoticeShown());
        // With a no-show date of today stored, the same 10-day expiry must stay silent.
        SerproSignerConfigurations.getInstance().setCertificateDateExpNoShow(new Date());
        try {
            CertNotAfterWarn.showWarn(new Date(System.currentTimeMillis() + 10 * day));
            assertFalse(expiryNoticeShown());
        } finally {
            // Reset to null in finally so the stored no-show date does not silence the notice in
            // other tests.
            SerproSignerConfigurations.getInstance().setCertificateDateExpNoShow(null);
        }
    }
}
