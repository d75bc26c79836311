/*
 * Marks a job instance as the right side of a comparison. It mirrors SetLeftJobAction over shared
 * static state. When the left side is already set, the diff runs straight away with the left
 * instance first, and both sides are then cleared.
 */
package com.aliyun.odps.studio.intellij.job.action;

import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.StudioDataKeys;
import com.aliyun.odps.studio.job.info.ProjectInstance;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class SetRightJobAction extends AnAction {
    private static final String SET_RIGHT = IntelliJStudioBundle.get("action.job.diff.right");
    private static final String SET_RIGHT_COMPARE = SET_RIGHT + "(" + JobDiffAction.JOB_DIFF + ")";
    /**
     * Holds the chosen right instance, shared across all actions and read by SetLeftJobAction.
     */
    public volatile static ProjectInstance rightInstance = null;

    public SetRightJobAction() {
        super(SET_RIGHT);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        rightInstance = e.getData(StudioDataKeys.PROJECT_INSTANCE);
        // The left instance is still passed first, whichever action completes the pair.
        if (e.getProject() != null && SetLeftJobAction.leftInstance != null && rightInstance != null) {
            JobDiffAction.jobDiff(e.getProject(), SetLeftJobAction.leftInstance, rightInstance);
            rightInstance = null;
            SetLeftJobAction.leftInstance = null;
        }
    }

    @Override
    public void update(AnActionEvent e) {
        ProjectInstance projectInstance = e.getData(StudioDataKeys.PROJECT_INSTANCE);
        // The action is disabled when the instance equals the pending left side.
        e.getPresentation().setEnabled(projectInstance != null
                && !projectInstance.equals(SetLeftJobAction.leftInstance));
        // The text gains the diff marker when a left side is waiting.
        e.getPresentation().setText(SetLeftJobAction.leftInstance == null ? SET_RIGHT : SET_RIGHT_COMPARE);
    }
}
