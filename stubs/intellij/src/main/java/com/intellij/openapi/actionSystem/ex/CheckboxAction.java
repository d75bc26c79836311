// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.actionSystem.ex.CheckboxAction (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.actionSystem.ex;

import com.intellij.openapi.actionSystem.ToggleAction;

/**
 * A toggle action shown as a check box.
 */
public abstract class CheckboxAction extends ToggleAction {
    protected CheckboxAction(String text) {
        super(text);
    }
}
