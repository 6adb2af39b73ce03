/* Stand-in for the outside signer library (see README.md, "Stand-ins"): the OS, the PKCS#11 drivers and the MSCAPI switch. */
package org.galdanor.signer.core.keystore.loader.configuration;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Configuration {

    /** Driver name and library path of the PKCS#11 drivers looked for on this machine. */
    private static final String[][] KNOWN_DRIVERS = {
        {"SafeSign", "/usr/lib/libaetpkss.so"}, {"SafeSign", "/usr/local/lib/libaetpkss.dylib"},
        {"SafeSign", "C:/Windows/System32/aetpkss1.dll"}, {"eToken", "/usr/lib/libeToken.so"},
        {"eToken", "C:/Windows/System32/eTPKCS11.dll"}, {"OpenSC", "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so"},
        {"SoftHSM", "/usr/lib/softhsm/libsofthsm2.so"}};

    private static final Configuration instance = new Configuration();

    private final Map<String, String> drivers = new LinkedHashMap<>();
    private boolean mscapiOn = getSO().contains("indows");

    private Configuration() {
        doConfiguration();
    }

    public static Configuration getInstance() {
        return instance;
    }

    public String getSO() {
        return System.getProperty("os.name");
    }

    /** Mutable: callers narrow it down by removing entries. */
    public Map<String, String> getDrivers() {
        return drivers;
    }

    public void addDriver(String name, String libraryPath) {
        drivers.put(name, libraryPath);
    }

    public boolean isMSCAPI_ON() {
        return mscapiOn;
    }

    public void setMSCAPI_ON(boolean on) {
        mscapiOn = on;
    }

    /** Adds the known drivers present on this machine (those already listed stay). */
    public void doConfiguration() {
        for (String[] driver : KNOWN_DRIVERS) {
            if (new File(driver[1]).exists()) {
                drivers.putIfAbsent(driver[0], driver[1]);
            }
        }
    }
}
