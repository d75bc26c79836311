// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.options.colors.AttributesDescriptor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.options.colors;

import com.intellij.openapi.editor.colors.TextAttributesKey;

/**
 * An entry of a color settings page: the name shown and the text attributes it sets.
 */
public final class AttributesDescriptor {
    private final String displayName;
    private final TextAttributesKey key;

    public AttributesDescriptor(String displayName, TextAttributesKey key) {
        this.displayName = displayName;
        this.key = key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public TextAttributesKey getKey() {
        return key;
    }
}
