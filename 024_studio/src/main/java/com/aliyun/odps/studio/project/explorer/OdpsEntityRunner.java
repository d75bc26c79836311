/*
 * Refreshes one locally cached table, function or resource from the project reached through
 * sdkOdps and reports the outcome to an optional listener. call() runs runSync() and forwards
 * either the refreshed entity or the error; on error it returns the untouched local entity.
 * runSync() handles three cases. If the entity is missing remotely but its project exists, the
 * local copy is deleted and null is returned. If the project itself is missing, it throws.
 * Otherwise the remote definition is copied into the local project, which initLocalProject()
 * creates on demand, and the stored local copy is returned.
 */
package com.aliyun.odps.studio.project.explorer;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsEntity;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.provider.fs.FileSystemProject;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.project.meta.MetaSyncType;
import com.aliyun.odps.studio.project.meta.MetaSyncUtil;
import com.aliyun.odps.studio.project.odps.StudioOdps;

import java.util.concurrent.Callable;

public class OdpsEntityRunner implements Callable<OdpsEntity> {
    /**
     * Target of every create and delete; sdkOdps is only read from.
     */
    private Odps localOdps;
    private Odps sdkOdps;
    private OdpsEntity localEntity;
    private AsyncFinishListener finishListener;

    public OdpsEntityRunner(Odps localOdps, Odps sdkOdps, OdpsEntity localEntity, AsyncFinishListener finishListener) {
        this.localOdps = localOdps;
        this.sdkOdps = sdkOdps;
        this.localEntity = localEntity;
        this.finishListener = finishListener;
    }

    @Override
    public OdpsEntity call() {
        try {
            OdpsEntity result = runSync();
            if (finishListener != null) {
                finishListener.taskFinished(result);
            }
            return result;
        } catch (OdpsException e) {
            if (finishListener != null) {
                finishListener.taskError(e);
            }
            return localEntity;
        } catch (Exception e) {
            if (finishListener != null) {
                finishListener.taskError(e);
            }
            return localEntity;
        }
    }

    private OdpsEntity runSync() throws OdpsException {
        OdpsEntity result = localEntity;
        String projectName = localEntity.getProject();
        Project sdkProject = this.sdkOdps.getProjects().get(projectName);
        // Built once up front because all three entity branches throw it when the remote project
        // lookup fails.
        String userNotInProject = StudioBundle.msg("odps.entityRunner.userNotInProject",
                projectName);
        String name = localEntity.getName();

        if (localEntity instanceof Table) {
            if (!sdkProject.getTables().exists(name)) {
                // A missing entity is ambiguous, so the project check separates "deleted remotely"
                // from "project not visible". Only the first case deletes the local copy.
                if (this.sdkOdps.getProjects().exists(projectName)) {
                    initLocalProject().getTables().delete(name);
                } else {
                    throw new OdpsException(userNotInProject);
                }
                result = null;
            } else {
                Table sdkTable = sdkProject.getTables().get(name);
                // For a view, the stale local copy is dropped and the view's SQL text is synced
                // first, so the metadata the script references is cached before the view is
                // recreated.
                if (sdkTable.isVirtualView()) {
                    initLocalProject().getTables().delete(name);
                    MetaSyncUtil.syncMetaInScript(
                            new StudioOdps(localOdps, sdkOdps),
                            projectName,
                            sdkTable.getViewText(),
                            new CompilerSettings(),
                            MetaSyncType.SYNC);
                }
                initLocalProject().getTables().create(sdkTable);
                // Re-read from the local project so the caller gets the stored local object rather
                // than the remote one.
                result = initLocalProject().getTables().get(name);
            }
        } else if (localEntity instanceof Function) {
            // File-system projects are not synced for functions; the current local copy, possibly
            // null, is returned as is.
            if (sdkProject instanceof FileSystemProject) {
                result = initLocalProject().getFunctions().get(name);
                return result;
            }

            if (!sdkProject.getFunctions().exists(name)) {
                if (this.sdkOdps.getProjects().exists(projectName)) {
                    initLocalProject().getFunctions().delete(name);
                } else {
                    throw new OdpsException(userNotInProject);
                }
                result = null;
            } else {
                Function sdkFunction = sdkProject.getFunctions().get(name);
                initLocalProject().getFunctions().create(sdkFunction);
                // Only UDF resources are copied. Each goes into the local project named by the
                // resource, which may differ from the function's project. The project is created
                // if absent, using the same get-or-create step as initLocalProject.
                for (Resource resource : sdkFunction.getResources()) {
                    if (!OdpsUtil.isUDFResource(resource)) {
                        continue;
                    }
                    String resourceProjectName = resource.getProject();
                    if (!projectName.equals(resourceProjectName)) {
                        Project resourceProject = localOdps.getProjects().get(resourceProjectName);
                        if (resourceProject == null) {
                            resourceProject = localOdps.getProjects().create(resourceProjectName);
                        }
                        resourceProject.getResources().create(resource);
                    } else {
                        initLocalProject().getResources().create(resource);
                    }
                }
                result = initLocalProject().getFunctions().get(name);
            }
        } else if (localEntity instanceof Resource) {
            // Same early return as for functions: file-system projects keep their local resource
            // unchanged.
            if (sdkProject instanceof FileSystemProject) {
                result = initLocalProject().getResources().get(name);
                return result;
            }

            if (!sdkProject.getResources().exists(name)) {
                if (this.sdkOdps.getProjects().exists(projectName)) {
                    initLocalProject().getResources().delete(name);
                } else {
                    throw new OdpsException(userNotInProject);
                }
                result = null;
            } else {
                Resource sdkResource = sdkProject.getResources().get(name);
                initLocalProject().getResources().create(sdkResource);
                result = initLocalProject().getResources().get(name);
            }
        }
        return result;
    }

    /**
     * Get-or-create of the entity's local project. It is looked up again on every call rather than
     * cached, so each step sees any project created earlier in the same run.
     */
    private Project initLocalProject() {
        Project localProject = this.localOdps.getProjects().get(localEntity.getProject());
        if (localProject == null) {
            localProject = this.localOdps.getProjects().create(localEntity.getProject());
        }
        return localProject;
    }
}
