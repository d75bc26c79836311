/*
 * Combo-box toolbar action for picking the current ODPS project from those registered with
 * StudioManager. The pick is kept in _odpsProject. A different pick stores it and publishes an
 * OdpsProjectChangeEvent synchronously on the application message bus, while reset clears it
 * without publishing anything.
 */
package com.aliyun.odps.studio.intellij.project.action;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.intellij.component.ui.ComboBoxSelectionAction;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.StudioActionTopics;
import com.aliyun.odps.studio.intellij.job.action.Resetable;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.ex.ComboBoxAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.MessageBus;

import java.util.ArrayList;
import java.util.List;

public class ProjectChooseAction extends ComboBoxSelectionAction<StudioOdpsProject>
        implements Resetable {

    private StudioOdpsProject _odpsProject;

    @Override
    public void reset() {
        _odpsProject = null;
    }

    @Override
    protected List<StudioOdpsProject> getAvailableChoices() {
        // Copied into a new list, so the combo works on a snapshot taken when the choices are
        // requested.
        return new ArrayList<>(StudioManager.getInstance().getStudioOdpsProjects().getProjects());
    }

    @Override
    public StudioOdpsProject getCurrentSelection() {
        return _odpsProject;
    }

    @Override
    protected String getText(StudioOdpsProject selection) {
        // Choice labels use the service project's string form, whereas the button shows the plain
        // project name.
        return selection == null ?
                IntelliJStudioBundle.get("project.chooser.none") :
                selection.getServiceProject().toString();
    }

    protected ComboBoxAction.ComboBoxButton createComboBoxButton(Presentation presentation) {
        return new ComboBoxAction.ComboBoxButton(this, presentation) {
            @Override
            public String getText() {
                // Falls back to the presentation text when nothing is selected.
                return _odpsProject != null ? _odpsProject.getName() : super.getText();
            }
        };
    }

    @Override
    protected void onSelection(StudioOdpsProject selection, AnActionEvent event) {
        // Compared by reference, so picking the same instance again publishes nothing.
        if (_odpsProject != selection) {
            _odpsProject = selection;
            fireOdpsProjectChangedEvent(selection, event);
        }
    }

    private void fireOdpsProjectChangedEvent(StudioOdpsProject odpsProject, AnActionEvent event) {
        MessageBus bus = ApplicationManager.getApplication().getMessageBus();
        // syncPublisher delivers the event to every ODPS_PROJECT subscriber before this call
        // returns.
        OdpsProjectListener listener = bus.syncPublisher(StudioActionTopics.ODPS_PROJECT);
        listener.odpsProjectChanged(OdpsProjectChangeEvent.create(odpsProject, event));
    }
}
