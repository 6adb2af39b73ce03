/*
 * Stand-in for the outside signer library (see README.md, "Stand-ins"): the timestamp authority's addresses, from the
 * system properties galdanor.signer.timestamp.stamp.url (RFC 3161 endpoint) and galdanor.signer.timestamp.token.url
 * (token endpoint of the API mode); both default to the local stand-in service.
 */
package org.galdanor.signer.timestamp.utils;

public final class TimeStampConfigUtil {

    private static final TimeStampConfigUtil instance = new TimeStampConfigUtil();

    private String apiAuthUrl = System.getProperty("galdanor.signer.timestamp.token.url", "http://timestamp.example:3180/token");
    private String apiEndpointUrl = System.getProperty("galdanor.signer.timestamp.stamp.url", "http://timestamp.example:3180/tsa");

    private TimeStampConfigUtil() {
    }

    public static TimeStampConfigUtil getInstance() {
        return instance;
    }

    public String getApiAuthUrl() {
        return apiAuthUrl;
    }

    public void setApiAuthUrl(String apiAuthUrl) {
        this.apiAuthUrl = apiAuthUrl;
    }

    public String getApiEndpointUrl() {
        return apiEndpointUrl;
    }

    public void setApiEndpointUrl(String apiEndpointUrl) {
        this.apiEndpointUrl = apiEndpointUrl;
    }
}
