// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.TitledSeparator (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A title followed by a line.
 */
public class TitledSeparator extends JPanel {
    private final JLabel label;

    public TitledSeparator(String text) {
        super(new BorderLayout(5, 0));
        label = new JLabel(text);
        add(label, BorderLayout.WEST);
        add(new JSeparator(), BorderLayout.CENTER);
    }

    public String getText() {
        return label.getText();
    }
}
