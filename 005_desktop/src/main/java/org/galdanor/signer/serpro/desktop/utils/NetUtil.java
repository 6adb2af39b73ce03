/*
 * Opens a URL in the user's browser and reads the current time from an NTP server. openLink uses
 * the java.awt.Desktop browse action when it is supported. Otherwise it runs a shell command that
 * tries a fixed list of browser commands in turn. Every failure is logged and shown in a
 * SignerDialog. NTPDate asks the web NTP server from SerproSignerConfigurations first and the
 * local server only if that fails, reusing one client for both tries.
 */
package org.galdanor.signer.serpro.desktop.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import javax.swing.JOptionPane;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetUtil {

    private static final Logger logger = LoggerFactory.getLogger(NetUtil.class);

    /**
     * Abre um link.
     *
     * @param parmURL endereço a ser aberto no navegador
     */
    public static void openLink(String parmURL) {

        try {
            // A malformed URL raises URISyntaxException in this branch and gets the same error
            // dialog as an I/O failure.
            if (Desktop.isDesktopSupported()) {

                try {
                    Desktop.getDesktop().browse(new URI(parmURL));
                } catch (IOException e1) {
                    logger.error(e1.getMessage());
                    SignerDialog.showMessageDialog(null, "Não foi possível abrir o link: " + parmURL, "Erro", JOptionPane.ERROR_MESSAGE);
                } catch (URISyntaxException e1) {
                	logger.error(e1.getMessage());
                    SignerDialog.showMessageDialog(null, "Não foi possível abrir o link: " + parmURL, "Erro", JOptionPane.ERROR_MESSAGE);
                }
            } else { // Outra maneira de abrir links Linux
                String[] browsers = { "firefox", "x-www-browser", "google-chrome", "opera", "epiphany",
                        "konqueror", "conkeror", "midori", "kazehakase", "mozilla" };

                Runtime rt = Runtime.getRuntime();

                // O link é passado ao shell como parâmetro posicional ($1), não como parte do comando
                StringBuffer cmd = new StringBuffer();
                for (int i = 0; i < browsers.length; i++) {
                    // Joins the entries with "||", so sh stops at the first browser command that
                    // exits with status 0. For two entries a and b the script is: a "$1"  || b
                    // "$1" .
                    cmd.append((i == 0 ? "" : " || ") + browsers[i] + " \"$1\" ");
                }

                try {
                    // The second "sh" becomes $0 of the script and parmURL becomes $1, so the URL
                    // is passed as one argument and is not parsed as shell syntax. exec does not
                    // wait for the script, so only a failure to start sh lands in the catch below.
                    rt.exec(new String[] { "sh", "-c", cmd.toString(), "sh", parmURL });
                } catch (IOException e1) {
                    logger.error(e1.getMessage());
                    SignerDialog.showMessageDialog(null, "Não foi possível abrir o link: " + parmURL, "Erro", JOptionPane.ERROR_MESSAGE);
                }
            }
        } catch (Exception e1) {
        	// Also catches unchecked exceptions from either path, such as
        	// UnsupportedOperationException when the browse action is unavailable, and reports
        	// them the same way.
        	logger.error(e1.getMessage());
            SignerDialog.showMessageDialog(null, "Não foi possível abrir o link: " + parmURL, "Erro", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Returns the server's transmit timestamp as a Date, or null when both servers fail. Each try
     * waits up to 10000 ms for a reply.
     */
    public static Date NTPDate() {

        /* Inicialmente consultamos o Servidor Web NTP, caso não seja possivel
         * executar uma data sequencial no server local
         */
        String SERVER_NAME = SerproSignerConfigurations.getInstance().getNtpServerWeb();
        TimeInfo timeInfo = null;
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(10000);
        try {
            logger.debug("Conectando com" + SERVER_NAME);
            client.open();
            InetAddress hostAddr = InetAddress.getByName(SERVER_NAME);
            timeInfo = client.getTime(hostAddr);
            // The transmit timestamp is the time the server sent its reply. No round-trip delay is
            // subtracted.
            TimeStamp refNtpTime = timeInfo.getMessage().getTransmitTimeStamp();
            client.close();

            return refNtpTime.getDate();

        } catch (SocketException e) {
            logger.warn("Sem conexão com:" + SERVER_NAME + e.getMessage());
            // Closing here lets the client.open() call in the second try create a fresh socket.
            client.close();
        } catch (IOException ioe) {
            // An unresolvable server name raises UnknownHostException, an IOException, so it also
            // falls through to the local server.
            logger.warn("Erro ao consultar: " + SERVER_NAME + ioe.getMessage());
            client.close();
        }
        //servidor NTP local
        SERVER_NAME = SerproSignerConfigurations.getInstance().getNtpServerLocal();
        timeInfo = null;
        client.setDefaultTimeout(10000);
        try {
            logger.info("Conectando com" + SERVER_NAME);
            client.open();
            InetAddress hostAddr = InetAddress.getByName(SERVER_NAME);
            timeInfo = client.getTime(hostAddr);
            TimeStamp refNtpTime = timeInfo.getMessage().getTransmitTimeStamp();
            client.close();

            return refNtpTime.getDate();

        } catch (SocketException e) {
            logger.warn("Sem conexão com:" + SERVER_NAME + e.getMessage());
            client.close();
            // Both servers failed, so callers must handle a null Date.
            return null;
        } catch (IOException ioe) {
            logger.warn("Erro ao consultar: " + SERVER_NAME + ioe.getMessage());
            client.close();
            return null;
        }

    }

}
