/*
 * Reads and writes whole files as byte arrays, and lets the user pick a certificate file in a
 * Swing file chooser. None of the three static methods throws to its caller. I/O errors are logged
 * and returned as a null array or a false flag. Chooser errors and a cancel are shown to the user
 * in a SignerDialog message box. The methods share no state beyond the logger.
 */
package org.galdanor.signer.serpro.desktop.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {

    private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

    /**
     * Sizes the buffer from the length File reports and fills it with one read call. If the file
     * cannot be opened or read, the message is logged and null is returned, so callers must check
     * for null.
     */
    public static byte[] readContent(String arquivo) {

        byte[] result = null;

        try {

            File file = new File(arquivo);
            FileInputStream is = new FileInputStream(file);
            // An empty file yields a zero-length array, not null.
            result = new byte[(int) file.length()];
            is.read(result);
            is.close();

        } catch (IOException ex) {
            logger.error(ex.getMessage());
        }

        return result;
    }

    /**
     * Creates or overwrites the file with the whole array. Returns true only after write, flush
     * and close all succeed. A missing directory or a write error is logged and gives false.
     */
    public static boolean writeContent(byte[] content, String fileName) {
        boolean ret = false;
        final File file = new File(fileName);
        FileOutputStream os;
        try {
            os = new FileOutputStream(file);
            os.write(content);
            os.flush();
            os.close();
            ret = true;
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage());
        } catch (IOException e) {
            logger.error(e.getMessage());
        }

        return ret;
    }

    /**
     * Shows a modal open dialog that starts in the user's home directory. Returns the chosen File,
     * or null when the user cancels or an error occurs.
     */
    public static File selectA1Certificate() {
        File selectedFile = null;

        try {

            JFileChooser fileChooserCert = new JFileChooser(FileSystemView
                    .getFileSystemView().getHomeDirectory());
            fileChooserCert
                    .setDialogTitle("Selecione seu Certificado A1 com as extenções: .p12 ou .pfx");

            // With the all-files filter removed, the certificate filter is the only choice. It
            // matches the extensions in lower or upper case, e.g. a.p12 and b.PFX.
            fileChooserCert.setAcceptAllFileFilterUsed(false);

            FileNameExtensionFilter filtro = new FileNameExtensionFilter(
                    "Arquivo de Certificado(.p12 ou pfx )", "p12", "P12", "pfx", "PFX");

            fileChooserCert.addChoosableFileFilter(filtro);

            int returnValue = fileChooserCert.showOpenDialog(null);
            if (returnValue == JFileChooser.APPROVE_OPTION) { // Confirmou?
                selectedFile = fileChooserCert.getSelectedFile();
            } else if (returnValue == JFileChooser.CANCEL_OPTION) { // Cancelou?
                SignerDialog
                        .showMessageDialog(null, "Ação cancelada pelo usuário",
                                "Cancelado", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Throwable e) {
            SignerDialog.showMessageDialog(null,
                    "Erro ao buscar arquivo do certificado:" + e.getMessage(),
                    "Erro", JOptionPane.ERROR_MESSAGE);
        }
        return selectedFile;
    }
}
