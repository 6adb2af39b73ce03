/* Stand-in for the outside signer library (see README.md, "Stand-ins"): use of the SERPRO timestamp API (OAuth token). */
package org.galdanor.signer.timestamp.configuration;

public final class TimeStampConfig {

    private static final TimeStampConfig instance = new TimeStampConfig();

    private boolean apiSERPRO;
    private String clientCredentials;

    private TimeStampConfig() {
    }

    public static TimeStampConfig getInstance() {
        return instance;
    }

    /** When on, each request carries a token got from the API's token address with the client credentials. */
    public boolean isApiSERPRO() {
        return apiSERPRO;
    }

    public void setApiSERPRO(boolean apiSERPRO) {
        this.apiSERPRO = apiSERPRO;
    }

    /** Base64 of "clientId:secret". */
    public String getClientCredentials() {
        return clientCredentials;
    }

    public void setClientCredentials(String clientCredentials) {
        this.clientCredentials = clientCredentials;
    }
}
