// Stand-in for the IntelliJ Platform 183 class com.intellij.formatting.Wrap (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.formatting;

/**
 * A wrap shared by the blocks it applies to.
 */
public class Wrap {
    private final WrapType type;
    private final boolean wrapFirstElement;

    private Wrap(WrapType type, boolean wrapFirstElement) {
        this.type = type;
        this.wrapFirstElement = wrapFirstElement;
    }

    public static Wrap createWrap(WrapType type, boolean wrapFirstElement) {
        return new Wrap(type, wrapFirstElement);
    }

    public WrapType getType() {
        return type;
    }

    public boolean isWrapFirstElement() {
        return wrapFirstElement;
    }
}
