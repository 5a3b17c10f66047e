package com.evdenor.manager;

/**
 * Keys and the file name shared by the manager package.
 */
public final class ConfigKeys {

    /**
     * <pre>
     * Name of the config file.
     * </pre>
     */
    static String CONFIG_FILE_NAME = "evdenor_config.json";

    static String SWITCH_KEY = "switch";

    static String REASON_KEY = "reason";
}
