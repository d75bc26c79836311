// Stand-in for the IntelliJ Platform 183 class com.intellij.ui.AnActionButton (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import javax.swing.Icon;

/**
 * A toolbar button of a ToolbarDecorator.
 */
public abstract class AnActionButton extends AnAction {
    public AnActionButton(String text, Icon icon) {
        super(text, text, icon);
    }

    public AnActionButton(String text) {
        super(text);
    }

    /**
     * A button running the given runnable.
     */
    public static AnActionButton fromRunnable(String text, AnActionButtonRunnable runnable) {
        return new AnActionButton(text) {
            @Override
            public void actionPerformed(AnActionEvent e) {
                runnable.run(this);
            }
        };
    }
}
