// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.components.JBLabel (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.components;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * The IDE's label.
 */
public class JBLabel extends JLabel {
    public JBLabel() {
    }

    public JBLabel(String text) {
        super(text);
    }

    public JBLabel(Icon icon) {
        super(icon);
    }
}
