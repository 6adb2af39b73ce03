/*
 * Starts the desktop signer: it reads the configuration and sets the log level, then shows a
 * loading screen. It writes a bundled JKS truststore into the user's app folder and points the
 * JSSE trust properties at it, loads themes, brings up two pairs of local signer servers, and
 * builds the tray UI. Themes are fetched over HTTPS into per-theme folders under the user's theme
 * directory. Their local image paths are recorded in the configuration singleton's theme map,
 * under keys prefixed with the theme name. When a server port is already bound, the code asks the
 * running instance to shut down over HTTP and retries the start once.
 */
package org.galdanor.signer.serpro.desktop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.galdanor.signer.policy.impl.cades.SignatureInformations;
import org.galdanor.signer.policy.impl.cades.pkcs7.impl.CAdESChecker;
import org.galdanor.signer.serpro.desktop.ui.NewToolsInterface;
import org.galdanor.signer.serpro.desktop.ui.commons.SignerDialog;
import org.galdanor.signer.serpro.desktop.utils.FileUtil;
import org.galdanor.signer.serpro.desktop.utils.MessagesBundle;
import org.galdanor.signer.serpro.desktop.utils.WSConnection;
import org.galdanor.signer.serpro.desktop.web.SignerServer;
import org.galdanor.signer.serpro.desktop.web.SignerServerNew;
import org.galdanor.signer.serpro.desktop.web.SignerServerSSL;
import org.galdanor.signer.serpro.desktop.web.SignerServerSSLNew;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	private static final Logger logger = LoggerFactory.getLogger(Main.class);

	private static final MessagesBundle assinadorMessagesBundle = new MessagesBundle();

	/**
	 * Shared loading screen; showLoadingScreen runs it on a fresh thread each call and recreates
	 * it if it is null.
	 */
	private static LoadingScreen loadingScreen = new LoadingScreen();
	/**
	 * Thread running the current loading screen; it is replaced on every showLoadingScreen call.
	 */
	private static Thread trLoading;

	private static SerproSignerConfigurations configAssinador = SerproSignerConfigurations.getInstance();

	public static String APP_NAME = "Assinador Serpro";

	/**
	 * One-shot retry flags: after a successful shutdown request, the matching verify method clears
	 * its flag and retries once. A second bind failure therefore ends in exit instead of looping.
	 */
	private static boolean tryAgainStart = true;
	private static boolean tryAgainStartNew = true;
	/**
	 * The truststore lands in <home>/<app folder>/icpbrasil.jks and is overwritten on every start
	 * by copyJKS.
	 */
	private static String jksName = "icpbrasil.jks";
	private static String jksPath = Paths.get(SerproSignerConfigurations.getPathHomeUser(),
			SerproSignerConfigurations.getFolderAssinador(), jksName).toString();

	public static void main(String[] args) {

		try {
			// Called before the debug flag or any other part of configAssinador is read.
			ReadConfig.doConfig();

			if (configAssinador.isDebugOn()) {
				LogManager.getRootLogger().setLevel(Level.DEBUG);
			} else {
				LogManager.getRootLogger().setLevel(Level.INFO);
			}
			showLoadingScreen("");
			// The trust-store properties are set only when the copy succeeded; otherwise the JVM's
			// default trust settings stay in effect.
			if (copyJKS()) {
				String keyStoreLocation = jksPath;

				System.setProperty("javax.net.ssl.trustStoreType", "jks");
				System.setProperty("javax.net.ssl.trustStore", keyStoreLocation);
				System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			}
			loadTheme();

			// The second server pair is started first. The result is false only when both of its
			// instances were obtained at the first attempt, and it becomes startApp's showTools
			// argument.
			boolean wasRunning = verifyIsRunningNew();

			startApp(wasRunning);

			SignerServerSSL.configureCertificates();

			AppVersion.verifyNewVersion(APP_NAME);

			hideLoadingScreen();
		} catch (Exception e) {
			logger.error(assinadorMessagesBundle.getString("error.main.start", e.getMessage()));
			System.exit(0);
		}
	}

	/**
	 * Reads the bundled truststore resource fully into memory in 1024-byte chunks and writes it to
	 * jksPath, replacing any existing file. If the resource is absent, the null stream makes the
	 * first read throw, which is caught and logged and yields false. A write failure also yields
	 * false. The resource stream is closed in finally either way.
	 */
	private static boolean copyJKS() {
		InputStream is = Main.class.getClassLoader().getResourceAsStream(jksName);

		try {

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int nRead;
			while ((nRead = is.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
			byte[] byteArray = buffer.toByteArray();
			// try-with-resources closes the file stream even if the write throws.
			try (FileOutputStream fos = new FileOutputStream(new File(jksPath))) {
				fos.write(byteArray);
			}
			buffer.close();
			data = new byte[0];

			return true;
		} catch (Exception e) {
			logger.error(assinadorMessagesBundle.getString("error.jks", e.getMessage()));
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	/**
	 * Opens a secure WebSocket to the tools endpoint of each SSL server, first the loopback one
	 * and then the second one. Each attempt has its own try block, so a failure on the first still
	 * lets the second run; failures are only logged.
	 */
	public void sendMessage() {
		try {
			logger.info(assinadorMessagesBundle.getString("info.wss.open"));
			WSConnection ws = new WSConnection();
			String server = "127.0.0.1";
			String wsUrl = "wss://" + server + ":" + SignerServerSSL.DEFAULT_PORT_WSS_SERVER + "/signer/";
			ws.connect(ws.getOpenToolsEndpoint(), wsUrl);
		} catch (Exception e) {
			logger.error(assinadorMessagesBundle.getString("error.wss.conect", e.getMessage()));
		}

		try {
			logger.info(assinadorMessagesBundle.getString("info.wss.open.new"));
			WSConnection ws = new WSConnection();
			String server = "local-signer.example";
			String wsUrl = "wss://" + server + ":" + SignerServerSSLNew.DEFAULT_PORT_WSS_SERVER + "/signer/";
			ws.connect(ws.getOpenToolsEndpoint(), wsUrl);
		} catch (Exception e) {
			logger.error(assinadorMessagesBundle.getString("error.wss.conect.new", e.getMessage()));
		}
	}

	/**
	 * Fetches the theme for prefix before showing the screen, but only when prefix is non-empty,
	 * no load image is recorded for it yet, and it is not marked .no_custom. That marker is stored
	 * with a null value, so it is detected with containsKey rather than get. Example: main passes
	 * an empty prefix, so startup never downloads here.
	 */
	public static void showLoadingScreen(String prefix) {

		if (configAssinador.getTheme() != null) {
			if (!configAssinador.getTheme().containsKey(prefix + ".load.image") && !prefix.isEmpty()
					&& !configAssinador.getTheme().containsKey(prefix + ".no_custom")) {
				getTheme(prefix);

			}
		}

		if (loadingScreen == null) {
			loadingScreen = new LoadingScreen();
		}
		// A new Thread is needed each call because a started Thread cannot be restarted; all of
		// them share the one LoadingScreen runnable.
		trLoading = new Thread(loadingScreen);
		loadingScreen.setPrefix(prefix);
		trLoading.start();

	}

	public static void hideLoadingScreen() {
		if (loadingScreen != null) {
			loadingScreen.hideLoadingScreen();
		}
	}

	/**
	 * Downloads <theme>/<imageName> from the theme server into home, overwriting any local copy.
	 * An I/O failure is only logged as a warning, so one missing image never aborts theme loading.
	 */
	private static void verifyImages(String imageName, String home, String theme) {

		InputStream input = null;

		try {

			input = new URL("https://themes.example/" + theme + "/" + imageName)
					.openStream();

			Files.copy(input, Paths.get(home, imageName), StandardCopyOption.REPLACE_EXISTING);

		} catch (IOException e) {
			logger.warn(assinadorMessagesBundle.getString("warn.theme.get", e.getMessage()));
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches a theme as non-default; see the two-argument form.
	 */
	public static void getTheme(String theme) {
		getTheme(theme, false);
	}

	/**
	 * Downloads the named theme's theme.properties into <home>/<app folder>/theme/<name>, then
	 * loads it from disk. For each image key present, it records the local image path in the theme
	 * map and downloads the image. Example: for theme t with load.image=a.png, the key
	 * t.load.image maps to .../theme/t/a.png, and a.png is fetched into that folder.
	 */
	public static void getTheme(String parmTheme, Boolean parmIsDefault) {
		String home = Paths.get(SerproSignerConfigurations.getPathHomeUser(),
				SerproSignerConfigurations.getFolderAssinador(), "theme").toString();

		File themes = new File(home);
		if (!themes.exists()) {
			themes.mkdirs();
		}

		String actual = Paths.get(home).toString();
		if (new File(actual).isDirectory()) {
			try {
				home = Paths.get(home, parmTheme).toString();
				actual = home;
				String url = parmTheme + "/theme.properties";
				InputStream input = null;

				try {
					input = new URL("https://themes.example/" + url).openStream();
					themes = new File(home);
					if (!themes.exists()) {
						themes.mkdirs();
					}
					Files.copy(input, Paths.get(actual, "theme.properties"), StandardCopyOption.REPLACE_EXISTING);
					input.close();
				} catch (SSLHandshakeException ssle) {
					if (input != null) {
						input.close();
					}
					logger.warn(assinadorMessagesBundle.getString("warn.theme.get", ssle.getMessage()));
				} catch (FileNotFoundException e) {
					if (!parmIsDefault) {
						configAssinador.getTheme().put(parmTheme + ".no_custom", null);
						return;
					}

				} finally {
					if (input != null) {
						input.close();
					}
				}

				File themeConf = new File(Paths.get(actual, "theme.properties").toString());
				Properties themeProps = new Properties();
				// Nothing is recorded when no properties file exists locally, for example when the
				// download failed and no earlier copy is present.
				if (themeConf.exists()) {
					try {
						FileInputStream themeIS = new FileInputStream(themeConf);
						themeProps.load(themeIS);
						HashMap<String, String> hashTheme = configAssinador.getTheme();

						if (themeProps.getProperty("load.image") != null) {
							hashTheme.put(parmTheme + ".load.image",
									Paths.get(home, themeProps.getProperty("load.image")).toString());
							verifyImages(themeProps.getProperty("load.image"), home, parmTheme);
						}
						if (themeProps.getProperty("pin.image") != null) {
							hashTheme.put(parmTheme + ".pin.image",
									Paths.get(home, themeProps.getProperty("pin.image")).toString());
							verifyImages(themeProps.getProperty("pin.image"), home, parmTheme);
						}
						// The stamp path is stored under .image.stamp, not .stamp.image, which is
						// the key loadTheme reads. Its detached .p7s signature is downloaded
						// beside it for validateThemeSignature.
						if (themeProps.getProperty("stamp.image") != null) {
							hashTheme.put(parmTheme + ".image.stamp",
									Paths.get(home, themeProps.getProperty("stamp.image")).toString());
							verifyImages(themeProps.getProperty("stamp.image"), home, parmTheme);
							verifyImages(themeProps.getProperty("stamp.image") + ".p7s", home, parmTheme);
						}
						// The extra stamp likewise gets its .p7s, and its path goes under
						// .image.stamp.extra.
						if (themeProps.getProperty("stamp.image.extra") != null) {
							hashTheme.put(parmTheme + ".image.stamp.extra",
									Paths.get(home, themeProps.getProperty("stamp.image.extra")).toString());
							verifyImages(themeProps.getProperty("stamp.image.extra"), home, parmTheme);
							verifyImages(themeProps.getProperty("stamp.image.extra") + ".p7s", home, parmTheme);
						}
						if (themeProps.getProperty("tools.image") != null) {
							hashTheme.put(parmTheme + ".tools.image",
									Paths.get(home, themeProps.getProperty("tools.image")).toString());
							verifyImages(themeProps.getProperty("tools.image"), home, parmTheme);
						}
						themeIS.close();
						configAssinador.setTheme(hashTheme);
					} catch (IOException e) {
						logger.warn(assinadorMessagesBundle.getString("warn.theme.file", e.getMessage()));
					}
				}

			} catch (FileNotFoundException e) {
				logger.warn(assinadorMessagesBundle.getString("warn.theme.get", e.getMessage()));
				configAssinador.getTheme().put(parmTheme + ".no_custom", null);
			} catch (ConnectException e) {
				logger.warn(assinadorMessagesBundle.getString("warn.theme.server", e.getMessage()));
			} catch (MalformedURLException e) {
				logger.warn(assinadorMessagesBundle.getString("warn.theme.get", e.getMessage()));
			} catch (IOException e) {
				logger.warn(assinadorMessagesBundle.getString("warn.theme.get", e.getMessage()));
			}
		}

	}

	/**
	 * Checks the CAdES detached signature in <stampContent>.p7s against the bytes of stampContent.
	 * It returns false with an error log when the .p7s cannot be read, when the checker returns
	 * null or an empty list, or when the first entry is invalid. Only the first signature's result
	 * is consulted.
	 */
	public static boolean validateThemeSignature(String stampContent) {
		byte[] signature = FileUtil.readContent(stampContent + ".p7s");
		List<SignatureInformations> result = signature == null ? null
				: new CAdESChecker().checkDetachedSignature(FileUtil.readContent(stampContent), signature);
		if (result == null || result.isEmpty() || result.get(0).isInvalidSignature()) {
			logger.error(assinadorMessagesBundle.getString("error.theme.signature"));
			return false;
		}

		return true;
	}

	/**
	 * Replaces the theme map with an empty one, then fetches every entry of the user's theme
	 * directory except .default. It then reads the default theme name from DEFAULT_THEME_FILE and
	 * fetches that theme as default. The theme becomes the configured default only if its stamp
	 * image carries a valid signature. Any exception is logged, and themes already loaded are
	 * kept.
	 */
	private static void loadTheme() {
		try {
			String home = Paths.get(SerproSignerConfigurations.getPathHomeUser(),
					SerproSignerConfigurations.getFolderAssinador(), "theme").toString();

			File themes = new File(home);
			configAssinador.setTheme(new HashMap<String, String>());
			if (!themes.exists()) {
				themes.mkdirs();
			}
			// Each entry in the theme directory is treated as a theme name; a freshly created,
			// empty directory yields no fetches.
			String[] themesDirs = themes.list();
			for (int i = 0; i < themesDirs.length; i++) {
				if (!themesDirs[i].equals(".default")) {
					getTheme(themesDirs[i]);
				}
			}

			String themeFileDir = SerproSignerConfigurations.DEFAULT_THEME_FILE;
			String result;
			HashMap<String, String> themeProps = configAssinador.getTheme();
			File fileTheme = new File(themeFileDir);
			if (fileTheme != null && fileTheme.exists()) {
				try {
					FileReader fr = new FileReader(themeFileDir);
					char[] cbuf = new char[1024];
					// A single read of up to 1024 characters supplies the theme name. Newlines are
					// stripped so the name can form paths and map keys.
					int rSize = fr.read(cbuf);
					result = new String(cbuf).substring(0, rSize);
					fr.close();

					result = result.replace("\n", "");
					getTheme(result, true);
					cbuf = null;
					// Uses the stamp path getTheme recorded for this theme; without a stamp,
					// setDefaultTheme is not called.
					String stampContent = themeProps.get(result + ".image.stamp");
					if (stampContent != null) {
						if (validateThemeSignature(stampContent)) {
							configAssinador.setDefaultTheme(result);
						}
					}

				} catch (FileNotFoundException e1) {
					logger.error(assinadorMessagesBundle.getString("error.theme.filenotfound", e1.getMessage()));

				} catch (IOException e1) {
					logger.error(assinadorMessagesBundle.getString("error.theme.io", e1.getMessage()));

				}

			}
		} catch (Exception e) {
			logger.error(assinadorMessagesBundle.getString("warn.theme.get", e.getMessage()));
		}
	}

	/**
	 * Applies the system look and feel on a separate thread, starts the first server pair, then
	 * creates the tray icon and tools window according to the lowercased os.name. On macOS the
	 * tools window is always shown. On Windows it is shown and hidden once before the tray icon is
	 * made, then shown again only if showTools. On Linux it appears only if showTools. An
	 * exception shows a warning dialog and exits with status 1.
	 */
	private static void startApp(boolean showTools) {

		try {

			logger.info(assinadorMessagesBundle.getString("info.main.start"));

			Thread t1 = new Thread(new Runnable() {
				@Override
				public void run() {

					try {
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
							| UnsupportedLookAndFeelException e) {
						logger.error(assinadorMessagesBundle.getString("error.main.layout", e.getMessage()));

					}
				}
			});
			t1.start();

			// Runs right after the look-and-feel thread starts, without waiting for it to finish.
			verifyIsRunning();

			String OS = System.getProperty("os.name").toLowerCase();

			if (OS.contains("mac")) {
				new NewSignerTrayIcon();
				NewToolsInterface.getInstance().setVisible(true);
			}
			if (OS.contains("indows")) {
				NewToolsInterface ti = NewToolsInterface.getInstance();
				ti.setVisible(true);
				ti.setVisible(false);
				new NewSignerTrayIcon();
				if (showTools)
					NewToolsInterface.getInstance().setVisible(true);

			}

			if (OS.contains("inux")) {
				new NewSignerTrayIcon();

				if (showTools)
					NewToolsInterface.getInstance().setVisible(true);
			}

		} catch (Exception e) {

			logger.error(assinadorMessagesBundle.getString("error.main.startApp", e.getMessage()));
			SignerDialog.showMessageDialog(null,
					assinadorMessagesBundle.getString("error.main.startApp.message", e.getMessage()), APP_NAME,
					JOptionPane.WARNING_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * Gets the plain and SSL server instances; a RuntimeException whose cause is a BindException
	 * is treated as another instance holding the port. In multi-user mode any such failure is
	 * tolerated, and true is returned. Otherwise, a bind failure triggers a shutdown request and
	 * one retry. Any other failure, or a failed retry, shows a dialog and exits with status 0.
	 */
	private static boolean verifyIsRunning() {
		try {

			logger.info(assinadorMessagesBundle.getString("info.main.running", "127.0.0.1"));
			SignerServer.getInstance();
			SignerServerSSL.getInstance();

			return false;
		} catch (RuntimeException error) {

			if (!configAssinador.isServerMultiUser()) {

				Throwable cause = error.getCause();
				if (cause instanceof BindException) {

					logger.warn(
							assinadorMessagesBundle.getString("error.main.server.up", "127.0.0.1", error.getMessage()));

					boolean closed = requestShutdownOldApplication();

					// Worked timing: if the shutdown request succeeded, the loop sleeps once for
					// 500 ms before the retry. If it failed, the loop sleeps four times, 2 s in
					// all, and the process then exits.
					for (int i = 0; i < 4; i++) {
						try {
							Thread.sleep(500);

							if (closed) {
								break;
							}

						} catch (InterruptedException e) {
							logger.info(assinadorMessagesBundle.getString("info.main.interrupted"));
						}
					}

					if (closed && tryAgainStart) {

						logger.info(assinadorMessagesBundle.getString("info.main.server.closed", "127.0.0.1"));
						tryAgainStart = false;
						// After the retry, this call returns true.
						verifyIsRunning();
					} else {

						logger.error(
								assinadorMessagesBundle.getString("error.main.server.reinit.fail", "127.0.0.1"));
						SignerDialog.showMessageDialog(null,
								assinadorMessagesBundle.getString("error.main.server.reinit.fail", "127.0.0.1"),
								APP_NAME, JOptionPane.WARNING_MESSAGE);

						System.exit(0);
					}

				} else {

					logger.error(assinadorMessagesBundle.getString("error.main.server.init.fail", "127.0.0.1"));
					SignerDialog.showMessageDialog(null,
							assinadorMessagesBundle.getString("error.main.server.init.fail", "127.0.0.1"),
							"ERRO", JOptionPane.ERROR_MESSAGE);
					System.exit(0);
				}
			}

			return true;
		}

	}

	/**
	 * Sends a GET to /shutdown on the first server's local HTTP port, with 4-second connect and
	 * read timeouts. It returns false if the URL is malformed or the connection cannot be opened.
	 * It returns true once the response is read, and also when reading fails with
	 * ConnectException, which counts as closed. Any other read error gives false.
	 */
	private static boolean requestShutdownOldApplication() {

		String httpServerSigner = "http://127.0.0.1:65056";

		URL url = null;
		URLConnection connection;
		try {
			url = new URL(httpServerSigner + "/shutdown");
			connection = null;

		} catch (MalformedURLException e) {

			logger.info(
					assinadorMessagesBundle.getString("error.main.server.malformedURLexception", "127.0.0.1", e.getMessage()));
			return false;
		}

		try {
			connection = url.openConnection();
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(4000);
			connection.connect();

		} catch (IOException e) {
			logger.info(assinadorMessagesBundle.getString("error.main.server.IO", "127.0.0.1", e.getMessage()));
			return false;
		}

		HttpURLConnection httpConnection = (HttpURLConnection) connection;

		try {
			logger.info(assinadorMessagesBundle.getString("info.main.server.closing", "127.0.0.1"));
			@SuppressWarnings("unused")
			Object content = httpConnection.getContent();
			return true;

		} catch (IOException e) {

			if (e instanceof ConnectException) {
				logger.error(
						assinadorMessagesBundle.getString("info.main.server.shutdown", "127.0.0.1"), e.getMessage());
				return true;
			}

			logger.error(assinadorMessagesBundle.getString("info.main.server.shutdown", "127.0.0.1"),
					e.getMessage());
			return false;
		}
	}

	/**
	 * Follows verifyIsRunning's procedure for the second server pair, using its own retry flag and
	 * shutdown request. After a successful shutdown and retry, it returns true at once.
	 */
	private static boolean verifyIsRunningNew() {
		try {
			logger.info(assinadorMessagesBundle.getString("info.main.running", "local-signer.example"));
			SignerServerNew.getInstance();
			SignerServerSSLNew.getInstance();
			return false;
		} catch (RuntimeException error) {
			if (!configAssinador.isServerMultiUser()) {
				Throwable cause = error.getCause();
				if (cause instanceof BindException) {
					logger.warn(assinadorMessagesBundle.getString("error.main.server.up",
							"local-signer.example", error.getMessage()));

					boolean closed = requestShutdownApplicationNew();

					for (int i = 0; i < 4; i++) {
						try {
							Thread.sleep(500);

							if (closed) {
								break;
							}

						} catch (InterruptedException e) {
							logger.info(assinadorMessagesBundle.getString("info.main.interrupted"));
						}
					}

					if (closed && tryAgainStartNew) {

						logger.info(assinadorMessagesBundle.getString("info.main.server.closed",
								"local-signer.example"));
						tryAgainStartNew = false;
						verifyIsRunningNew();
						return true;
					}

					logger.error(assinadorMessagesBundle.getString("error.main.server.reinit.fail",
							"local-signer.example"));
					SignerDialog.showMessageDialog(null,
							assinadorMessagesBundle.getString("error.main.server.reinit.fail",
									"local-signer.example"),
							APP_NAME, JOptionPane.WARNING_MESSAGE);
					System.exit(0);
				} else {
					logger.error(assinadorMessagesBundle.getString("error.main.server.init.fail",
							"local-signer.example"));
					SignerDialog.showMessageDialog(null,
							assinadorMessagesBundle.getString("error.main.server.init.fail",
									"local-signer.example"),
							"ERRO", JOptionPane.ERROR_MESSAGE);
					System.exit(0);
				}
			}
			return true;
		}
	}

	/**
	 * Makes the same shutdown request as requestShutdownOldApplication, aimed at the second
	 * server's HTTP port, with identical timeouts and result rules.
	 */
	private static boolean requestShutdownApplicationNew() {
		String httpServerSignerNew = "http://local-signer.example:65066";

		URL url = null;
		URLConnection connection;
		try {
			url = new URL(httpServerSignerNew + "/shutdown");
			connection = null;
		} catch (MalformedURLException e) {
			logger.info(assinadorMessagesBundle.getString("error.main.server.malformedURLexception",
					"local-signer.example", e.getMessage()));
			logger.error(e.getMessage());
			return false;
		}
		try {
			connection = url.openConnection();
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(4000);
			connection.connect();
		} catch (IOException e) {
			logger.info(assinadorMessagesBundle.getString("error.main.server.IO", "local-signer.example",
					e.getMessage()));
			return false;
		}
		HttpURLConnection httpConnection = (HttpURLConnection) connection;
		try {
			logger.info(assinadorMessagesBundle.getString("info.main.server.closing", "local-signer.example"));
			@SuppressWarnings("unused")
			Object content = httpConnection.getContent();
			return true;
		} catch (IOException e) {
			if (e instanceof ConnectException) {
				logger.error(assinadorMessagesBundle.getString("info.main.server.shutdown",
						"local-signer.example"), e.getMessage());
				return true;
			}
			logger.error(assinadorMessagesBundle.getString("info.main.server.shutdown",
					"local-signer.example"), e.getMessage());
			return false;
		}
	}

}
