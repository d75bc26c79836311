/*
 * Value object pairing the newly chosen ODPS project with the action event that triggered the
 * choice. The constructor is private, so instances come only from create, and there are no
 * setters; listeners read both values back through the getters.
 */
package com.aliyun.odps.studio.intellij.project.action;

import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class OdpsProjectChangeEvent {

    private StudioOdpsProject _odpsProject;
    private AnActionEvent _actionEvent;

    public static OdpsProjectChangeEvent create(StudioOdpsProject odpsProject,
                                                AnActionEvent actionEvent) {
        return new OdpsProjectChangeEvent(odpsProject, actionEvent);
    }

    private OdpsProjectChangeEvent(StudioOdpsProject odpsProject,
                                   AnActionEvent actionEvent) {
        _odpsProject = odpsProject;
        _actionEvent = actionEvent;
    }

    public AnActionEvent getActionEvent() {
        return _actionEvent;
    }

    public StudioOdpsProject getOdpsProject() {
        return _odpsProject;
    }

}
