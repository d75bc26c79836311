// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.components.JBTextField (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui.components;

import javax.swing.JTextField;

/**
 * The IDE's text field.
 */
public class JBTextField extends JTextField {
    public JBTextField() {
    }

    public JBTextField(int columns) {
        super(columns);
    }

    public JBTextField(String text) {
        super(text);
    }
}
