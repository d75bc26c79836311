package com.aliyun.odps.studio.intellij.component.ui;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ui.Messages;

/**
 * Toolbar action that shows a suggestion about the current view. It stays hidden until a message
 * is set, and then shows that message when triggered.
 */
public class SuggestionAction extends AnAction {
    private String displayMessage;

    public SuggestionAction() {
        super(StudioManager.icons().SUGGESTION());
    }

    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    @Override
    public void update(AnActionEvent e) {
        // The action is hidden while no message is set. update runs on each refresh, so a new
        // message, or null, takes effect on the next one.
        e.getPresentation().setVisible(displayMessage != null);
        e.getPresentation().setText(displayMessage);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        if (displayMessage != null) {
            // The dialog title is the presentation text, which update set to the message itself.
            Messages.showInfoMessage(displayMessage, e.getPresentation().getText());
        }
    }
}
