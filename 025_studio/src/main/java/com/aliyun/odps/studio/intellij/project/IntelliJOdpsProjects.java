/*
 * Connects the IDE's application-level persistence to the studio's shared project list. The @State
 * annotation stores the state in odpsprojects.xml in the application config directory. getState
 * takes a snapshot of the StudioOdpsProjects held by StudioManager as an array for saving, and
 * loadState passes a stored array back to that same object. The component holds no state of its
 * own, and its lifecycle hooks do nothing.
 */
package com.aliyun.odps.studio.intellij.project;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProjects;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "StudioOdpsProjects", storages = {@Storage(file = "$APP_CONFIG$/odpsprojects.xml")})
public class IntelliJOdpsProjects implements ApplicationComponent, PersistentStateComponent<StudioOdpsProject[]> {

    public IntelliJOdpsProjects() {
    }

    @Override
    public void initComponent() {

    }

    @Override
    public void disposeComponent() {

    }

    @NotNull
    @Override
    public String getComponentName() {
        return "StudioOdpsProjects";
    }

    @Nullable
    @Override
    public StudioOdpsProject[] getState() {
        StudioOdpsProjects odpsProjects = StudioManager.getInstance().getStudioOdpsProjects();
        return odpsProjects.toArray();
    }

    @Override
    public void loadState(StudioOdpsProject[] state) {
        StudioOdpsProjects odpsProjects = StudioManager.getInstance().getStudioOdpsProjects();
        odpsProjects.load(state);
    }
}
