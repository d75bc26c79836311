/*
 * Background task that deletes one table, view, function or resource and then reports the outcome
 * to an optional listener. Tables, functions and resources are first deleted through sdkOdps when
 * they exist there, and are always deleted from localOdps afterwards. Views are dropped with a SQL
 * task instead. Any exception goes to taskError; for an entity of another type nothing is deleted
 * but taskFinished is still called.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.project.odps.StudioOdpsFunctionWithOverloads;
import com.aliyun.odps.studio.project.odps.StudioOdpsResource;
import com.aliyun.odps.studio.project.odps.StudioOdpsTable;
import com.aliyun.odps.task.SQLTask;

import java.util.concurrent.Callable;

public class DeleteEntityRunner implements Callable<Void> {

    private Odps localOdps;
    /**
     * sdkOdps is checked and deleted from first, and localOdps is then updated to match.
     */
    private Odps sdkOdps;

    private OdpsEntity odpsEntity;
    private AsyncFinishListener finishListener;

    public DeleteEntityRunner(Odps localOdps, Odps sdkOdps, OdpsEntity odpsEntity, AsyncFinishListener finishListener) {
        this.localOdps = localOdps;
        this.sdkOdps = sdkOdps;
        this.odpsEntity = odpsEntity;
        this.finishListener = finishListener;
    }

    /**
     * Always returns null; the outcome is reported only through the listener.
     */
    @Override
    public Void call() {
        try {
            if (odpsEntity instanceof StudioOdpsTable) {
                StudioOdpsTable odpsTable = (StudioOdpsTable) odpsEntity;
                // Virtual views take the SQL path; every other table goes through the meta API.
                if (odpsTable.isVirtualView()) {
                    deleteView(odpsTable);
                } else {
                    deleteTable();
                }
            } else if (odpsEntity instanceof StudioOdpsFunctionWithOverloads) {
                deleteFunction();
            } else if (odpsEntity instanceof StudioOdpsResource) {
                deleteResource();
            }
            // The listener is optional; taskFinished receives the deleted entity.
            if (finishListener != null) {
                finishListener.taskFinished(odpsEntity);
            }
        } catch (Exception e) {
            if (finishListener != null) {
                finishListener.taskError(e);
            }
        }
        return null;
    }

    /**
     * The existence check keeps a table that is already absent from sdkOdps from failing the task,
     * and the local entry is deleted in either case.
     */
    private void deleteTable() {
        String projectName = odpsEntity.getProject();
        String name = odpsEntity.getName();
        Project sdkProject = sdkOdps.getProjects().get(projectName);
        Project localProject = localOdps.getProjects().get(projectName);
        if (sdkProject.getTables().exists(name)) {
            sdkProject.getTables().delete(name);

        }
        localProject.getTables().delete(name);
        StudioManager.getInstance().getStudioLogger().info(DeleteEntityRunner.class, projectName + " delete table:" + name);
    }

    /**
     * Views are dropped through a SQL task and not through the meta API. waitForSuccess blocks
     * until the task ends and throws if it fails, so the local meta is changed only after the drop succeeds.
     */
    private void deleteView(StudioOdpsTable table) throws OdpsException {
        String projectName = table.getProject();
        String name = table.getName();
        StringBuilder sb = new StringBuilder();
        sb.append("DROP VIEW IF EXISTS ");
        // The view name is qualified with its project, for example "DROP VIEW IF EXISTS proj.v;",
        // so the statement targets the right project even though the instance runs in the client's
        // default project; IF EXISTS keeps an absent view from failing.
        sb.append(projectName).append(".").append(name).append(";");

        String taskName = "SQLDropViewTask";
        SQLTask task = new SQLTask();
        task.setName(taskName);
        task.setQuery(sb.toString());
        // The drop runs on a separate SDK client built from the project's access settings and not
        // on sdkOdps.
        com.aliyun.odps.Odps odps = OdpsUtil.getOdps(table.getOdpsProject().getProjectAccess(), false);
        Instance odpsInstance = odps.instances().create(odps.getDefaultProject(), task);
        odpsInstance.waitForSuccess();
        localOdps.getProjects().get(projectName).getTables().delete(name);

        StudioManager.getInstance().getStudioLogger().info(DeleteEntityRunner.class, projectName + " delete view:" + name);
    }

    /**
     * Same order as deleteTable: delete from sdkOdps only if present, then always delete locally.
     */
    private void deleteFunction() {
        String projectName = odpsEntity.getProject();
        String name = odpsEntity.getName();
        Project sdkProject = sdkOdps.getProjects().get(odpsEntity.getProject());
        Project localProject = localOdps.getProjects().get(odpsEntity.getProject());
        if (sdkProject.getFunctions().exists(name)) {
            sdkProject.getFunctions().delete(name);
        }
        localProject.getFunctions().delete(name);
        StudioManager.getInstance().getStudioLogger().info(DeleteEntityRunner.class, projectName + " delete function:" + name);
    }

    /**
     * Same pattern as the other deletes; the local resource entry is removed even when sdkOdps no
     * longer has it.
     */
    private void deleteResource() {
        String projectName = odpsEntity.getProject();
        String name = odpsEntity.getName();
        Project sdkProject = sdkOdps.getProjects().get(odpsEntity.getProject());
        Project localProject = localOdps.getProjects().get(odpsEntity.getProject());
        if (sdkProject.getResources().exists(name)) {
            sdkProject.getResources().delete(name);
        }
        localProject.getResources().delete(name);

        StudioManager.getInstance().getStudioLogger().info(DeleteEntityRunner.class, projectName + " delete resource:" + name);
    }
}
