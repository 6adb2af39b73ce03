package org.galdanor.signer.serpro.desktop.utils;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Utilitário de debug.
 * Fornece métodos para exibir valores de variáveis via caixas de diálogo ou salvá-los em arquivo.
 * Os métodos são executados apenas quando a variável DEBUG está definida como true.
 */
public class DebugUtil {

    // Construtor privado para evitar instanciação
    private DebugUtil() {
        // Classe utilitária
    }

    /**
     * Verifica se o modo debug está ativado.
     * 
     * @return true se a variável DEBUG estiver definida como true
     */
    private static boolean debugEnabled() {
        String debug = EnvUtil.get("DEBUG");
        // Boolean.parseBoolean accepts only "true" in any letter case, so values such as "1" or
        // "yes" leave debug output off.
        return debug != null && !debug.isEmpty() && Boolean.parseBoolean(debug);
    }

    /**
     * Salva o valor de uma variável em um arquivo de log.
     * O arquivo é localizado no diretório home do usuário.
     * Executa apenas se a variável DEBUG estiver definida como true.
     * 
     * @param obj O objeto a ser salvo no arquivo
     */
    public static void logToFile(Object obj) {
        if (!debugEnabled()) {
            return;
        }
        
        String value;
        if (obj == null) {
            value = "null";
        } else {
            // A toString that throws is caught and its message is logged instead, so a debug call
            // never passes the failure on to the caller.
            try {
                value = obj.toString();
            } catch (Exception e) {
                value = "Error converting object to string: " + e.getMessage();
            }
        }
        
        // value is a String, so this binds to the logToFile(String) overload, which writes the
        // line; it is not recursion.
        logToFile(value);
    }
    
    /**
     * Salva o valor de uma variável em um arquivo de log.
     * O arquivo é localizado no diretório home do usuário.
     * Executa apenas se a variável DEBUG estiver definida como true.
     * 
     * @param obj O objeto a ser salvo no arquivo
     * @param varName Nome da variável (para identificação)
     */
    public static void logToFile(Object obj, String varName) {
        if (!debugEnabled()) {
            return;
        }
        
        String value;
        if (obj == null) {
            value = "null";
        } else {
            try {
                value = obj.toString();
            } catch (Exception e) {
                value = "Error converting object to string: " + e.getMessage();
            }
        }
        
        // A null or empty varName falls back to the "Object: " label.
        String prefix = varName != null && !varName.isEmpty() ? varName + ": " : "Object: ";
        logToFile(prefix + value);
    }

