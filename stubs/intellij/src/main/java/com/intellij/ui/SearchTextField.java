// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.SearchTextField (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import java.awt.BorderLayout;
import java.awt.event.KeyListener;

/**
 * A text field for search text.
 */
public class SearchTextField extends JPanel {
    private final JTextField textField = new JTextField();

    public SearchTextField() {
        this(true);
    }

    public SearchTextField(boolean historyEnabled) {
        // historyEnabled is ignored; the platform field then offers past searches.
        super(new BorderLayout());
        add(textField, BorderLayout.CENTER);
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    public JTextField getTextEditor() {
        return textField;
    }

    public void addDocumentListener(DocumentListener listener) {
        textField.getDocument().addDocumentListener(listener);
    }

    public void addKeyboardListener(KeyListener listener) {
        textField.addKeyListener(listener);
    }
}
