// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.actionSystem.ToggleAction (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/**
 * An action that is on or off; performing it flips the state.
 */
public abstract class ToggleAction extends AnAction {
    public ToggleAction() {
    }

    public ToggleAction(String text) {
        super(text);
    }

    public ToggleAction(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    public abstract boolean isSelected(AnActionEvent e);

    public abstract void setSelected(AnActionEvent e, boolean state);

    @Override
    public void actionPerformed(AnActionEvent e) {
        setSelected(e, !isSelected(e));
    }
}
