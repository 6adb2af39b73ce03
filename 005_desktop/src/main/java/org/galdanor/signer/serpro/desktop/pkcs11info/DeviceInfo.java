package org.galdanor.signer.serpro.desktop.pkcs11info;

/**
 * A PKCS#11 device with a token: the name of its driver and the driver's library path.
 */
public class DeviceInfo {

    private final String label;
    private final String driver;

    public DeviceInfo(String label, String driver) {
        this.label = label;
        this.driver = driver;
    }

    public String getLabel() {
        return label;
    }

    public String getDriver() {
        return driver;
    }
}
