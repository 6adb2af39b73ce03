package org.galdanor.signer.serpro.desktop.pkcs11info;

import java.io.File;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galdanor.signer.core.keystore.loader.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the known PKCS#11 drivers installed on this computer that have a token in one of their slots.
 */
public class LoadLib {

    private static final Logger logger = LoggerFactory.getLogger(LoadLib.class);

    /** One provider per library slot, made once: it follows the token of its slot. */
    private static final Map<String, Provider> slotProviders = new HashMap<String, Provider>();

    private final List<DeviceInfo> devicesInfo = new ArrayList<DeviceInfo>();
    private final List<Provider> tokenProviders = new ArrayList<Provider>();

    public LoadLib() {
        for (Map.Entry<String, String> driver : Configuration.getInstance().getDrivers().entrySet()) {
            Provider token = new File(driver.getValue()).isFile() ? findToken(driver.getKey(), driver.getValue()) : null;
            if (token != null) {
                devicesInfo.add(new DeviceInfo(driver.getKey(), driver.getValue()));
                tokenProviders.add(token);
            }
        }
        logger.info("Dispositivos encontrados: " + devicesInfo.size());
    }

    /** The PKCS#11 provider of the first slot of the library that holds a token, or null. */
    private Provider findToken(String name, String library) {
        for (int slot = 0;; slot++) {
            Provider provider;
            try {
                provider = slotProvider(name, library, slot);
            } catch (RuntimeException noMoreSlots) {
                return null;
            }
            try {
                KeyStore.getInstance("PKCS11", provider);
                return provider;
            } catch (Exception noToken) {
                logger.debug("Sem token no slot " + slot + " de " + library);
            }
        }
    }

    private static synchronized Provider slotProvider(String name, String library, int slot) {
        return slotProviders.computeIfAbsent(library + "#" + slot, key -> Security.getProvider("SunPKCS11")
                .configure("--name=" + name.replaceAll("\\W", "_") + "\nlibrary=" + library + "\nslotListIndex=" + slot));
    }

    public List<DeviceInfo> getDevicesInfo() {
        return devicesInfo;
    }

    /** The providers of the tokens found, one per device. */
    public List<Provider> getTokenProviders() {
        return tokenProviders;
    }
}
