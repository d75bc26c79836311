// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.options.SearchableConfigurable (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.options;

/**
 * A settings page with an id that search can jump to.
 */
public interface SearchableConfigurable extends Configurable {
    String getId();

    default Runnable enableSearch(String option) {
        return null;
    }
}
