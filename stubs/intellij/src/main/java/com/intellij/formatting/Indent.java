// Stand-in for the IntelliJ Platform 183 class com.intellij.formatting.Indent (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.formatting;

/**
 * The indent of a block relative to its parent: none, or one normal indent step.
 */
public class Indent {
    private static final Indent NONE = new Indent(0);
    private static final Indent NORMAL = new Indent(1);

    private final int steps;

    private Indent(int steps) {
        this.steps = steps;
    }

    public static Indent getNoneIndent() {
        return NONE;
    }

    public static Indent getNormalIndent() {
        return NORMAL;
    }

    /** Indent steps of one level (0 or 1). */
    public int getSteps() {
        return steps;
    }
}
