/*
 * An IntelliJ platform action shown with the studio's filter icon; its actionPerformed body is
 * empty.
 */
package com.aliyun.odps.studio.intellij.job.action;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class ToggleAdvancedFilterPanelAction extends AnAction {

    public ToggleAdvancedFilterPanelAction() {
        // Only the icon is passed, so no text or description is set.
        super(StudioManager.icons().ACTION_FILTER());
    }

    @Override
    public void actionPerformed(AnActionEvent e) {

    }
}
