// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.TextFieldWithBrowseButton (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui;

import javax.swing.JTextField;

/**
 * A text field with a browse button.
 */
public class TextFieldWithBrowseButton extends ComponentWithBrowseButton<JTextField> {
    public TextFieldWithBrowseButton() {
        super(new JTextField(), null);
    }

    public JTextField getTextField() {
        return getChildComponent();
    }

    public String getText() {
        return getTextField().getText();
    }

    public void setText(String text) {
        getTextField().setText(text);
    }

    public void addBrowseFolderListener(String title, String description,
                                        com.intellij.openapi.project.Project project,
                                        com.intellij.openapi.fileChooser.FileChooserDescriptor descriptor) {
        addBrowseFolderListener(title, description, project, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT);
    }
}
