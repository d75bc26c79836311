/*
 * Process-wide store, reached through static methods, for connection settings, document texts
 * keyed by URI, and the current project. updateAK merges the non-null map entries, may set the
 * metadata cache root, then always rebuilds a project from all four stored settings and registers
 * it as the current one.
 */
package com.aliyun.odps.studio.lsp;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProjects;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Preferences {
    public static final String CONNECT_ACCESS_ID = "odpsql.connect.accessId";
    public static final String CONNECT_ACCESS_KEY = "odpsql.connect.accessKey";
    public static final String CONNECT_PROJECT = "odpsql.connect.project";
    public static final String CONNECT_ENDPOINT = "odpsql.connect.endpoint";
    public static final String LOCAL_META_DIR = "odpsql.local.meta.dir";

    public static String getDocumentText(String uri)
    {
        return instance.documents.get(uri);
    }

    public static StudioOdpsProject getOdpsProject()
    {
        return instance.odpsProject;
    }

    static public void updateAK(Map<String, Object> map) {


        // A missing or null entry keeps the previous value, so a partial map changes only what it
        // names; each value is cast to String, and a value of another type throws
        // ClassCastException.
        if (map.get(CONNECT_ACCESS_ID) != null)
        {
            instance.accessId = (String)map.get(CONNECT_ACCESS_ID);
        }

        if (map.get(CONNECT_ACCESS_KEY) != null)
        {
            instance.accessKey = (String)map.get(CONNECT_ACCESS_KEY);
        }
        if (map.get(CONNECT_PROJECT) != null)
        {
            instance.projectName = (String)map.get(CONNECT_PROJECT);
        }

        if (map.get(CONNECT_ENDPOINT) != null)
        {
            instance.endpoint = (String)map.get(CONNECT_ENDPOINT);
        }

        if (map.get(LOCAL_META_DIR) != null)
        {
            StudioSettingsManager.getInstance().getStudioSettings().generalSettings.metaCacheRoot =
                    (String)map.get(LOCAL_META_DIR);
        }

        updateOdpsProjectByAk();
    }

    public static void updateDocument(String url, String text) {
        instance.documents.put(url, text);
    }

    private static void updateOdpsProjectByAk()
    {
        OdpsProjectAccess projectAccess = new OdpsProjectAccess();
        projectAccess.setAccessId(instance.accessId);
        projectAccess.setAccessKey(instance.accessKey);
        projectAccess.setEndPoint(instance.endpoint);
        projectAccess.setProjectName(instance.projectName);
        // Settings never supplied are still null here and go into the access object as null.
        StudioOdpsProject odpsProject = new StudioOdpsProject(projectAccess, null);


        updateOdpsProject(odpsProject, true);
    }

    public static void updateOdpsProject(StudioOdpsProject project, boolean retrieveMeta)
    {
        StudioOdpsProjects projects = StudioManager.getInstance().getStudioOdpsProjects();
        // The project is added to the shared project list, with retrieveMeta passed on, before it
        // becomes the one getOdpsProject returns.
        projects.addProject(project, retrieveMeta);
        instance.odpsProject = project;
    }

    /**
     * Static fields initialize when the class does, before any static method can run, and instance
     * is never reassigned, so the methods above always see it set.
     */
    private static Preferences instance = new Preferences();

    private String projectName;
    private String accessId;
    private String accessKey;
    private String endpoint;
    /**
     * ConcurrentHashMap rejects null keys and values, so updateDocument with a null url or text
     * throws NullPointerException.
     */
    private Map<String, String> documents = new ConcurrentHashMap<>();
    private StudioOdpsProject odpsProject;
}
