// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.OnePixelSplitter (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

/**
 * A splitter with a thin divider.
 */
public class OnePixelSplitter extends JBSplitter {
    public OnePixelSplitter(boolean vertical, float proportion) {
        // The divider keeps Swing's default width, not one pixel.
        super(vertical, proportion);
    }
}
