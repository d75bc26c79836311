// Stand-in for the IntelliJ Platform 183 class com.intellij.psi.codeStyle.CustomCodeStyleSettings (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.psi.codeStyle;

/**
 * A language's own code style options, kept in a CodeStyleSettings under a tag name.
 */
public abstract class CustomCodeStyleSettings {
    private final String tagName;
    private final CodeStyleSettings container;

    protected CustomCodeStyleSettings(String tagName, CodeStyleSettings container) {
        this.tagName = tagName;
        this.container = container;
        // Registers itself in the container, which the IDE's constructor does not do.
        if (container != null) {
            container.addCustomSettings(this);
        }
    }

    public String getTagName() {
        return tagName;
    }

    public CodeStyleSettings getContainer() {
        return container;
    }
}
