/*
 * Shows a modal choice among the labels of the devices a LoadLib found and keeps the matching
 * device for getDriver and getLabel.
 */
package org.galdanor.signer.serpro.desktop.pkcs11info;

import javax.swing.JOptionPane;

/**
 * Lets the user pick one of the devices found; getDriver() is null when the user cancels.
 */
public class ListCertificateDevices {

    private final LoadLib loadLib;
    private DeviceInfo chosen;

    public ListCertificateDevices(LoadLib loadLib) {
        this.loadLib = loadLib;
    }

    public void init() {
        // Needs at least one device, since the first label is the preselected choice.
        Object[] labels = loadLib.getDevicesInfo().stream().map(DeviceInfo::getLabel).toArray();
        Object label = JOptionPane.showInputDialog(null, "Foram encontrados mais de um dispositivo, escolha um:",
                "Dispositivos", JOptionPane.QUESTION_MESSAGE, null, labels, labels[0]);
        // The label is matched back to its device; a cancel returns null, which matches nothing,
        // so chosen stays null.
        for (DeviceInfo device : loadLib.getDevicesInfo()) {
            if (device.getLabel().equals(label)) {
                chosen = device;
            }
        }
    }

    public String getDriver() {
        return chosen == null ? null : chosen.getDriver();
    }

    public String getLabel() {
        return chosen == null ? null : chosen.getLabel();
    }
}
