/*
 * Covers the timestamp window. The test signs a text file and an XML file from its tiles and
 * expects a success message for each. The verification screen must then show a timestamp and the
 * RT policy, PA_AD_RT for the detached .p7s and AD_RT_XADES for the XML.
 */
package org.galdanor.signer.serpro.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.galdanor.signer.serpro.desktop.Dialogs;
import org.galdanor.signer.serpro.desktop.TestDesktop;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** "Funções de Carimbo do Tempo" from the tray menu: signatures with a timestamp (policy RT). */
class TimestampOptionsTest {

    @BeforeAll
    static void setUp() throws Exception {
        // Settings, trust store and local services, once for the class.
        TestDesktop.setUp("user.lcr.cache=false\n");
    }

    @Test
    void fileAndXmlAreSignedWithATimestamp() throws Throwable {
        Path file = TestDesktop.file("contrato.txt", "contrato com carimbo".getBytes(StandardCharsets.UTF_8));
        // getInstance(true) supplies the window, and clickTile shows it and clicks the tile.
        String dialogs = TestDesktop.clickTile(TimestampOptions.getInstance(true), "Assinar Arquivo",
                new Dialogs(file.toFile()));
        assertTrue(dialogs.contains("Assinatura gerada com sucesso"), dialogs);
        // The detached .p7s is validated together with the file it signs.
        String screen = TestDesktop.validationScreen(Paths.get(file + ".p7s"), file);
        // "Carimbo do tempo:" appears only when the signature holds a timestamp.
        assertTrue(screen.contains("Validação com sucesso!") && screen.contains("Carimbo do tempo:")
                && screen.contains("PA_AD_RT"), screen);

        Path xml = TestDesktop.file("nota.xml", "<nota><valor>7</valor></nota>".getBytes(StandardCharsets.UTF_8));
        dialogs = TestDesktop.clickTile(TimestampOptions.getInstance(true), "Assinar XML", new Dialogs(xml.toFile()));
        // The XML tile reports success with its own wording, not the CMS message.
        assertTrue(dialogs.contains("Arquivo XML assinado com sucesso"), dialogs);
        screen = TestDesktop.validationScreen(xml.resolveSibling("nota_assinado.xml"));
        // The signed XML is a sibling file, validated on its own.
        assertTrue(screen.contains("Validação com sucesso!") && screen.contains("AD_RT_XADES"), screen);
    }
}
