/*
 * Marks a job instance as the left side of a comparison. It shares static state with
 * SetRightJobAction. Whichever of the two actions fills the second side runs JobDiffAction.jobDiff
 * and then clears both sides, so setting left A and then right B compares A with B and starts
 * fresh.
 */
package com.aliyun.odps.studio.intellij.job.action;

import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.StudioDataKeys;
import com.aliyun.odps.studio.job.info.ProjectInstance;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class SetLeftJobAction extends AnAction {
    private static final String SET_LEFT = IntelliJStudioBundle.get("action.job.diff.left");
    private static final String SET_LEFT_COMPARE = SET_LEFT + "(" + JobDiffAction.JOB_DIFF + ")";
    /**
     * Holds the chosen left instance, shared across all actions and read by SetRightJobAction. It
     * is cleared after each comparison.
     */
    public volatile static ProjectInstance leftInstance = null;

    public SetLeftJobAction() {
        super(SET_LEFT);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        // This is set from the event even when the event carries no instance, so invoking it
        // without one clears the left side.
        leftInstance = e.getData(StudioDataKeys.PROJECT_INSTANCE);
        if (e.getProject() != null && leftInstance != null && SetRightJobAction.rightInstance != null) {
            JobDiffAction.jobDiff(e.getProject(), leftInstance, SetRightJobAction.rightInstance);
            // Both sides are cleared after comparing, so the next pick starts a new pair.
            leftInstance = null;
            SetRightJobAction.rightInstance = null;
        }
    }

    @Override
    public void update(AnActionEvent e) {
        ProjectInstance projectInstance = e.getData(StudioDataKeys.PROJECT_INSTANCE);
        // The action is disabled when the instance is already the right side, so a job is not
        // compared with itself.
        e.getPresentation().setEnabled(projectInstance != null
                && !projectInstance.equals(SetRightJobAction.rightInstance));
        // While a right side is waiting, the text adds the diff marker in parentheses to show that
        // this click will run the comparison.
        e.getPresentation().setText(SetRightJobAction.rightInstance == null ? SET_LEFT : SET_LEFT_COMPARE);
    }
}
