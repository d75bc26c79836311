// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.RawCommandLineEditor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

/** A field for a command line (parameters separated by spaces). */
public class RawCommandLineEditor extends JPanel {
    private final JTextField textField = new JTextField();

    public RawCommandLineEditor() {
        super(new BorderLayout());
        add(textField, BorderLayout.CENTER);
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    public JTextField getTextField() {
        return textField;
    }
}
