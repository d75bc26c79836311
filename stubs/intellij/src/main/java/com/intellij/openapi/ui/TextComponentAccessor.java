// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.ui.TextComponentAccessor (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.ui;

import com.intellij.ui.TextFieldWithHistory;

import javax.swing.JTextField;

/**
 * Reads and writes the text of a component a file chooser fills.
 */
public interface TextComponentAccessor<T> {
    TextComponentAccessor<JTextField> TEXT_FIELD_WHOLE_TEXT = new TextComponentAccessor<JTextField>() {
        @Override
        public String getText(JTextField component) {
            return component.getText();
        }

        @Override
        public void setText(JTextField component, String text) {
            component.setText(text);
        }
    };

    TextComponentAccessor<TextFieldWithHistory> TEXT_FIELD_WITH_HISTORY_WHOLE_TEXT =
            new TextComponentAccessor<TextFieldWithHistory>() {
                @Override
                public String getText(TextFieldWithHistory component) {
                    return component.getText();
                }

                @Override
                public void setText(TextFieldWithHistory component, String text) {
                    component.setText(text);
                }
            };

    String getText(T component);

    void setText(T component, String text);
}
