/*
 * Builds the signing application's system tray icon and sends each tray menu action to the dialog
 * or signing helper that does the work. The constructor logs the Java and OS information, then
 * calls makeTrayIcon. makeTrayIcon sets the look and feel and one shared font, gets the tray and
 * fills its menu. Any exception there reaches the constructor, which shows a dialog and exits with
 * code 1. Menu listeners turn failures into error dialogs, and the static lastSelectedDir lets
 * pdfSigner reopen its chooser in the last folder used.
 */
package org.galdanor.signer.serpro.desktop;

import dorkbox.systemTray.Menu;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;
import dorkbox.util.SwingUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.FontUIResource;

import org.galdanor.signer.core.exception.CertificateValidatorCRLException;
import org.galdanor.signer.serpro.desktop.command.signer.SignRequest;
import org.galdanor.signer.serpro.desktop.ui.BatchSignature;
import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.ui.TimestampOptions;
import org.galdanor.signer.serpro.desktop.ui.ValidationTypeOptions;
import org.galdanor.signer.serpro.desktop.ui.commons.Commons;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.ui.configuration.SignerConfigurations;
import org.galdanor.signer.serpro.desktop.ui.crypto.TryCryptoMenuItem;
import org.galdanor.signer.serpro.desktop.ui.pdf.NewPDFReader;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.galdanor.signer.serpro.desktop.web.SignerServer;
import org.galdanor.signer.serpro.desktop.web.SignerServerSSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cria e finaliza todo o aplicativo assinador. Carrega os elementos para
 * escuta, assinaturas e validações
 */
public class NewSignerTrayIcon {

    /**
     * Static so that the static setUIFont and the instance methods log through the same logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(NewSignerTrayIcon.class);
    /**
     * Null until makeTrayIcon assigns it. The "Fechar" listener later calls shutdown on it, which
     * works because that listener can only run after the tray exists.
     */
    private SystemTray systemTray;

    /**
     * Helper that does the signing, XML signing, validation and timestamp validation behind
     * several menu items. One instance is shared by all their listeners.
     */
    private UiFunctions functions = new UiFunctions();
    /**
     * Read once when the object is built and used only for the startup log. makeTrayIcon reads the
     * property again into a local variable that hides this field.
     */
    private String varSO = System.getProperty("os.name");

    /**
     * Public and static, so every instance shares it. A null value means no PDF has been chosen
     * yet, and the chooser then opens in its default directory. pdfSigner sets it only after the
     * user approves a file.
     */
    public static String lastSelectedDir;



    /**
     * Construtor inicial do sistema, imprime principais variáveis do sistema
     */
    public NewSignerTrayIcon()
    {
        try
        {
            logger.info("java.version: " + System.getProperty("java.version"));
            logger.info("SO: " + varSO);
            // Cria o icone na bandeja do sistema
            makeTrayIcon();
        }
        catch(Exception e)
        {
            // Sets the white dialog background before the message is shown, so this error dialog
            // looks like the other dialogs in the application.
            setMessageDialogColorBackground();
            String msg = "Ocorreu um erro ao iniciar o aplicativo: "+ e.getMessage();
            logger.error(msg);
            SignerDialog.showMessageDialog(null, msg);
            // Exit code 1 ends the process here, so a failed tray setup never leaves a running
            // application without a tray icon.
            System.exit(1);
        }
    }

