/* Stand-in for the outside signer library (see README.md, "Stand-ins"): revocation (CRL) and policy list settings. */
package org.galdanor.signer.core.repository;

import java.nio.file.Paths;

public final class ConfigurationRepo {

    private static final ConfigurationRepo instance = new ConfigurationRepo();

    private volatile boolean validateLCR = true;
    private boolean online = true;
    private String crlPath = Paths.get(System.getProperty("java.io.tmpdir"), "lcr").toString();
    /** Policy list (LPA) settings; the policies are built in (PolicyFactory.Policies), so nothing is downloaded. */
    private String lpaPath;
    private boolean onlineLPA = true;

    private ConfigurationRepo() {
    }

    public static ConfigurationRepo getInstance() {
        return instance;
    }

    /** Whether signing and checking look at the CRLs. */
    public boolean isValidateLCR() {
        return validateLCR;
    }

    public void setValidateLCR(boolean validateLCR) {
        this.validateLCR = validateLCR;
    }

    /** Folder of the CRL cache. */
    public String getCrlPath() {
        return crlPath;
    }

    public void setCrlPath(String crlPath) {
        this.crlPath = crlPath;
    }

    /** The cache index: CRL address to file name. */
    public String getCrlIndex() {
        return Paths.get(crlPath, "crl_index.properties").toString();
    }

    /** False: CRLs come only from the cache. */
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setLpaPath(String lpaPath) {
        this.lpaPath = lpaPath;
    }

    public void setOnlineLPA(boolean onlineLPA) {
        this.onlineLPA = onlineLPA;
    }
}
