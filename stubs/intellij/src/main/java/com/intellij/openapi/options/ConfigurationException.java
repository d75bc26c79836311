// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.options.ConfigurationException (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.options;

/**
 * Settings that cannot be applied, with the message and title to show.
 */
public class ConfigurationException extends Exception {
    private final String title;

    public ConfigurationException(String message) {
        this(message, "Cannot Save Settings");
    }

    public ConfigurationException(String message, String title) {
        super(message);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
