// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.ex.MultiLineLabel (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui.ex;

import javax.swing.JLabel;

/**
 * A label whose text may hold line breaks, each shown as a line of its own.
 */
public class MultiLineLabel extends JLabel {
    private String rawText;

    public MultiLineLabel(String text) {
        setText(text);
    }

    @Override
    public void setText(String text) {
        rawText = text;
        super.setText(text == null || !text.contains("\n") ? text
                : "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>");
    }

    /** The text as given, with its line breaks. */
    public String getRawText() {
        return rawText;
    }
}
