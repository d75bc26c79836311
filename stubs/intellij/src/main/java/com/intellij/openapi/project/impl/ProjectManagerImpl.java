// Stand-in for the IntelliJ Platform 183 class com.intellij.openapi.project.impl.ProjectManagerImpl (absent from the Debian jars), with the members 025_studio calls.
package com.intellij.openapi.project.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.project.VetoableProjectManagerListener;
import com.intellij.openapi.util.Disposer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's project manager: the projects the host opened, listeners told when one opens or closes.
 */
public class ProjectManagerImpl extends ProjectManager {
    /** Opens a project over a folder, as the host does. */
    public interface Opener {
        Project open(File folder) throws Exception;
    }

    private final Opener opener;
    private final List<Project> projects = new CopyOnWriteArrayList<>();
    private final List<Object[]> listeners = new CopyOnWriteArrayList<>();

    public ProjectManagerImpl(Opener opener) {
        this.opener = opener;
    }

    /** Records a project the host opened and tells the listeners. */
    public void opened(Project project) {
        projects.add(project);
        for (Object[] listener : listeners) {
            if (listener[0] == null || listener[0] == project) {
                ((ProjectManagerListener) listener[1]).projectOpened(project);
            }
        }
    }

    @Override
    public void addProjectManagerListener(ProjectManagerListener listener) {
        listeners.add(new Object[]{null, listener});
    }

    @Override
    public void addProjectManagerListener(VetoableProjectManagerListener listener) {
        listeners.add(new Object[]{null, listener});
    }

    @Override
    public void addProjectManagerListener(ProjectManagerListener listener, Disposable parentDisposable) {
        addProjectManagerListener(listener);
        Disposer.register(parentDisposable, () -> removeProjectManagerListener(listener));
    }

    @Override
    public void removeProjectManagerListener(ProjectManagerListener listener) {
        listeners.removeIf(each -> each[1] == listener);
    }

    @Override
    public void removeProjectManagerListener(VetoableProjectManagerListener listener) {
        removeProjectManagerListener((ProjectManagerListener) listener);
    }

    @Override
    public void addProjectManagerListener(Project project, ProjectManagerListener listener) {
        listeners.add(new Object[]{project, listener});
    }

    @Override
    public void removeProjectManagerListener(Project project, ProjectManagerListener listener) {
        removeProjectManagerListener(listener);
    }

    @Override
    public Project[] getOpenProjects() {
        return projects.toArray(new Project[0]);
    }

    /** The first open project stands for the default one. */
    @Override
    public Project getDefaultProject() {
        // Unlike IntelliJ, whose default project is a separate template project that always
        // exists, this stub gives the first open project, or null when none is open.
        return projects.isEmpty() ? null : projects.get(0);
    }

    @Override
    public Project loadAndOpenProject(String filePath) throws IOException {
        try {
            return opener.open(new File(filePath));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Closes the project unless a listener vetoes, telling the listeners. */
    @Override
    public boolean closeProject(Project project) {
        List<ProjectManagerListener> told = new ArrayList<>();
        for (Object[] listener : listeners) {
            if (listener[0] == null || listener[0] == project) {
                ProjectManagerListener each = (ProjectManagerListener) listener[1];
                if (!each.canCloseProject(project)
                        || (each instanceof VetoableProjectManagerListener
                        && !((VetoableProjectManagerListener) each).canClose(project))) {
                    return false;
                }
                told.add(each);
            }
        }
        for (ProjectManagerListener each : told) {
            each.projectClosing(project);
        }
        projects.remove(project);
        for (ProjectManagerListener each : told) {
            each.projectClosed(project);
        }
        return true;
    }

    /**
     * This does nothing here, while IntelliJ reloads the project from disk.
     */
    @Override
    public void reloadProject(Project project) {
    }

    @Override
    public Project createProject(String name, String path) {
        // This creates nothing and gives null in this stub, unlike IntelliJ, which creates a new
        // project at the path.
        return null;
    }
}
