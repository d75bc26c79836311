/*
 * Keeps the configured projects in a TreeMap keyed by ServiceProject (endpoint plus project name),
 * so iteration follows ServiceProject ordering. Adding or removing a project notifies the
 * registered listeners with the action "add" or "remove". Removal also moves the project's on-disk
 * metadata aside and deletes it in a background task. When no project is registered,
 * getDefaultOdpsProject serves a dummy project built once and never added to the map.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.util.FileUtil;
import com.aliyun.odps.studio.component.util.Prerequisites;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.meta.OdpsDummyMeta;
import com.aliyun.odps.studio.project.odps.local.LocalRunProjectUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

public class StudioOdpsProjects {
    /**
     * Keyed by getServiceProject at the time of insertion, so an entry with an equal key is
     * replaced.
     */
    private Map<ServiceProject, StudioOdpsProject> projectsMap = new TreeMap<>();
    private List<ProjectUpdateListener> listeners = new ArrayList<>();

    // Lazy Init Dummy Project
    private volatile StudioOdpsProject defaultOdpsProject;

    /**
     * Rejects null. A project with an existing key replaces the old entry, and "add" is still
     * fired.
     */
    public void addProject(StudioOdpsProject project) {
        Prerequisites.ensureNotNull(project);
        projectsMap.put(project.getServiceProject(), project);
        updateListener("add", project);
    }

    /**
     * Listeners get "remove" even when the project was not registered. The metadata directory is
     * first renamed to a unique "$__deleting_" name, so that a project added again under the same
     * name finds its path free at once. The slow delete then runs in the background.
     */
    public void removeProject(StudioOdpsProject project) {
        if (project == null) {
            return;
        }
        ServiceProject serviceProject = project.getServiceProject();
        if (projectsMap.containsKey(serviceProject)) {
            projectsMap.remove(serviceProject);
        }
        updateListener("remove", project);

        String metaRootDir = project.ensureMetaRoot(false);
        if (project.isLocalRun()) {
            // For local runs, the metadata lives under LocalRunProjectUtil's path rather than the
            // service root returned above.
            metaRootDir = LocalRunProjectUtil.getMetaPath();
        }
        String projectMetaDir = metaRootDir + File.separator + serviceProject.getProjectName();
        String toBeDeletedDir = metaRootDir + File.separator
                + "$__deleting_" + serviceProject.getProjectName() + UUID.randomUUID().toString();
        FileUtil.moveDirectory(projectMetaDir, toBeDeletedDir);

        if (project.isLocalRun()) {
            LocalRunProjectUtil.deleteProjectData(project.getProjectName());
        }

        StudioTaskManager
                .getInstance()
                .runBackgroundTask(new BackgroundTaskAdapter(
                        StudioBundle.msg("projectExplorerView.info.meta.local.delete",
                                serviceProject.getProjectName())) {
                    @Override
                    public void run(ProgressIndicator progressIndicator) {
                        FileUtil.deleteDir(toBeDeletedDir);
                    }
                });
    }

    /**
     * Clears the map without firing "remove" and without deleting metadata. Then each project is
     * added and fires "add".
     */
    public void load(StudioOdpsProject[] state) {
        projectsMap.clear();
        for (StudioOdpsProject project : state) {
            addProject(project);
        }
    }

    public StudioOdpsProject[] toArray() {
        Collection<StudioOdpsProject> projects = getProjects();
        return projects.toArray(new StudioOdpsProject[projects.size()]);
    }

    public StudioOdpsProject get(ServiceProject serviceProject) {
        return projectsMap.get(serviceProject);
    }

    public StudioOdpsProject get(String endpoint, String project) {
        ServiceProject serviceProject = new ServiceProject(endpoint, project);
        return get(serviceProject);
    }

    /**
     * Returns the first project, in key order, whose base project equals the name exactly, or null
     * if none does.
     */
    public ServiceProject getServiceProjectByD2(String name) {
        for (ServiceProject serviceProject : getServiceProjects()) {
            if (name.equals(serviceProject.getBaseProject())) {
                return serviceProject;
            }
        }
        return null;
    }

    public boolean contains(StudioOdpsProject project) {
        if (project == null) {
            return false;
        }
        return projectsMap.containsKey(project.getServiceProject());
    }

    /**
     * Returns the first registered project in ServiceProject order. Only when the map is empty
     * does it fall back to the dummy, which is created once under double-checked locking on the
     * volatile field.
     */
    public StudioOdpsProject getDefaultOdpsProject() {
        if (!projectsMap.isEmpty()) {
            return getProjects().iterator().next();
        }

        if (defaultOdpsProject == null) {
            synchronized (this) {
                if (null == defaultOdpsProject) {
                    defaultOdpsProject = new StudioOdpsProject(
                            null,
                            OdpsDummyMeta.getDummyOdps()
                    );
                }
            }
        }
        return defaultOdpsProject;
    }

    public Collection<StudioOdpsProject> getProjects() {
        return projectsMap.values();
    }

    public Set<ServiceProject> getServiceProjects() {
        return projectsMap.keySet();
    }

    /**
     * Groups project names by endpoint, with the endpoints sorted. For keys (e1,a), (e1,b) and
     * (e2,c) the result is {e1=[a,b], e2=[c]}.
     */
    public Map<String, List<String>> getServiceProjectMap() {
        Map<String, List<String>> map = new TreeMap<>();
        for (ServiceProject serviceProject : projectsMap.keySet()) {
            List<String> list = map.get(serviceProject.getEndpoint());
            if (list == null) {
                list = new LinkedList<>();
                map.put(serviceProject.getEndpoint(), list);
            }
            list.add(serviceProject.getProjectName());
        }
        return map;
    }

    /**
     * Registers the project, then runs on the caller's thread either a full meta sync or a rebuild
     * of table names from the cached meta, and finally loads built-in and UDF signatures. The
     * anonymous indicator is never cancelled, so every step runs to completion.
     */
    public void addProject(StudioOdpsProject odpsProject, boolean syncMeta) {
        addProject(odpsProject);

        ProgressIndicator pi = new ProgressIndicator() {
        };
        if (syncMeta) {
            odpsProject.getMeta().sync(pi, odpsProject.getProjectName());
        } else {
            Set<String> tableNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            StudioOdpsTables tables = odpsProject.getMeta().studioTables(odpsProject.getProjectName());
            Iterator iterator = tables.iterator();
            while (iterator.hasNext()) {
                StudioOdpsTable table = (StudioOdpsTable) iterator.next();
                tableNames.add(table.getName());
            }
            odpsProject.loadTableNames(tableNames);
        }

        odpsProject.loadFunctionSignatures(pi, true);
    }

    /**
     * A listener equal to one already registered is ignored, so each is notified at most once per
     * event.
     */
    public void addProjectUpdateListener(ProjectUpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Calls listeners synchronously in registration order on the caller's thread.
     */
    public void updateListener(String action, StudioOdpsProject project) {
        for (ProjectUpdateListener listener : listeners) {
            listener.projectUpdate(action, project);
        }
    }

    public interface ProjectUpdateListener {
        void projectUpdate(String action, StudioOdpsProject project);
    }
}
