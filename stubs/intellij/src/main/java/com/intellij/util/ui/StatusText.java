// Stand-in for the IntelliJ Platform 183 class com.intellij.util.ui.StatusText (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.util.ui;

import java.awt.Graphics;

import javax.swing.JComponent;

/** The text a component shows in place of its content while it has none. */
public class StatusText {
    private final JComponent owner;
    private String text = "";

    public StatusText(JComponent owner) {
        this.owner = owner;
    }

    public StatusText setText(String text) {
        this.text = text == null ? "" : text;
        owner.repaint();
        return this;
    }

    public String getText() {
        return text;
    }

    /** Draws the text, one line per row, at the owner's top left. */
    public void paint(Graphics g) {
        int y = g.getFontMetrics().getAscent() + 4;
        for (String line : text.split("\n")) {
            g.drawString(line.trim(), 4, y);
            y += g.getFontMetrics().getHeight();
        }
    }
}
