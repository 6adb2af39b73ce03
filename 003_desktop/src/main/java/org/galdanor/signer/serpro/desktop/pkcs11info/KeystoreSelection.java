package org.galdanor.signer.serpro.desktop.pkcs11info;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.galdanor.signer.core.keystore.loader.InvalidPinException;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoader;
import org.galdanor.signer.core.keystore.loader.KeyStoreLoaderException;
import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.galdanor.signer.core.keystore.loader.factory.KeyStoreLoaderFactory;
import org.galdanor.signer.core.keystore.loader.implementation.DriverKeyStoreLoader;
import org.galdanor.signer.serpro.desktop.Main;
import org.galdanor.signer.serpro.desktop.SerproSignerConfigurations;
import org.galdanor.signer.serpro.desktop.command.signer.BatchSignatureContext;
import org.galdanor.signer.serpro.desktop.exception.ActionCanceledException;
import org.galdanor.signer.serpro.desktop.ui.PinHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeystoreSelection {

	private static final Logger logger = LoggerFactory.getLogger(KeystoreSelection.class);
	private KeyStoreLoader loader;
	private KeyStore keyStore;
	private String lastUsedDriver = "";

	/**
	 * This is the Provider/Keystore chosen by User or already set, if Selection
	 * window doesn't happen, Keystore is then set by previous Batch Signature
	 * process
	 * 
	 * @param pinToken
	 * @throws CertificateException
	 * @throws ActionCanceledException
	 */
	public KeystoreSelection(PinHandler pinToken) throws CertificateException, ActionCanceledException {
		getKeystoreSelection(pinToken, null);
	}

	/**
	 * This is the Provider/Keystore chosen by User or already set, if Selection
	 * window doesn't happen, Keystore is then set by previous Batch Signature
	 * process
	 * 
	 * @param pinToken
	 * @throws CertificateException
	 * @throws ActionCanceledException
	 */
	public KeystoreSelection(PinHandler pinToken, BatchSignatureContext batchSignatureContext)
			throws CertificateException, ActionCanceledException {
		getKeystoreSelection(pinToken, batchSignatureContext);
	}

	/**
	 * Reuses keyStore when it is already loaded; otherwise loads the token, from lastDriver when more than one
	 * device is found.
	 */
	public KeystoreSelection(PinHandler pinToken, KeyStore keyStore, String lastDriver)
			throws CertificateException, ActionCanceledException {
		this.lastUsedDriver = lastDriver == null ? "" : lastDriver;
		this.keyStore = keyStore;
		if (keyStore == null) {
			BatchSignatureContext lastContext = new BatchSignatureContext();
			lastContext.setKeyStore(lastDriver);
			getKeystoreSelection(pinToken, lastContext);
			if (lastContext.isKeyStoreSelected()) {
				lastUsedDriver = lastContext.getKeyStore();
			}
		}
	}

	public KeystoreSelection(PinHandler pinToken, KeyStore keyStore) throws CertificateException, ActionCanceledException {
		this(pinToken, keyStore, "");
	}

	public String getLastUsedDriver() {
		return lastUsedDriver;
	}

	private void getKeystoreSelection(PinHandler pinToken, BatchSignatureContext batchSignatureContext)
			throws CertificateException, ActionCanceledException {
		LoadLib loadLib = null;
		List<DeviceInfo> di = new ArrayList<DeviceInfo>();
		if (SerproSignerConfigurations.getInstance().isMsCAPIOff()) {
			loadLib = new LoadLib();
			di = loadLib.getDevicesInfo();
		}

		loader = KeyStoreLoaderFactory.factoryKeyStoreLoader();

		if (SerproSignerConfigurations.getInstance().isMsCAPIOff() && di.size() == 1) {
			// Only one found
			DeviceInfo singleDevice = di.get(0);
			pinToken.setCertificateAlias(singleDevice.getLabel());
			loader.setCallbackHandler(pinToken);
			Main.hideLoadingScreen();
			keyStore = ((DriverKeyStoreLoader) loader).getKeyStoreFromDriver(singleDevice.getDriver());

			// set batch signature provider, if first signature.
			if (batchSignatureContext != null && !batchSignatureContext.isKeyStoreSelected()) {
				batchSignatureContext.setKeyStore(singleDevice.getDriver());
			}

		} else if (SerproSignerConfigurations.getInstance().isMsCAPIOff() && di.size() > 1) {
			// More than one device with certificates found
			// Lets check if selectedToken is in configuration
			if (SerproSignerConfigurations.getInstance().isSelectedToken()) {
				String driverName = SerproSignerConfigurations.getInstance().getTokenNameSelected();
				String driverPath = (String) Configuration.getInstance().getDrivers().get(driverName);
				if (driverPath != null) {
					logger.info("[TestConfig] Ignorando diálogo de seleção de dispositivos, usando token pre-selecionado: {}", driverName);
					pinToken.setCertificateAlias(driverName);
					loader.setCallbackHandler(pinToken);
					Main.hideLoadingScreen();
					keyStore = ((DriverKeyStoreLoader) loader).getKeyStoreFromDriver(driverPath);

					// set batch signature provider, if first signature.
					if (batchSignatureContext != null && !batchSignatureContext.isKeyStoreSelected()) {
						batchSignatureContext.setKeyStore(driverPath);
					}
					return;
				}
			}

			// set keystore provider from previous signature in batch process.
			if (batchSignatureContext != null && batchSignatureContext.isKeyStoreSelected()) {
				keyStore = ((DriverKeyStoreLoader) loader).getKeyStoreFromDriver(batchSignatureContext.getKeyStore());
				return;
			}

			ListCertificateDevices dialog = new ListCertificateDevices(loadLib);
			dialog.init();
			String driver = dialog.getDriver();
			if (driver == null) {
				// Cancelou a selecao de provider PKCS11
				loader = null;
				return;
			}

			pinToken.setCertificateAlias(dialog.getLabel());
			loader.setCallbackHandler(pinToken);
			Main.hideLoadingScreen();
			keyStore = ((DriverKeyStoreLoader) loader).getKeyStoreFromDriver(driver);

			// set batch signature provider, if first signature.
			if (batchSignatureContext != null && !batchSignatureContext.isKeyStoreSelected()) {
				batchSignatureContext.setKeyStore(driver);
			}
		} else {

			Main.hideLoadingScreen();
			KeyStoreLoaderException ex = null;
			try {

				loader.setCallbackHandler(pinToken);
				keyStore = loader.getKeyStore();
			} catch (InvalidPinException ip) {
				throw new RuntimeException(ip.getMessage());
			} catch (KeyStoreLoaderException e) {
				ex = e;
			}
			if (pinToken.getActionCanceled()) {
				throw new ActionCanceledException();
			}
			if (keyStore == null) {
				if (ex != null) {
					logger.error("Erro grave", ex);
				}

				throw new RuntimeException(
						"Ocorreu um erro ao acessar o token, verifique se esta conectado ao computador.");
			}
		}
	}

	public KeyStoreLoader getKeyStoreLoader() throws Exception {
		if (loader == null) {
			throw new RuntimeException("Ação cancelada pelo usuário");
		}

		return loader;
	}

	public KeyStore getKeyStore() {
		return keyStore;
	}

}
