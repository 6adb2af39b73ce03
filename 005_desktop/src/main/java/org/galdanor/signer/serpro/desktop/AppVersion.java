/*
 * Checks whether a newer release is published by comparing the text served at a configured URL
 * with the version from the "agent-desktop" resource bundle. verifyNewVersion is the entry point.
 * It logs the application name, current version and URL, then calls hasNewVersion. If an update is
 * found and no "don't show" date is stored in SerproSignerConfigurations, it opens a NewVersion
 * dialog with the online version kept in the static newVersion field. hasNewVersion returns false
 * on URL, TLS, connection or read errors, but any Throwable that reaches verifyNewVersion's catch
 * shows a warning and ends the JVM.
 */
package org.galdanor.signer.serpro.desktop;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.galdanor.signer.serpro.desktop.statistics.Statistics;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppVersion {

	private static final Logger logger = LoggerFactory.getLogger(AppVersion.class);

	/**
	 * Loaded during class initialization, so a missing bundle or key fails the first use of
	 * AppVersion with a MissingResourceException.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("agent-desktop");
	private static final String urlVersionChecker = resourceBundle.getString("urlVersionChecker");
	public static final String version = resourceBundle.getString("version");

	private static final MessagesBundle assinadorMessagesBundle = new MessagesBundle();

	/**
	 * Holds the trimmed online version text; it is written only when hasNewVersion finds an update
	 * and is read by verifyNewVersion.
	 */
	public static String newVersion = "";

	public static boolean hasNewVersion(String stringURL, String currentVersion) {
		Statistics instStatic = new Statistics();
		instStatic.setVersion(version);
		System.setProperty("jsse.enableSNIExtension", "false");

		URL url;
		try {
			url = new URL(stringURL);
		} catch (MalformedURLException e) {
			logger.error(assinadorMessagesBundle.getString("error.appversion.url", e.getMessage()));
			return false;
		}

		// TLSv1.2 context using the default certificate validation
		try {
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Throwable error) {
			logger.error(assinadorMessagesBundle.getString("error.appversion.connection", error.getMessage()));
			return false;
		}

		URLConnection connection;
		try {
			connection = url.openConnection();
			connection.setConnectTimeout(2000);
			connection.connect();
		} catch (IOException e) {
			logger.error(assinadorMessagesBundle.getString("error.appversion.connection.io", e.getMessage()));
			return false;
		}
		HttpsURLConnection https = (HttpsURLConnection) connection;
		https.setConnectTimeout(2000);

		InputStream is;
		String content = null;
		try {
			logger.info(assinadorMessagesBundle.getString("info.appversion.verifing"));
			is = (InputStream) https.getContent();
			byte[] readContent = new byte[https.getContentLength()];
			is.read(readContent);
			content = new String(readContent);
			// Trimming removes surrounding whitespace, such as a trailing newline, before the text
			// is logged and stored in newVersion.
			content = content.trim();
			logger.info(assinadorMessagesBundle.getString("info.appversion.link", content));
			is.close();

		} catch (IOException e) {
			logger.error(assinadorMessagesBundle.getString("error.appversion.link.io", e.getMessage()));
			return false;
		}

		boolean hasNewVersion = false;
		if (content != null) {
			// Every non-digit is removed and the rest is compared as an integer. For example,
			// online "2.4.1" becomes 241 and current "2.3.9-SNAPSHOT" becomes 239, so 241 > 239
			// reports an update. A text with no digits leaves an empty string, and Integer.valueOf
			// then throws a NumberFormatException, which reaches verifyNewVersion's catch.
			Pattern p = Pattern.compile("[^0-9]");
			String numericOnLineVersion = p.matcher(content).replaceAll("");
			String numericAppVersion = p.matcher(currentVersion).replaceAll("");

			Integer integerONLineVersion = Integer.valueOf(numericOnLineVersion);
			Integer integerAppVersion = Integer.valueOf(numericAppVersion);
			if (integerONLineVersion > integerAppVersion) {
				hasNewVersion = true;
				newVersion = content;
			}
			// With equal numbers, a SNAPSHOT build still counts as outdated: "2.4.0" and
			// "2.4.0-SNAPSHOT" both give 240, and the result is true.
			if (integerONLineVersion.compareTo(integerAppVersion) == 0 && currentVersion.contains("SNAPSHOT")) {
				hasNewVersion = true;
				newVersion = content;
			}
		}
		if (hasNewVersion) {
			logger.info(assinadorMessagesBundle.getString("info.appversion.need.update"));
		} else {
			logger.info(assinadorMessagesBundle.getString("info.appversion.is.updated"));
		}

		return hasNewVersion;
	}

	public static void verifyNewVersion(String appName) {
		logger.info(assinadorMessagesBundle.getString("info.appversion.name", appName));
		logger.info(assinadorMessagesBundle.getString("info.appversion.current", version));
		logger.info(assinadorMessagesBundle.getString("info.appversion.from.url", urlVersionChecker));

		try {
			if (hasNewVersion(urlVersionChecker, version)) {
				SerproSignerConfigurations configSigner = SerproSignerConfigurations.getInstance();
				// Any non-null stored date suppresses the dialog; the date's value is not compared
				// with anything.
				Date versionOldNoShow = configSigner.getVersionOldNoShow();

				boolean showMessage = true;

				/*
				 * Se o usuário optou por não ser avisado de que a versão é antiga, a
				 * mensagem não é mostrada
				 */
				if (versionOldNoShow != null) {
					showMessage = false;
				}

				if (showMessage)
					new NewVersion(newVersion, version).setVisible(true);
			}
		} catch (Throwable error) {
			// Reached by any Throwable from the update check or the dialog, including a number
			// parse failure inside hasNewVersion.
			JLabel label = new JLabel(assinadorMessagesBundle.getString("label.appversion.unable.verify"));
			label.setFont(new Font("Arial", Font.PLAIN, 14));

			UIManager.put("OptionPane.background", Color.WHITE);
			UIManager.put("Panel.background", Color.WHITE);
			SignerDialog.showMessageDialog(null, label, appName, JOptionPane.WARNING_MESSAGE);

			// The application ends with status 1 after the warning is dismissed.
			System.exit(1);
		}
	}

}
