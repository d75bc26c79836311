// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.options.Configurable (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.options;

/**
 * A settings page.
 */
public interface Configurable extends UnnamedConfigurable {
    String getDisplayName();

    default String getHelpTopic() {
        return null;
    }
}
