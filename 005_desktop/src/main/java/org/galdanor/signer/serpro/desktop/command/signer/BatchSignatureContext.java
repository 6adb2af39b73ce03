package org.galdanor.signer.serpro.desktop.command.signer;

/**
 * Remembers the PKCS#11 driver that the first signature of a batch used, so that the others use it too.
 */
public class BatchSignatureContext {

    private String keyStore;

    public boolean isKeyStoreSelected() {
        return keyStore != null && keyStore.length() > 1;
    }

    public void setKeyStore(String driverPath) {
        this.keyStore = driverPath;
    }

    public String getKeyStore() {
        return keyStore;
    }
}
