/*
 * Works the settings window tab by tab as a user would, then checks both the saved properties file
 * and the values the running program holds. inTab opens the window on the Swing event thread and
 * hands the steps one tab, found by its title; closing the window saves the settings and the
 * program reads them back. saved reads the file anew with ISO-8859-1, the encoding Properties uses
 * for streams, so assertions see what is on disk. setUp starts with no saved certificate password,
 * so the certificate tab's save is the one that writes it.
 */
package org.galdanor.signer.serpro.desktop.ui.configuration;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.galdanor.signer.serpro.desktop.Dialogs;
import org.galdanor.signer.serpro.desktop.ReadConfig;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.TestDesktop;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** "Configurações" from the tray menu: what the tabs save is in the settings file and, on closing, in the program. */
class SignerConfigurationsTest {

    /**
     * The same file TestDesktop.setUp writes; these tests read and edit it directly.
     */
    static final Path FILE = TestDesktop.folder().resolve("signer_config.properties");
    /**
     * One shared instance, so the values it holds after a window closes are the ones the program
     * uses.
     */
    static final SerproSignerConfigurations CONFIG = SerproSignerConfigurations.getInstance();

    /** The test certificate without its password saved, as before the user saves it. */
    @BeforeAll
    static void setUp() throws Exception {
        TestDesktop.setUp("user.lcr.cache=false\n");
        // Keeps every line except those starting with the certificate password key and writes the
        // rest back. doConfig then reloads the file so the program matches it.
        Files.writeString(FILE, Files.readAllLines(FILE, ISO_8859_1).stream()
                .filter(line -> !line.startsWith("user.certificate.file.word")).collect(Collectors.joining("\n")),
                ISO_8859_1);
        ReadConfig.doConfig();
        // Clears the in-memory copy as well, so file and program both start without a saved
        // password.
        CONFIG.setSaveCertificateFilePass(false);
        CONFIG.setCertificateFilePass(null);
    }

