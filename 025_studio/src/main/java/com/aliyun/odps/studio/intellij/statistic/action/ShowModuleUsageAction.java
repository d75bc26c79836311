package com.aliyun.odps.studio.intellij.statistic.action;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.model.ModuleDescriptor;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ui.Messages;

/**
 * Shows how often each studio module was used, by group, as ModuleUsageTracker keeps it. It is
 * registered as "StudioStatisticsUsage" and may be run with no event.
 */
public class ShowModuleUsageAction extends AnAction {

    @Override
    public void actionPerformed(AnActionEvent e) {
        // The event is never read, so the action also runs with a null event.
        ModuleStatisticsManager manager = ModuleStatisticsManager.getInstance();
        StringBuilder sb = new StringBuilder();
        for (String group : manager.getModuleGroups()) {
            sb.append(group).append('\n');
            for (ModuleDescriptor module : manager.getModuleDescriptorsByGroup(group)) {
                // Under each group's line, one line per module, indented four spaces, for example
                // "    <module id>: 3".
                sb.append("    ").append(module.getModuleId()).append(": ")
                        .append(module.getTotalUsageCounts()).append('\n');
            }
        }
        // With no groups the message is empty.
        Messages.showInfoMessage(sb.toString(), StudioBundle.msg("projectExplorer.actions.usage.text"));
    }
}
