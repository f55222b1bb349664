/*
 * Module settings as enum constants, each with a string default that is parsed on demand into an
 * int or a boolean.
 */
package org.talleto.common;

/**
 * Settings of the module, each read from the system property "artifactory." + its name, else its
 * default.
 */
public enum ConstantValues {
    failUploadOnChecksumValidationError("true"),
    httpRangeSupport("true"),
    rtfsStatusRefreshIntervalSecs("60"),
    providerCloudInfoCacheEvictionTime("10"),
    storageClientMaxConnections("50"),
    storageClientConnectionTimeoutSecs("30"),
    storageClientSocketTimeoutSecs("60"),
    storageClientTokenExpirySeconds("3600");

    private final String defaultValue;

    ConstantValues(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * The property is looked up again on every call, so a property set or cleared at runtime takes
     * effect at once, as the tests depend on.
     */
    private String value() {
        return System.getProperty("artifactory." + name(), defaultValue);
    }

    public int getInt() {
        // A value that is not numeric throws NumberFormatException.
        return Integer.parseInt(value());
    }

    public boolean getBoolean() {
        // Any value other than "true" (ignoring case) reads as false; for example, "yes" gives
        // false.
        return Boolean.parseBoolean(value());
    }
}
