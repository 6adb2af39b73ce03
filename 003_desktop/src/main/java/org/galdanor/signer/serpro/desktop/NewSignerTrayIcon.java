/*
 * Builds the desktop signer's system tray icon and its menu, and runs each menu action. The
 * constructor calls makeTrayIcon. makeTrayIcon wraps any failure in a RuntimeException, so the
 * constructor shows a dialog and exits the process instead of leaving the app without a tray. Each
 * menu listener hands its work to the shared UiFunctions instance, a singleton dialog, or
 * coSigner/pdfSigner. The listeners catch failures and report them through errorMessage.
 * errorMessage first recolours the option-pane defaults. The static lastSelectedDir is shared
 * across pdfSigner calls, so the file chooser reopens where the last PDF was picked.
 */
package org.galdanor.signer.serpro.desktop;

import dorkbox.systemTray.Menu;
import dorkbox.systemTray.MenuItem;
import dorkbox.systemTray.SystemTray;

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
import javax.swing.UnsupportedLookAndFeelException;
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
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;
import org.galdanor.signer.serpro.desktop.utils.NetUtil;
import org.galdanor.signer.serpro.desktop.web.SignerServer;
import org.galdanor.signer.serpro.desktop.web.SignerServerNew;
import org.galdanor.signer.serpro.desktop.web.SignerServerSSL;
import org.galdanor.signer.serpro.desktop.web.SignerServerSSLNew;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewSignerTrayIcon {

	private static final Logger logger = LoggerFactory.getLogger(NewSignerTrayIcon.class);
	/**
	 * Menu labels are looked up from this bundle by key, so renaming a key here requires the same
	 * key in the bundle.
	 */
	private static final MessagesBundle assinadorMessagesBundle = new MessagesBundle();
	private SystemTray systemTray;
	/**
	 * Single UiFunctions instance shared by the plain, attached, XML, signature-validation and
	 * timestamp-validation menu actions.
	 */
	private UiFunctions functions = new UiFunctions();
	/**
	 * Read once at construction and only logged; makeTrayIcon reads the property again to choose
	 * the menu layout.
	 */
	private String osName = System.getProperty("os.name");
	/**
	 * Public and static, so it is shared by every instance. It stays null until the first approved
	 * PDF selection, and pdfSigner then uses it as the chooser's starting directory.
	 */
	public static String lastSelectedDir;

	/**
	 * Any exception from makeTrayIcon ends here with a dialog and exit status 1, so a constructed
	 * instance always has a tray menu in place.
	 */
	public NewSignerTrayIcon() {
		try {
			logger.info("java.version: " + System.getProperty("java.version"));
			logger.info("SO: " + this.osName);
			this.makeTrayIcon();
		} catch (Exception e) {
			// The colours are set before the dialog is created, because UIManager defaults only
			// affect components built afterwards.
			this.setMessageDialogColorBackground();
			String msg = "Ocorreu um erro ao iniciar o aplicativo: " + e.getMessage();
			logger.error(msg);
			SignerDialog.showMessageDialog(null, msg);
			System.exit(1);
		}

	}

	/**
	 * Shows an error dialog with no parent window; warnMessage does the same with the warning
	 * icon. Both apply the global background colours first.
	 */
	public void errorMessage(final String title, final String message) {
		this.setMessageDialogColorBackground();
		SignerDialog.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
	}

	public void warnMessage(final String title, final String message) {
		this.setMessageDialogColorBackground();
		SignerDialog.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Walks every key in the current UIManager defaults and replaces each value that is a
	 * FontUIResource with the given font; other values, including plain Font objects, stay as they
	 * are. Failures are only logged, so startup continues with partly changed fonts.
	 */
	private static void setUIFont(final javax.swing.plaf.FontUIResource defaultFont) {
		try {
			Enumeration<Object> keys = UIManager.getDefaults().keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Object value = UIManager.get(key);
				if (value instanceof javax.swing.plaf.FontUIResource) {
					UIManager.put(key, defaultFont);
				}
			}
		} catch (Exception e) {
			logger.info("Erro" + e.getMessage());
		}
	}

	public void makeTrayIcon() {
		try {

			try {
				// The look and feel is installed before the font override, because installing it
				// replaces the UIManager defaults that setUIFont then rewrites.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
					| UnsupportedLookAndFeelException e) {
				logger.error("-- Erro ao definir o padrão de Layout do sistema:" + e.getMessage());
			}

			if (System.getProperty("os.name").startsWith("Mac")) {
			}
			// Arial, plain, 12 point becomes the font for every component created after this call.
			javax.swing.plaf.FontUIResource publico = new javax.swing.plaf.FontUIResource(
					new java.awt.Font("Arial", java.awt.Font.PLAIN, 12));
			setUIFont(publico);

			// The library returns null when no tray is available. This throw lands in the catch at
			// the end of this method, which logs it and passes it on to the caller.
			this.systemTray = SystemTray.get();
			if (this.systemTray == null) {
				throw new RuntimeException("Não é possível carregar o Icone do Assinador!");
			}
			
			// Tray image loaded from the classpath; the 16x16 variant is used later for menu
			// entries in the full menu.
			systemTray.setImage(
					NewSignerTrayIcon.class.getClassLoader().getResource("images/icon-signer-blue-32x32.png"));

			Menu mainMenu = systemTray.getMenu();

			// Opens the tools window singleton; there is no try block, so a failure here is not
			// shown to the user.
			MenuItem toolsInterface = new MenuItem(this.assinadorMessagesBundle.getString("info.tryicon.option.menu"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							NewToolsInterface.getInstance().setVisible(true);
						}
					});

			// Calls sign with null, while the attached entry below passes "true". A null or empty
			// error message is replaced by a generic restart notice so the dialog is never blank.
			MenuItem signEntry = new MenuItem(this.assinadorMessagesBundle.getString("info.tryicon.sign.file"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								functions.sign(null);
							} catch (Throwable error) {
								logger.error("Erro ao tentar assinar um documento", error);
								logger.error("Erro visível: " + error.getMessage());
								if (error.getMessage() != null && !error.getMessage().equals("")) {
									errorMessage("Erro", error.getMessage());
								} else {
									errorMessage("Erro", "Um erro inesperado ocorreu, reinicie o aplicativo.");
								}
							}
						}
					});

			// Error handling has three cases. If the cause is a CertificateValidatorCRLException,
			// the dialog adds a hint to disable that validation in settings. If the message
			// contains "cancel" in any case, it is shown without being logged. Any other error is
			// logged and shown, with the generic notice when the message is null or empty.
			MenuItem coSignEntry = new MenuItem(this.assinadorMessagesBundle.getString("info.tryicon.sign.co"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								coSigner();
							} catch (Throwable error) {
								// Hidden first in every failure case, so the loading screen does
								// not stay over the error dialog.
								Main.hideLoadingScreen();
								if (error.getCause() != null
										&& error.getCause() instanceof CertificateValidatorCRLException) {
									logger.error(error.getMessage());
									SignerDialog.showMessageDialog(null, error.getMessage()
											+ "<br> Se necessário urgência na assinatura, verifique as configurações para desabilitar essa validação!",
											"Erro ao Assinar", JOptionPane.ERROR_MESSAGE);
								} else {
									if (error.getMessage() != null
											&& error.getMessage().toLowerCase().contains("cancel")) {
										errorMessage("Erro", error.getMessage());
									} else {
										logger.error("Erro ao tentar co-assinar um documento: " + error.getMessage());
										if (error.getMessage() != null && !error.getMessage().equals("")) {
											errorMessage("Erro", error.getMessage());
										} else {
											errorMessage("Erro",
													"Um erro inesperado ocorreu, reinicie o aplicativo.");
										}	
									}
								}
							}
						}
					});

			// The error message is passed to the dialog as it is, without the empty-message
			// fallback used by the plain signing entries.
			MenuItem pdfSignEntry = new MenuItem(this.assinadorMessagesBundle.getString("info.tryicon.sign.pdf"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								pdfSigner();
							} catch (Throwable error) {
								Main.hideLoadingScreen();
								logger.error("Erro ao tentar assinar um documento PDF \n" + error.getMessage(), error);
								errorMessage("Erro", error.getMessage());
							}
						}
					});

			MenuItem XAdES = new MenuItem(this.assinadorMessagesBundle.getString("info.tryicon.sign.xml"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								functions.signXML();
							} catch (Throwable error) {
								logger.error("Erro ao tentar assinar um documento", error);
								logger.error("Erro visível: " + error.getMessage());
								if (error.getMessage() != null && !error.getMessage().equals("")) {
									errorMessage("Erro", error.getMessage());
								} else {
									errorMessage("Erro", "Um erro inesperado ocorreu, reinicie o aplicativo.");
								}
							}
						}
					});

			// The BatchSignature constructor does all the work; no reference to the object is
			// kept.
			MenuItem fileBatchSignEntry = new MenuItem(this.assinadorMessagesBundle.getString("info.tryicon.sign.batch"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								new BatchSignature("RB");
							} catch (Throwable error) {
								errorMessage("Erro", error.getMessage());
							}
						}
					});

			// TimestampOptions is a Runnable. Its run method is started on a new thread before the
			// window is made visible on the calling thread.
			MenuItem timeStampFunctions = new MenuItem(
					this.assinadorMessagesBundle.getString("info.tryicon.sign.timestamp"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								TimestampOptions tsOP = TimestampOptions.getInstance(true);
								Thread trTsOP = new Thread(tsOP);
								trTsOP.start();
								tsOP.setVisible(true);
							} catch (Throwable error) {
								errorMessage("Erro", error.getMessage());
							}
						}
					});

			MenuItem signAttachedEntry = new MenuItem(
					this.assinadorMessagesBundle.getString("info.tryicon.sign.atached"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								functions.sign("true");
							} catch (Throwable error) {
								logger.error("Erro ao tentar assinar um documento", error);
								logger.error("Erro visível: " + error.getMessage());
								if (error.getMessage() != null && !error.getMessage().equals("")) {
									errorMessage("Erro", error.getMessage());
								} else {
									errorMessage("Erro", "Um erro inesperado ocorreu, reinicie o aplicativo.");
								}
							}
						}
					});

			MenuItem longTermSign = new MenuItem(
					this.assinadorMessagesBundle.getString("info.tryicon.sign.longtime"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								// Singleton with a flag argument; any failure is shown under a
								// title naming the long-term signature option.
								ValidationTypeOptions.getInstance(true).setVisible(true);;
							} catch (Throwable error) {
								errorMessage("Erro na opção Assinatura de longa Duração", error.getMessage());
							}
						}
					});

			MenuItem validadeSignEntry = new MenuItem(
					this.assinadorMessagesBundle.getString("info.tryicon.validate.signature"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								functions.validate();
							} catch (Throwable error) {
								errorMessage("Erro", error.getMessage());
							}
						}
					});

			// Catches only Exception, so Errors thrown during timestamp validation are not turned
			// into a dialog, unlike the other signing entries.
			MenuItem validadeTSEntry = new MenuItem(
					this.assinadorMessagesBundle.getString("info.tryicon.validate.timestamp"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								functions.validateTimeStamp();
							} catch (Exception error) {
								errorMessage("Erro", error.getMessage());
							}
						}
					});

			// A new log viewer is created on each click and set to the old interface mode before
			// it is shown.
			MenuItem logEntry = new MenuItem(this.assinadorMessagesBundle.getString("info.tryicon.logs"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							ViewLog viewLog = new ViewLog();
							viewLog.setOldInterface(true);
							viewLog.setVisible(true);
						}
					});

			MenuItem configEntry = new MenuItem(this.assinadorMessagesBundle.getString("info.tryicon.config"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							try {
								SignerConfigurations.getInstance(true).setVisible(true);;
							} catch (Throwable error) {
								errorMessage("Erro", error.getMessage());
							}
						}
					});

			MenuItem aboutEntry = new MenuItem(this.assinadorMessagesBundle.getString("info.tryicon.about"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							About.getInstance(true).setVisible(true);
						}
					});

			MenuItem tutorialMenu = new MenuItem(this.assinadorMessagesBundle.getString("info.tryicon.tutorial"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							NetUtil.openLink("https://tutorial.desktop-app.example/html/");
						}
					});

			MenuItem otherProductsMenu = new MenuItem(
					this.assinadorMessagesBundle.getString("info.tryicon.other.products"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							OtherProducts.getInstance(true).setVisible(true);;
						}
					});

			// Only the label is supplied here; the item's behaviour comes from TryCryptoMenuItem
			// itself.
			MenuItem crypto = new TryCryptoMenuItem(this.assinadorMessagesBundle.getString("info.tryicon.safe.files"));

			// Stops all four server singletons (plain and SSL, in both variants) and then removes
			// the tray before the process exits with status 0.
			MenuItem closeEntry = new MenuItem(this.assinadorMessagesBundle.getString("info.tryicon.close"),
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							SignerServer.getInstance().stop();
							SignerServerSSL.getInstance().stop();
							SignerServerNew.getInstance().stop();
							SignerServerSSLNew.getInstance().stop();
							systemTray.shutdown();
							System.exit(0);
						}
					});

			// Lower-cased substring checks: "Windows 10" and "Linux" get the full menu, while a
			// name such as "Mac OS X" gets the short menu. In the short menu the signing,
			// timestamp, validation, config and crypto items are created but never added.
			String osName = System.getProperty("os.name");
			if (!osName.toLowerCase().contains("indows") && !osName.toLowerCase().contains("inux")) {
				mainMenu.add(toolsInterface);
				mainMenu.add(new JSeparator());
				mainMenu.add(logEntry);
				mainMenu.add(aboutEntry);
				mainMenu.add(tutorialMenu);
				mainMenu.add(otherProductsMenu);
				mainMenu.add(new JSeparator());
				mainMenu.add(closeEntry);
			} else {
				// Menu-entry icons are set only in the full-menu branch; entries in the short menu
				// have no images.
				toolsInterface.setImage(
						NewSignerTrayIcon.class.getClassLoader().getResource("images/icon-signer-blue-16x16.png"));
				signEntry.setImage(
						NewSignerTrayIcon.class.getClassLoader().getResource("images/icon-signer-blue-16x16.png"));
				coSignEntry.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/co-sing.png"));
				pdfSignEntry.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/pdf-icon.png"));
				fileBatchSignEntry.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/pdf-batch-icon.png"));
				timeStampFunctions
						.setImage(NewSignerTrayIcon.class.getClassLoader()
								.getResource("images/Actions-document-open-recent-icon.png"));
				signAttachedEntry
						.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/attached.png"));
				longTermSign.setImage(NewSignerTrayIcon.class.getClassLoader()
						.getResource("images/Actions-document-open-recent-icon.png"));
				validadeSignEntry.setImage(NewSignerTrayIcon.class.getClassLoader()
						.getResource("images/Actions-dialog-ok-icon.png"));
				validadeTSEntry.setImage(NewSignerTrayIcon.class.getClassLoader()
						.getResource("images/Actions-dialog-ok-icon.png"));
				logEntry.setImage(
						NewSignerTrayIcon.class.getClassLoader().getResource("images/Document-Text-icon.png"));
				aboutEntry.setImage(
						NewSignerTrayIcon.class.getClassLoader().getResource("images/Actions-help-about-icon.png"));
				tutorialMenu
						.setImage(NewSignerTrayIcon.class.getClassLoader()
								.getResource("images/if_BeOS_Help_book_34724.png"));
				otherProductsMenu
						.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/icon-serpro.png"));
				closeEntry.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/Power-icon.png"));
				crypto.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/secure_file.png"));
				configEntry
						.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/Settings-5-icon.png"));
				XAdES.setImage(NewSignerTrayIcon.class.getClassLoader().getResource("images/XML.png"));

				// Insertion order is display order; each JSeparator adds a divider between groups
				// of actions.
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
		} catch (Exception e) {
			logger.info("Erro" + e.getMessage());
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Starts a co-signature with a fresh, empty SignRequest; all exceptions go back to the menu
	 * listener.
	 */
	public void coSigner() throws Throwable {
		Commons.coSigner(new SignRequest());
	}

	/**
	 * Asks for a PDF, checks it, and opens it in NewPDFReader. If the user cancels the chooser,
	 * the method returns with no effect. Problems with the chosen file are thrown as exceptions
	 * for the listener to show.
	 */
	public void pdfSigner() throws Throwable {
		JFileChooser fileChooser = new JFileChooser();
		int returnValue;
		if (NewSignerTrayIcon.lastSelectedDir != null) {
			fileChooser.setCurrentDirectory(new File(NewSignerTrayIcon.lastSelectedDir));
		}
		// Removing the accept-all filter leaves only the filter for "pdf" and "PDF" extensions.
		fileChooser.setAcceptAllFileFilterUsed(false);
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Pdf", "pdf", "PDF");
		fileChooser.addChoosableFileFilter(filter);
		returnValue = fileChooser.showOpenDialog(null);

		if (returnValue == JFileChooser.APPROVE_OPTION) {

			SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();

			// The directory is remembered before the file checks, so even a rejected file updates
			// where the next chooser opens.
			NewSignerTrayIcon.lastSelectedDir = fileChooser.getCurrentDirectory().getAbsolutePath();

			File selectedFile = fileChooser.getSelectedFile();
			// A zero length can also mean the file does not exist, since File.length returns 0 in
			// that case.
			if (selectedFile.length() == 0) {
				throw new Exception("O arquivo PDF está vazio ou com algum outro problema, favor verificar.");
			}

			long fileSize = selectedFile.length();
			// The configured size is in megabytes. For example, a value of 10 gives 10 × 1,048,576
			// = 10,485,760 bytes. A file of exactly that size passes; one byte more is rejected.
			long fileLimite = 1024 * 1024 * configSigner.getSizePDF();

			if (fileSize > fileLimite) {
				throw new Exception("O arquivo não pode ser maior que " + configSigner.getSizePDF()
						+ " MB!\n Verifique suas configurações");
			}

			String fileName = selectedFile.getAbsolutePath();
			// The reader is constructed with the absolute path and true; the instance is not kept
			// here.
			new NewPDFReader(fileName, true);			
		}

	}

	/**
	 * Sets light blue (173, 216, 230) as the global default for option panes and panels, so every
	 * panel created afterwards anywhere in the app gets that background, not just this dialog.
	 */
	private void setMessageDialogColorBackground() {
		UIManager.put("OptionPane.background", new java.awt.Color(173, 216, 230));
		UIManager.put("Panel.background", new java.awt.Color(173, 216, 230));
	}

}
