// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.actionSystem.impl.ActionButtonWithText (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.Presentation;

import java.awt.Dimension;

import javax.swing.JButton;

/**
 * A toolbar button of an action with its icon and text: a click performs the action.
 */
public class ActionButtonWithText extends JButton {
    public ActionButtonWithText(AnAction action, Presentation presentation, String place, Dimension minimumSize) {
        // Text and icon stay fixed; the platform's button follows later presentation changes.
        super(presentation.getText(), presentation.getIcon());
        setMinimumSize(minimumSize);
        addActionListener(e -> ((ActionManagerImpl) ActionManager.getInstance()).perform(action, null, this, place));
    }
}
