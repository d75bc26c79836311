// Stand-in for the IntelliJ Platform 183 class com.intellij.formatting.Spacing (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.formatting;

/**
 * The white space a formatter puts between two blocks: spaces, line feeds, and how many of the
 * line breaks and blank lines already there are kept.
 */
public class Spacing {
    private final int minSpaces;
    private final int maxSpaces;
    private final int minLineFeeds;
    private final boolean keepLineBreaks;
    private final int keepBlankLines;

    private Spacing(int minSpaces, int maxSpaces, int minLineFeeds, boolean keepLineBreaks, int keepBlankLines) {
        this.minSpaces = minSpaces;
        this.maxSpaces = Math.max(minSpaces, maxSpaces);
        this.minLineFeeds = minLineFeeds;
        this.keepLineBreaks = keepLineBreaks;
        this.keepBlankLines = keepBlankLines;
    }

    public static Spacing createSpacing(int minSpaces, int maxSpaces, int minLineFeeds, boolean keepLineBreaks,
                                        int keepBlankLines) {
        return new Spacing(minSpaces, maxSpaces, minLineFeeds, keepLineBreaks, keepBlankLines);
    }

    public int getMinSpaces() {
        return minSpaces;
    }

    public int getMaxSpaces() {
        return maxSpaces;
    }

    public int getMinLineFeeds() {
        return minLineFeeds;
    }

    public boolean shouldKeepLineFeeds() {
        return keepLineBreaks;
    }

    public int getKeepBlankLines() {
        return keepBlankLines;
    }
}
