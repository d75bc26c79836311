// Stand-in for the IntelliJ Platform 183 class com.intellij.formatting.WrapType (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.formatting;

/**
 * How a block wraps when its line grows too long.
 */
public enum WrapType {
    NONE, NORMAL, CHOP_DOWN_IF_LONG, ALWAYS;

    /**
     * Maps a code style setting's wrap value (0 none, 1 as needed, 2 always, 4|1 chop down) to its type.
     */
    public static WrapType byLegacyRepresentation(int wrap) {
        if ((wrap & 2) != 0) {
            return ALWAYS;
        }
        if ((wrap & 4) != 0) {
            return CHOP_DOWN_IF_LONG;
        }
        return (wrap & 1) != 0 ? NORMAL : NONE;
    }
}
