/*
 * Background task that lists one kind of entity from sdkOdps and records a placeholder for each in
 * localOdps. clazz selects tables, functions or resources. The SDK read timeout is set to the
 * project's iterator timeout for the run and restored to the global setting in a finally block.
 * Iteration stops on cancel, at the end of the iterator, or when maxNum names have been collected,
 * and it skips names that match the project's not-sync pattern. The first entity that passes the
 * filter clears the old container meta, and table and resource names are then handed to the
 * StudioOdpsProject.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.option.StudioSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.EmptyStudioFunction;
import com.aliyun.odps.studio.project.odps.EmptyStudioResource;
import com.aliyun.odps.studio.project.odps.EmptyStudioTable;
import com.aliyun.odps.studio.project.odps.StudioOdpsFunctions;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsResources;
import com.aliyun.odps.studio.project.odps.StudioOdpsTables;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

public class OdpsContainerRunner implements Callable<Void> {

    private ProgressIndicator pi;

    private Odps localOdps;
    private Odps sdkOdps;

    private String endpoint;
    private String projectName;

    /**
     * Any class other than the three container classes syncs nothing, though the timeout is still
     * set and restored.
     */
    private Class clazz;

    /**
     * Null when the project setting is blank, in which case no name is excluded.
     */
    private Pattern notSyncPattern;
    private StudioOdpsProject odpsProject;

    /**
     * Makes cleanContainerMeta run at most once per runner, and only when at least one entity
     * passes the filter; if none does, the existing meta is left as it was.
     */
    private boolean isMetaDirInit = false;

    public OdpsContainerRunner(ProgressIndicator pi, Odps localOdps, Odps sdkOdps,
                               String endpoint, String projectName, Class clazz) {
        this.pi = pi;
        this.localOdps = localOdps;
        this.sdkOdps = sdkOdps;
        this.endpoint = endpoint;
        this.projectName = projectName;
        this.clazz = clazz;

        // The pattern is read once here, so a later change to the setting does not affect a runner
        // already built.
        String pattern = OdpsUtil.getOdpsProjectSetting(endpoint, projectName).getNotSyncPattern();
        if (StringUtil.isNotBlank(pattern)) {
            notSyncPattern = Pattern.compile(pattern);
        }
        this.odpsProject = StudioManager.getInstance().getStudioOdpsProjects().get(endpoint, projectName);
    }

    @Override
    public Void call() {
        StudioSettings studioSettings = StudioSettingsManager.getInstance().getStudioSettings();
        try {
            // The per-project timeout applies only during the sync; the finally block restores the
            // global value even if a sync throws.
            int timeout = OdpsUtil.getOdpsProjectSetting(this.endpoint, this.projectName).getEntityIteratorTimeout();
            OdpsUtil.setSdkOdpsReadTimeOut(sdkOdps, timeout);
            if (this.clazz == StudioOdpsTables.class) {
                this.syncTables();
            } else if (this.clazz == StudioOdpsFunctions.class) {
                this.syncFunctions();
            } else if (this.clazz == StudioOdpsResources.class) {
                this.syncResources();
            }
        } finally {
            OdpsUtil.setSdkOdpsReadTimeOut(sdkOdps, studioSettings.studioInternalSettings.sdkReadTimeout);
        }
        return null;
    }

    private void syncTables() {
        int maxNum = OdpsUtil.getOdpsProjectSetting(this.endpoint, this.projectName).getEntityIteratorMaxNum();
        Project sdkProject = sdkOdps.getProjects().get(projectName);
        Project localProject = localOdps.getProjects().get(projectName);
        Iterator<Table> iterator = sdkProject.getTables().iterator();
        // Case-insensitive, so names such as "Abc" and "abc" are stored once and count once toward
        // maxNum.
        Set<String> tableNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Cancellation is checked before each item. Example: with maxNum 3, the loop breaks once
        // the third name is added and does not call next again; names skipped by the pattern do
        // not count toward the limit.
        while (!pi.isCanceled()) {
            if (!iterator.hasNext() || tableNames.size() >= maxNum) {
                break;
            }
            try {
                Table table = iterator.next();
                // matches() needs the whole name to match; the pattern "tmp_.*" excludes "tmp_x"
                // but not "a_tmp_x".
                if (isNotSync(table.getName())) {
                    continue;
                }
                // Cleans the old meta only just before the first placeholder is written.
                initializeMetaDir();
                EmptyStudioTable mock = new EmptyStudioTable(table.getProject(), table.getName());
                localProject.getTables().create(mock);

                tableNames.add(table.getName());
                pi.increaseProcessNum("sync table");
            } catch (Exception e) {
                StudioManager.getInstance().getStudioLogger().error(OdpsContainerRunner.class,
                        "syncTables create exception",
                        e);
            }
        }
        // Runs after cancel as well, so a canceled sync loads the partial set collected so far.
        this.odpsProject.loadTableNames(tableNames);
    }

    private void syncFunctions() {
        int maxNum = OdpsUtil.getOdpsProjectSetting(this.endpoint, this.projectName).getEntityIteratorMaxNum();
        Project sdkProject = sdkOdps.getProjects().get(projectName);
        Project localProject = localOdps.getProjects().get(projectName);
        Iterator<Function> iterator = sdkProject.getFunctions().iterator();
        // Case-sensitive, unlike the table and resource sets, so names that differ only in case
        // count separately toward maxNum.
        Set<String> functionNames = new TreeSet<>();
        while (!pi.isCanceled()) {
            if (!iterator.hasNext() || functionNames.size() >= maxNum) {
                break;
            }
            try {
                Function function = iterator.next();
                if (isNotSync(function.getName())) {
                    continue;
                }
                initializeMetaDir();
                EmptyStudioFunction studioFunction = new EmptyStudioFunction(function.getProject(), function.getName());
                localProject.getFunctions().create(studioFunction);

                functionNames.add(function.getName());
                pi.increaseProcessNum("sync function");
            } catch (Exception e) {
                StudioManager.getInstance().getStudioLogger().error(OdpsContainerRunner.class,
                        "syncFunctions create exception",
                        e);
            }
        }
    }

    private void syncResources() {
        int maxNum = OdpsUtil.getOdpsProjectSetting(this.endpoint, this.projectName).getEntityIteratorMaxNum();
        Project sdkProject = sdkOdps.getProjects().get(projectName);
        Project localProject = localOdps.getProjects().get(projectName);
        Iterator<Resource> iterator = sdkProject.getResources().iterator();
        Set<String> resourceNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        while (!pi.isCanceled()) {
            if (!iterator.hasNext() || resourceNames.size() >= maxNum) {
                break;
            }
            try {
                Resource resource = iterator.next();
                if (isNotSync(resource.getName())) {
                    continue;
                }
                initializeMetaDir();
                // The placeholder is built from the whole SDK resource, while tables and functions
                // use only the project and name.
                EmptyStudioResource studioResource = new EmptyStudioResource(resource);
                localProject.getResources().create(studioResource);

                resourceNames.add(resource.getName());
                pi.increaseProcessNum("sync resource");
            } catch (Exception e) {
                StudioManager.getInstance().getStudioLogger().error(OdpsContainerRunner.class,
                        "syncResources create exception",
                        e);
            }
        }
        // As with tables, the names are loaded even after cancel or after per-item failures.
        this.odpsProject.loadResourceNames(resourceNames);
    }

    /**
     * False whenever no pattern is configured.
     */
    private boolean isNotSync(String name) {
        return this.notSyncPattern != null && this.notSyncPattern.matcher(name).matches();
    }

    /**
     * The flag is set only after cleanContainerMeta returns, so if it throws, the next item tries
     * the cleanup again.
     */
    private void initializeMetaDir() {
        if (!this.isMetaDirInit) {
            odpsProject.cleanContainerMeta(this.clazz);
            this.isMetaDirInit = true;
        }
    }

}