    /**
     * Exibe o valor de um objeto em uma caixa de diálogo.
     * O método usa o toString() do objeto.
     * Executa apenas se a variável DEBUG estiver definida como true.
     * 
     * @param obj O objeto a ser exibido
     */
    public static void showObjectValue(Object obj) {
        if (!debugEnabled()) {
            return;
        }
        
        // The null case uses a plain message with no owner, so it does not get the always-on-top
        // window used below.
        if (obj == null) {
            JOptionPane.showMessageDialog(null, "Object is null", "Debug Object Value", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        
        String value;
        try {
            value = obj.toString();
        } catch (Exception e) {
            value = "Error converting object to string: " + e.getMessage();
        }
        
        JTextArea textArea = new JTextArea(value);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        
        JScrollPane scrollPane = new JScrollPane(textArea);
        // Fixed 400x300 viewport; longer text scrolls and wraps at word boundaries instead of
        // widening the dialog.
        scrollPane.setPreferredSize(new Dimension(400, 300));
        
        // This dialog is never shown itself; it only serves as a modal, always-on-top owner so the
        // message appears above other windows.
        JDialog dialog = new JDialog();
        dialog.setAlwaysOnTop(true);
        dialog.setModal(true);
        dialog.setTitle("Debug Object Value");
        
        JOptionPane.showMessageDialog(dialog, scrollPane, "Debug Object Value", JOptionPane.INFORMATION_MESSAGE);
        // showMessageDialog blocks until the user closes the message, so the owner is disposed
        // only afterwards.
        dialog.dispose();
    }
    
    /**
     * Exibe o valor de um objeto em uma caixa de diálogo com um título personalizado.
     * O método usa o toString() do objeto.
     * Executa apenas se a variável DEBUG estiver definida como true.
     * 
     * @param obj O objeto a ser exibido
     * @param varName Nome da variável (para identificação)
     */
    public static void showObjectValue(Object obj, String varName) {
        if (!debugEnabled()) {
            return;
        }
        
        String title = "Debug: " + (varName != null && !varName.isEmpty() ? varName : "Object");
        
        if (obj == null) {
            JOptionPane.showMessageDialog(null, "Value of " + (varName != null && !varName.isEmpty() ? varName : "object") 
                + ": null", title, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        
        String value;
        try {
            value = obj.toString();
        } catch (Exception e) {
            value = "Error converting object to string: " + e.getMessage();
        }
        
        JTextArea textArea = new JTextArea(value);
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setPreferredSize(new Dimension(400, 300));
        
        JDialog dialog = new JDialog();
        dialog.setAlwaysOnTop(true);
        dialog.setModal(true);
        dialog.setTitle(title);
        
        JOptionPane.showMessageDialog(dialog, scrollPane, title, JOptionPane.INFORMATION_MESSAGE);
        dialog.dispose();
    }
    
    /**
     * Salva uma mensagem em um arquivo de log.
     * O arquivo é localizado no diretório home do usuário.
     * Executa apenas se a variável DEBUG estiver definida como true.
     * 
     * @param message A mensagem a ser salva
     */
    public static void logToFile(String message) {
        if (!debugEnabled()) {
            return;
        }
        
        String userHome = System.getProperty("user.home");
        // Every overload appends to this same file in the home directory; nothing here truncates
        // or rotates it.
        File logFile = new File(userHome, ".assinador-debug.log");
        
        // A new formatter per call because SimpleDateFormat is not thread-safe; lines look like
        // "yyyy-MM-dd HH:mm:ss.SSS - message".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String timestamp = dateFormat.format(new Date());
        
        // Opened in append mode; closing the PrintWriter first flushes the buffered line to the
        // file.
        try (FileWriter fw = new FileWriter(logFile, true);
             BufferedWriter bw = new BufferedWriter(fw);
             PrintWriter out = new PrintWriter(bw)) {
            
            out.println(timestamp + " - " + message);
            
        } catch (IOException e) {
            // Failures go to standard error and are never thrown. PrintWriter reports write errors
            // through checkError rather than exceptions, so this mostly sees failures opening the
            // file.
            System.err.println("Error writing to debug log file: " + e.getMessage());
        }
    }
    
    /**
     * Salva uma mensagem e um throwable em um arquivo de log.
     * O arquivo é localizado no diretório home do usuário.
     * Executa apenas se a variável DEBUG estiver definida como true.
     * 
     * @param message A mensagem a ser salva
     * @param throwable O throwable a ter seu stack trace salvo
     */
    public static void logToFile(String message, Throwable throwable) {
        if (!debugEnabled()) {
            return;
        }
        
        String userHome = System.getProperty("user.home");
        File logFile = new File(userHome, ".assinador-debug.log");
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String timestamp = dateFormat.format(new Date());
        
        try (FileWriter fw = new FileWriter(logFile, true);
             BufferedWriter bw = new BufferedWriter(fw);
             PrintWriter out = new PrintWriter(bw)) {
            
            out.println(timestamp + " - " + message);
            if (throwable != null) {
                // The stack trace goes through the same writer, right after the message line; a
                // null throwable logs the message alone.
                throwable.printStackTrace(out);
            }
            
        } catch (IOException e) {
            System.err.println("Error writing to debug log file: " + e.getMessage());
        }
    }
}
