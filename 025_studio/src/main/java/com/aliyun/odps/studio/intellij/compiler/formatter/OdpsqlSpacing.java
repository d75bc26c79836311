package com.aliyun.odps.studio.intellij.compiler.formatter;

import com.intellij.formatting.Spacing;
import com.intellij.psi.codeStyle.CodeStyleSettings;

class OdpsqlSpacing {

    /**
     * An indicator that no white spaces should occur between join formatting blocks.
     */
    public static final Spacing NO_SPACING = Spacing.createSpacing(
            0, 0, 0, false, 0
    );
    /**
     * An indicator that a single white space should be used as a separator between two neighboring blocks.
     */
    public static final Spacing ONE_SPACING = createHardSpacing(1);

    /**
     * An indicator that no white spaces should be used as a separator between two neighboring blocks
     * but that line breaks which exist between them should be preserved.
     */
    static final Spacing NO_SPACING_KEEP_LINE_BREAKS = Spacing.createSpacing(0, 0, 0, true, 0);

    /**
     * Arguments are min spaces, max spaces, min line feeds, keep line breaks and keep blank lines,
     * so this one requires one line feed.
     */
    static final Spacing ONE_EMPTY_LINE = Spacing.createSpacing(0, 0, 1, false, 0);
    static final Spacing TWO_EMPTY_LINE = Spacing.createSpacing(0, 0, 2, false, 0);

    /**
     * Forces one line break while following the user's settings for keeping existing breaks and
     * blank lines.
     */
    static Spacing createLineBreak(CodeStyleSettings settings) {
        return Spacing.createSpacing(0, 0, 1, settings.KEEP_LINE_BREAKS, settings.KEEP_BLANK_LINES_IN_CODE);
    }

    /**
     * Asks for the given number of spaces, with no line feeds required or kept.
     */
    public static Spacing createHardSpacing(int spaces) {
        return Spacing.createSpacing(spaces, 0, 0, false, 0);
    }
}