    /** Opens the settings as the tray menu does and works in one tab as the user does. */
    static void inTab(String title, Consumer<Container> steps) throws Exception {
        SignerConfigurations window = SignerConfigurations.getInstance(true);
        // Swing components are handled on the event thread. invokeAndWait blocks until the steps
        // finish, and an assertion failing inside them is rethrown here wrapped in
        // InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            window.setVisible(true);
            JTabbedPane tabs = TestDesktop.component(window, JTabbedPane.class, null);
            // indexOfTab gives -1 for a title that is not there, and getComponentAt then throws,
            // so a renamed tab fails the test at once.
            steps.accept((Container) tabs.getComponentAt(tabs.indexOfTab(title)));
        });
        SwingUtilities.invokeAndWait(() -> { }); // the window's closed event: saved, then read by the program
    }

    static void type(Container tab, String field, String text) {
        TestDesktop.component(tab, JTextField.class, field).setText(text);
    }

    static void click(Container tab, String button) {
        TestDesktop.component(tab, AbstractButton.class, button).doClick();
    }

    /**
     * Joins the values of the keys with single spaces, in the order asked. A missing key shows as
     * the word null, e.g. saved("a", "b") with only a=x on disk gives "x null".
     */
    static String saved(String... keys) throws Exception {
        Properties saved = new Properties();
        try (Reader in = Files.newBufferedReader(FILE, ISO_8859_1)) {
            saved.load(in);
        }
        StringBuilder values = new StringBuilder();
        for (String key : keys) {
            values.append(values.length() == 0 ? "" : " ").append(saved.getProperty(key));
        }
        return values.toString();
    }

    static String base64(String text) {
        // The program stores passwords Base64-encoded, so expected values go through the same
        // encoding.
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    @Test
    void tabsAreSavedAndReadBackOnClose() throws Exception {
        try (Dialogs dialogs = new Dialogs()) {
            inTab("Proxy", tab -> {
                type(tab, "Preencha com o endereço do servidor proxy ou número do IP", "proxy.example");
                type(tab, "Digite o número da porta do proxy", "3128");
                type(tab, "Digite o nome do usuário para o proxy", "maria");
                type(tab, "Digite a senha ", "segredo");
                click(tab, "Clique para Salvar ou Atualizar os dados");
            });
            inTab("Configurar Selo", tab -> {
                click(tab, "Mostrar CPF");
                click(tab, "Salvar");
            });
            inTab("Configurações Avançadas", tab -> {
                click(tab, "Usar PDF PBAD (Sempre que possível)");
                TestDesktop.component(tab, JSpinner.class, null).setValue(20);
                click(tab, "Salvar e Fechar");
            });
            // The success dialogs of the proxy tab and of the stamp tab must both have appeared.
            assertTrue(dialogs.all().contains("Configurações de Proxy realizadas com sucesso!")
                    && dialogs.all().contains("Dados cadastrados corretamente"), dialogs::all);
        }
        String proxy = saved("proxy.endereco", "proxy.porta", "proxy.usuario", "proxy.senha");
        // Address, port and user come back as typed, with the password Base64-encoded.
        assertEquals("proxy.example 3128 maria " + base64("segredo"), proxy);
        // The stamp setting, the PBAD flag and the spinner's 20 as the PDF size, as written by the
        // two tabs.
        assertEquals("1 true 20", saved("user.pdf.stamp.config", "user.pbad.on", "user.pdf.size"));
        // The proxy is also applied as JVM system properties once the window closes.
        assertEquals("proxy.example", System.getProperty("https.proxyHost")); // the program now goes through it
        assertEquals("3128", System.getProperty("https.proxyPort"));
        // The same three values as the program holds them after the close, not only as written to
        // disk.
        assertEquals("1 true 20", CONFIG.getStampInfo() + " " + CONFIG.isUsePBAD() + " " + CONFIG.getSizePDF());

        try (Dialogs dialogs = new Dialogs()) {
            inTab("Certificado em Arquivo", tab -> {
                // Password saving is turned on first. A wrong password is saved and must be
                // refused with an error dialog, and only then is the right one saved and accepted.
                click(tab, "Salvar Senha");
                TestDesktop.component(tab, JPasswordField.class, null).setText("errada");
                click(tab, "Salvar");
                TestDesktop.component(tab, JPasswordField.class, null).setText("123456");
                click(tab, "Salvar");
            });
            assertTrue(dialogs.all().contains("Erro ao salvar senha do certificado")
                    && dialogs.all().contains("Configurações realizadas com sucesso!"), dialogs::all);
        }
        // Only the accepted password reaches the file, Base64-encoded like the proxy one.
        assertEquals(base64("123456"), saved("user.certificate.file.word"));
        assertArrayEquals("123456".toCharArray(), CONFIG.getCertificateFilePass());

        // Read before the tab opens, to check that the field shows the saved server.
        String ntp = saved("user.ntp.local");
        inTab("NTP", tab -> {
            assertEquals(ntp, TestDesktop.component(tab, JTextField.class,
                    "Preencha com o endereço do servidor NTP ou número do IP").getText());
            type(tab, "Preencha com o endereço do servidor NTP ou número do IP", "hora.example");
            click(tab, "Clique para Salvar ou Atualizar");
        });
        assertEquals("hora.example", saved("user.ntp.local"));
        assertEquals("hora.example", CONFIG.getNtpServerLocal());
    }

    /** A hand-edited size that is no number is passed over; the settings after it are still read. */
    @Test
    void aSizeThatIsNoNumberLeavesTheOtherSettingsRead() throws Exception {
        // Appended lines replace earlier ones of the same key when loaded. Properties keeps the
        // trailing space of a value, so "20 " is no plain number, and the NTP line after it must
        // still take effect.
        Files.writeString(FILE, "\nuser.pdf.size=20 \nuser.ntp.local=outro.example\n", ISO_8859_1, StandardOpenOption.APPEND);
        ReadConfig.doConfig();
        assertEquals("outro.example", CONFIG.getNtpServerLocal());
    }
}
