// Stand-in for the IntelliJ Platform 183 class com.intellij.formatting.Alignment (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.formatting;

/**
 * Blocks given the same alignment start in the same column; with backward shift, earlier blocks move to
 * the column of later ones too.
 */
public class Alignment {
    private final boolean allowBackwardShift;

    private Alignment(boolean allowBackwardShift) {
        this.allowBackwardShift = allowBackwardShift;
    }

    public static Alignment createAlignment() {
        return new Alignment(false);
    }

    public static Alignment createAlignment(boolean allowBackwardShift) {
        return new Alignment(allowBackwardShift);
    }

    public boolean isAllowBackwardShift() {
        return allowBackwardShift;
    }
}
