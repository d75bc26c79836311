// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.actionSystem.ex.IconWithTextAction (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * An action shown on a toolbar as a button with its icon and text.
 */
public abstract class IconWithTextAction extends AnAction implements CustomComponentAction {
    @Override
    public JComponent createCustomComponent(Presentation presentation) {
        // Clicking does nothing here; the platform's button performs the action.
        return new JButton(presentation.getText(), presentation.getIcon());
    }
}