    /**
     * Shows a modal error dialog with no parent window, so it is placed relative to the screen.
     * The message may be null when a caught Throwable carries no message.
     */
    public void errorMessage(String title, String message) {
        setMessageDialogColorBackground();
        SignerDialog.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Works like errorMessage but uses the warning icon and the same white background.
     */
    public void warnMessage(String title, String message) {
        setMessageDialogColorBackground();
        SignerDialog.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Seta a fonte padrão utilizada no assinador
     * @param defaultFont fonte aplicada a todas as chaves de fonte do UIManager
     */
    private static void setUIFont(FontUIResource defaultFont) {
        // Walks every key in the UIManager defaults and replaces only values that are
        // FontUIResource instances, so fonts that are not UI resources keep their value. Any
        // exception is only logged, and startup then continues with the look and feel's own fonts.
        try
        {
            Enumeration<Object> keys = UIManager.getDefaults().keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Object value = UIManager.get(key);
                if (value instanceof FontUIResource) {
                    UIManager.put(key, defaultFont);
                }
            }
        }
        catch(Exception e)
        {
            logger.info("Erro" + e.getMessage());
        }
    }

    /**
     * Cria o icone na Bandeja do sistema
     */
    public void makeTrayIcon() {


        try
        {

            // The look and feel must be installed before setUIFont below. Installing a look and
            // feel resets the UIManager defaults, which would undo any fonts set earlier.
            SwingUtil.setLookAndFeelByName(UIManager.getSystemLookAndFeelClassName());
            if (System.getProperty("os.name").startsWith("Mac"))
            {
                // On macOS the AWT tray implementation is forced. This must happen before
                // SystemTray.get, which picks the tray type when it creates the tray.
                SystemTray.FORCE_TRAY_TYPE = SystemTray.TrayType.AWT;
            }
            setUIFont(new javax.swing.plaf.FontUIResource(new java.awt.Font("Arial", Font.PLAIN, 12)));

            // A null tray means no tray could be created. It becomes an exception so the
            // constructor shows the message and exits instead of failing later on a null
            // reference.
            systemTray = SystemTray.get();
            if (systemTray == null)
            {
                throw new RuntimeException("Não é possível carregar o Icone do Assinador!");
            }
            // The 32x32 tray image is loaded from the classpath, so the resource must be packaged
            // in the application under the images folder.
            systemTray.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/icon-signer-blue-32x32.png"));
            final Menu mainMenu = systemTray.getMenu();

            MenuItem toolsInterface = new MenuItem("Menu de opções",new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
					NewToolsInterface.getInstance().setVisible(true);
                }
            });
            final MenuItem signEntry = new MenuItem("Assinar Arquivo", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Passes null as the argument. The "Assinatura Atachada" entry calls the
                        // same method with the string "true".
                        functions.sign(null);
                    } catch (Throwable error) {
                        logger.error("Erro ao tentar assinar um documento", error);
                        logger.error("Erro visível: "+error.getMessage());
                        // A null or empty message would show an empty dialog, so a generic message
                        // asking the user to restart is shown instead.
                        if (error.getMessage() == null || error.getMessage().equals("")) {
                            errorMessage("Erro", "Um erro inesperado ocorreu, reinicie o aplicativo.");
                        } else {
                            errorMessage("Erro", error.getMessage());
                        }
                    }
                }
            });

            final MenuItem coSignEntry = new MenuItem("Co-assinar Arquivo", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        coSigner();
                    } catch (Throwable error) {
                        // Only the co-sign action singles out a CRL validation failure wrapped as
                        // the cause. For that case it adds a hint about the configuration option
                        // that turns this check off, and it logs only the message, not the stack
                        // trace.
                        if(error.getCause() != null && error.getCause() instanceof CertificateValidatorCRLException){
                            logger.error(error.getMessage());
                            SignerDialog.showMessageDialog(null, error.getMessage()+ "<br> Se necessário urgência na assinatura, verifique as configurações para desabilitar essa validação!", 
                                    "Erro ao Assinar", JOptionPane.ERROR_MESSAGE);
                        }else{
                            logger.error("Erro ao tentar co-assinar um documento", error);
                            logger.error("Erro visível: "+error.getMessage());
                            if (error.getMessage() == null || error.getMessage().equals("")) {
                                errorMessage("Erro", "Um erro inesperado ocorreu, reinicie o aplicativo.");
                            } else {
                                errorMessage("Erro", error.getMessage());
                            }
                        }
                    }
                }
            });
            final MenuItem pdfSignEntry = new MenuItem("Assinar PDF", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    try {
                        pdfSigner();
                    } catch (Throwable error)
                    {
						// Hides the loading screen before the dialog, so a failure during PDF
						// signing does not leave it on screen. Here the raw message is shown even
						// when it is null.
						Main.hideLoadingScreen();
                        logger.error("Erro ao tentar assinar um documento PDF \n" + error.getMessage(), error);
                        errorMessage("Erro", error.getMessage());
                    }
                }
            });

            final MenuItem XAdES = new MenuItem("Assinar XML", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    try {
                        functions.signXML();
                    } catch (Throwable error)
                    {
                        logger.error("Erro ao tentar assinar um documento", error);
                        logger.error("Erro visível: "+error.getMessage());
                        if (error.getMessage() == null || error.getMessage().equals("")) {
                            errorMessage("Erro", "Um erro inesperado ocorreu, reinicie o aplicativo.");
                        } else {
                            errorMessage("Erro", error.getMessage());
                        }
                    }
                }
            });

            MenuItem fileBatchSignEntry = new MenuItem("Assinar arquivos em lote", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) 
                {
                    try {
                            // Building the object opens the batch window, and the reference is not
                            // kept. The "RB" argument is passed as it stands.
                            new BatchSignature("RB");
                    } catch (Throwable error)
                    {
                        errorMessage("Erro", error.getMessage());
                    }
                }
            });

            final MenuItem timeStampFunctions =  new MenuItem("Funções de Carimbo do Tempo", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) 
                {
                    try 
                    {
                        // The options window is Runnable. It runs on its own new thread and is
                        // then made visible from this listener.
                        TimestampOptions tsOP = TimestampOptions.getInstance(true);
                        Thread trTsOP = new Thread(tsOP);
                        trTsOP.start();
                        tsOP.setVisible(true);
                    } 
                    catch (Throwable error) 
                    {
                        errorMessage("Erro", error.getMessage());
                    }
                }
            });

            final MenuItem signAttachedEntry =  new MenuItem("Assinatura Atachada", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        functions.sign("true");
                    } catch (Throwable error) {
                        logger.error("Erro ao tentar assinar um documento", error);
                        logger.error("Erro visível: "+error.getMessage());
                        if (error.getMessage() == null || error.getMessage().equals("")) {
                            errorMessage("Erro", "Um erro inesperado ocorreu, reinicie o aplicativo.");
                        } else {
                            errorMessage("Erro", error.getMessage());
                        }
                    }

                }
            });

            final MenuItem longTermSign =  new MenuItem("Assinaturas de Longa Duração", new ActionListener() 
            {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
						ValidationTypeOptions.getInstance(true).setVisible(true);
                    } catch (Throwable error) {
                        errorMessage("Erro na opção Assinatura de longa Duração", error.getMessage());
                    }
                }
            });

            final MenuItem validadeSignEntry = new MenuItem("Validar Assinatura", new ActionListener() 
            {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        functions.validate();
                    } catch (Throwable error) {
                        errorMessage("Erro", error.getMessage());
                    }
                }
            });
            final MenuItem validadeTSEntry = new MenuItem("Validar Carimbo do Tempo", new ActionListener() 
            {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        functions.validateTimeStamp();
                    } catch (Throwable error) 
                    {
                        errorMessage("Erro", error.getMessage());
                    } 
                }
            });         

            final MenuItem logEntry = new MenuItem("Logs do Assinador", new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) 
                {
                    // A new log viewer is created on every click, and nothing here catches errors
                    // it may throw.
                    ViewLog varViewLog = new ViewLog(); 
	                varViewLog.setOldInterface(true);
                    varViewLog.setVisible(true);
                }
            });  

            final MenuItem configEntry = new MenuItem("Configurações", new ActionListener() 
            {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
						SignerConfigurations.getInstance(true).setVisible(true);
                    } catch (Throwable error) {
                        errorMessage("Erro", error.getMessage());
                    } 
                }
            });
            final MenuItem aboutEntry = new MenuItem("Sobre", new ActionListener() 
            {
                @Override
                public void actionPerformed(ActionEvent e) 
                {
					About.getInstance(true).setVisible(true);
                }
            });


			final MenuItem tutorialMenu = new MenuItem("Tutorial", new ActionListener() 
			{
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					NetUtil.openLink("https://www.signer-tutorial.example/tutorial/html/");
				}
			});

			final MenuItem otherProductsMenu = new MenuItem("Outros produtos SERPRO", new ActionListener() 
			{
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					OtherProducts.getInstance(true).setVisible(true);
				}
			});

            TryCryptoMenuItem crypto = new TryCryptoMenuItem("Arquivos Seguros");

            final MenuItem closeEntry = new MenuItem("Fechar", new ActionListener() 
            {
				@Override
				public void actionPerformed(ActionEvent e) 
				{

					//Libera as portas (rest e socket)
					SignerServer.getInstance().stop();
					SignerServerSSL.getInstance().stop();

					// Removes the tray icon before System.exit, so the icon does not remain after
					// the process ends.
					systemTray.shutdown();
					System.exit(0);
				}
            }); 

            // Lowercasing and then testing for "indows" or "inux" matches names such as "Windows
            // 10" or "Linux". Any other name, for example "Mac OS X", falls to the else branch
            // with its short menu that has no signing entries.
            String varSO = System.getProperty("os.name");
            if(varSO.toLowerCase().contains("indows") || varSO.toLowerCase().contains("inux"))
            {
                // Item icons are set only in this branch. The short menu shows its entries without
                // images.
                toolsInterface.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/icon-signer-blue-16x16.png"));
                signEntry.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/icon-signer-blue-16x16.png"));
                coSignEntry.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/co-sing.png"));
                pdfSignEntry.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/pdf-icon.png"));
                fileBatchSignEntry.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/pdf-batch-icon.png"));
                timeStampFunctions.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/Actions-document-open-recent-icon.png"));        
                signAttachedEntry.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/attached.png"));
                longTermSign.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/Actions-document-open-recent-icon.png"));   
                validadeSignEntry.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/Actions-dialog-ok-icon.png"));   
                validadeTSEntry.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/Actions-dialog-ok-icon.png"));
                logEntry.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/Document-Text-icon.png"));
                aboutEntry.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/Actions-help-about-icon.png"));
				tutorialMenu.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/if_BeOS_Help_book_34724.png"));
				otherProductsMenu.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/icon-serpro.png"));
                closeEntry.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/Power-icon.png"));
                crypto.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/secure_file.png"));
                configEntry.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/Settings-5-icon.png"));
                XAdES.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/XML.png"));

                // The order of these add calls is the order shown in the menu, and each JSeparator
                // closes a group of entries.
                mainMenu.add(toolsInterface);
                mainMenu.add(new JSeparator());
                mainMenu.add(pdfSignEntry);
                mainMenu.add(XAdES);
                mainMenu.add(signEntry);
                mainMenu.add(fileBatchSignEntry);
                mainMenu.add(coSignEntry);
                mainMenu.add(signAttachedEntry);
                mainMenu.add(new JSeparator());
                mainMenu.add(timeStampFunctions);
                mainMenu.add(new JSeparator());
                mainMenu.add(longTermSign);
                mainMenu.add(new JSeparator());
                mainMenu.add(validadeSignEntry);
                mainMenu.add(new JSeparator());
                mainMenu.add(validadeTSEntry);
                mainMenu.add(new JSeparator());
                mainMenu.add(logEntry);
                mainMenu.add(configEntry);
                mainMenu.add(aboutEntry);
                mainMenu.add(tutorialMenu);
                mainMenu.add(otherProductsMenu);
                mainMenu.add(new JSeparator());
	            mainMenu.add(crypto);
                mainMenu.add(new JSeparator());
                mainMenu.add(closeEntry);
            }
            else
            {
                // Short menu: options window, logs, about, tutorial, other products and close.
                mainMenu.add(toolsInterface);
                mainMenu.add(new JSeparator());
                mainMenu.add(logEntry);
                mainMenu.add(aboutEntry);
				mainMenu.add(tutorialMenu);
				mainMenu.add(otherProductsMenu);
                mainMenu.add(new JSeparator());
                mainMenu.add(closeEntry);
            }
        }
        catch(Exception e)
        {
            // The exception is rethrown with its message kept as the wrapper's message, so the
            // constructor's dialog shows the original text.
            logger.info("Erro" + e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Botão co-assinar
     */
    public void coSigner() throws Throwable {
        // A new SignRequest is built on each call, so no request state carries over between
        // co-signatures.
        Commons.coSigner(new SignRequest());
    }

    /**
     * Botão assinar PDF
     */
    public void pdfSigner() throws Throwable 
    {

        // Opens a chooser limited to PDF files, checks the chosen file's size against the
        // configured limit, then hands its path to the PDF reader window. A cancelled dialog does
        // nothing, and any rejection is thrown to the caller as an exception with a user-facing
        // message.
        JFileChooser fileChooser = new JFileChooser();
        // Se não for a primeira pasta aberta manter a última selecionada
        if (null != lastSelectedDir)
        {
            fileChooser.setCurrentDirectory(new File(lastSelectedDir));
        }
        // With the "all files" filter turned off, the PDF filter is the only choice, matching both
        // "pdf" and "PDF" extensions.
        fileChooser.setAcceptAllFileFilterUsed(false);
        // Aceita apenas arquivos PDF
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Pdf", "pdf", "PDF");
        fileChooser.addChoosableFileFilter(filter);

        // With no parent window, the dialog blocks this thread until the user approves or cancels.
        int returnValue = fileChooser.showOpenDialog(null);
        if (returnValue == JFileChooser.APPROVE_OPTION)
        {

                /**
                * Leitura das configurações
                */
                SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
                // The folder is stored before the size checks, so even a file rejected below
                // changes where the next chooser opens.
                lastSelectedDir = fileChooser.getCurrentDirectory().getAbsolutePath();
                File selectedFile = fileChooser.getSelectedFile();
                // A zero-length file, or one File.length cannot read, is rejected before the limit
                // check.
                if(selectedFile.length() == 0)
                {
                        throw new Exception("O arquivo está vazio, favor verificar.");
                }
                long fileSize = selectedFile.length();

                // The configured size is in megabytes, and 1048576 is the number of bytes in one
                // megabyte. For example, a setting of 10 gives a limit of 10485760 bytes: a file
                // of exactly that size passes, and one of 10485761 bytes is rejected.
                long fileLimite = (1048576 * configSigner.getSizePDF());

                if(fileSize > fileLimite)
                {

                        throw new Exception("O arquivo não pode ser maior que " + configSigner.getSizePDF() + " MB!"
                        +"\n Verifique suas configurações");
                }
                String fileName = selectedFile.getAbsolutePath();
                // Building the reader with the absolute path is the action itself, and the
                // reference is not kept. The "true" flag is passed as it stands.
                new NewPDFReader(fileName, true);
        }
    }
    
	/**
	 * These are global UIManager entries, so every OptionPane and Panel created after this call
	 * also gets a white background, not only the next dialog.
	 */
	private void setMessageDialogColorBackground() {
        UIManager.put("OptionPane.background", Color.WHITE);
        UIManager.put("Panel.background", Color.WHITE);
    }


}
