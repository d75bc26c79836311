/*
 * Declares an IntelliJ platform action whose constructor and actionPerformed handler both have
 * empty bodies.
 */
package com.aliyun.odps.studio.intellij.job.action;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class JobSearchFilterAction extends AnAction {

    public JobSearchFilterAction() {

    }

    @Override
    public void actionPerformed(AnActionEvent e) {

    }
}
