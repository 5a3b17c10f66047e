/*
 * Each constant carries a fixed message read through getMessage; the configure test expects these
 * exact texts after "error:" in its ErrorCallback log.
 */
package dl;

/**
 * Why a configuration was refused.
 */
public enum ConfigError {
    CONTEXT_NULL("Context is null, call init first"),
    MISSING_CONFIG_FILENAME("Config file name is required"),
    FILE_UNREADABLE("Unable to read the config file"),
    INVALID_ACCOUNT_TOKEN("Invalid Account Token"),
    INVALID_APIKEY("Invalid API Key");

    private final String message;

    ConfigError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
