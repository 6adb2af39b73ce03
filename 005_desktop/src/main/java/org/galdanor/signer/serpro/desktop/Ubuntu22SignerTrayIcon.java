/*
 * Starts the desktop signer on Linux by logging the Java version, the OS name and the lsb_release
 * version, then placing an icon in the system tray. The constructor does the logging and calls
 * makeTrayIcon. That method sets the system look and feel, forces a plain 12-point Arial font onto
 * every font default, and then builds the icon. Clicking the icon or its first menu item shows the
 * NewToolsInterface window. A failure while getting the version ends the process with status 1,
 * while tray failures are only logged.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.FontUIResource;

import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ubuntu22SignerTrayIcon {
	
    private static final Logger logger = LoggerFactory.getLogger(Ubuntu22SignerTrayIcon.class);

    private String varSO = System.getProperty("os.name");
   
    public static String lastSelectedDir;
    
	public Ubuntu22SignerTrayIcon() {
		try {
        	logger.info("java.version: "  + System.getProperty("java.version"));
        	logger.info("SO: "  + varSO      );
            // If lsb_release is not installed, start() throws IOException, which lands in the
            // catch below and ends the program.
            Process soProcess = new ProcessBuilder("lsb_release", "-rs").start();
            String soVersion;
            try (BufferedReader soReader = new BufferedReader(
                    new InputStreamReader(soProcess.getInputStream()))) {
                // Keeps only the first line of output; if the command prints nothing, readLine
                // returns null and the log shows null.
                soVersion = soReader.readLine();
            }
            // Waits only after the output has been read, so the child process cannot block on a
            // full output pipe while this thread waits for it.
            soProcess.waitFor();
            logger.info("SO Version: " + soVersion);

            // Runs only after the version lookup succeeded; makeTrayIcon catches its own
            // exceptions, so its failures never reach the handler below.
            makeTrayIcon();

    	} catch (Exception ex) {
            String msg = "Ocorreu um erro ao iniciar o aplicativo: " + ex.getMessage();
            logger.error(msg);
            SignerDialog.showMessageDialog(null, msg);
            System.exit(1);
        }
	}	
	
	
	/**
	 * Ajusta as fontes do LookAndFeel
	 * @param f Objeto FontUIResource
	 */
    private static void setUIFont(FontUIResource f) {
    	Object key = null;
        Object value = null;
		try {
	        // Walks every key of the current defaults table and replaces only FontUIResource
	        // values, leaving colours, borders and fonts set as plain Font untouched.
	        Enumeration<Object> keys = UIManager.getDefaults().keys();
	        while (keys.hasMoreElements()) {
	            key = keys.nextElement();
	            value = UIManager.get(key);
	            if (value instanceof FontUIResource) {
	                UIManager.put(key, f);
	            }
	        }
		} catch(Exception e) {
			// A failure here is logged at info level, and the keys not yet visited keep their old
			// fonts.
			logger.info("Erro" + e.getMessage());	
		}

	}	

  
    /**
     * Método que cria o tray icon do aplicativo.
     */
    public void makeTrayIcon() {
        try {
               
                try {
                    // Must come before setUIFont, because installing a look and feel replaces the
                    // defaults table and would discard the font overrides.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                        | UnsupportedLookAndFeelException ex) {
                    // This is only logged, so the fonts are still overridden on whatever look and
                    // feel is current.
                    logger.error("-- Erro ao definir o padrão de Layout do sistema:" + ex.getMessage());
                }
                setUIFont (new javax.swing.plaf.FontUIResource(new java.awt.Font("Arial", java.awt.Font.PLAIN, 12)));
                

                Image image = Toolkit.getDefaultToolkit().getImage(
                        NewSignerTrayIcon.class.getClassLoader().getResource(
                                "images/icon-signer-blue-32x32.png"));

                /**
                 * Interface para clique simples no ícone do Tray Icon.
                 */
                MouseListener mouseListener = new java.awt.event.MouseListener() {

                    @Override
                    public void mouseReleased(MouseEvent e) {
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                    }

                    @Override
                    public void mouseEntered(MouseEvent e) {
                    }

                    // This is the only handler that acts: a click with any button opens the tools
                    // window, and the empty methods above exist only because MouseListener
                    // declares them.
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        	NewToolsInterface.getInstance().setVisible(true);
                    }
                };

                // Without tray support the method logs and returns, and the program keeps running
                // with no icon or menu.
                if (SystemTray.isSupported()) {
                    try {
                        // Iniciando um Popup Menu
                        final PopupMenu trayPopupMenu = new PopupMenu();

                        MenuItem action = new MenuItem("Menu Opções");
                        action.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent ev) {
                                NewToolsInterface.getInstance().setVisible(true);
                            }
                        });
                        
                        // Adiciona ao Popup Menu
                        trayPopupMenu.add(action);
                        // An ordinary item with no listener that serves as a visual divider;
                        // selecting it does nothing.
                        MenuItem separator1 = new MenuItem("__________________");
                        trayPopupMenu.add(separator1);
                        
                        MenuItem close = new MenuItem("Fechar");
                        close.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                System.exit(0);
                            }
                        });

                        // Adiciona o item Fechar ao Popup Menu
                        trayPopupMenu.add(close);
                        // Associar image, descrição e menu
                        TrayIcon trayIcon = new TrayIcon(image, "Signer Tool", trayPopupMenu);

                        // add mouselistener para ação ao clicar no ícone
                        trayIcon.addMouseListener(mouseListener);

                        SystemTray tray = SystemTray.getSystemTray();

                        trayIcon.setImageAutoSize(true);
                        // Adiciona o Tray Icon
                        tray.add(trayIcon);
                    } catch (AWTException e) {
                        // An AWTException from tray.add is logged, and the program continues
                        // without the icon.
                        logger.error("-- Erro ao criar TryIcon:" + e.getMessage());
                    }
                } else {
                    // Caso o SystemTray não seja suportado
                    logger.error("-- Erro ao criar TryIcon: Não suportado");
                }
           
        } catch (Exception e) {
            logger.error("-- Erro ao criar TryIcon:" + e.getMessage());
        }
    }


}
