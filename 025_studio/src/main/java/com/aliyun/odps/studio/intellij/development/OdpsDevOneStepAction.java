/*
 * Decides whether a subclass's action is shown for the selected file, then deploys that file's
 * build output to ODPS in one pass. update shows the action only when the subclass's getOdpsClass
 * yields a class and DevType. addResourceAndFunction uploads the resource, optionally syncs it to
 * DataWorks, and creates and optionally syncs a function when the DevType is a function. Once
 * those steps all succeed, it saves a JSON deploy record as a persistent VFS attribute on the
 * source file, which readCheckPoint later parses back.
 */
package com.aliyun.odps.studio.intellij.development;

import com.alibaba.fastjson.JSON;
import com.aliyun.odps.Odps;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.development.DeploySaveRecord;
import com.aliyun.odps.studio.development.DevOneStepPanel;
import com.aliyun.odps.studio.development.DevType;
import com.aliyun.odps.studio.development.FunctionCommand;
import com.aliyun.odps.studio.development.ResourceCommand;
import com.aliyun.odps.studio.integration.base.entity.DataWorksSyncSummary;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.intellij.component.model.MockVirtualFile;
import com.aliyun.odps.studio.intellij.component.util.DataWorksIntegrationUtil;
import com.aliyun.odps.studio.intellij.component.util.VfsUtilEx;
import com.aliyun.odps.studio.intellij.integration.base.sync.DataWorksTransferController;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWithId;
import com.intellij.openapi.vfs.newvfs.FileAttribute;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class OdpsDevOneStepAction extends AnAction {
    /**
     * Key shared by readCheckPoint and writeCheckPoint. Renaming it leaves records saved under the
     * old name unreadable.
     */
    public static final FileAttribute DEV_ONE_STEP_DEPLOY =
            new FileAttribute("odps_one_step_deploy");

    @Override
    public void update(AnActionEvent event) {
        Project project = event.getProject();
        VirtualFile virtualFile = event.getData(PlatformDataKeys.VIRTUAL_FILE);
        // Project and file may be null here and are passed on unchanged, so getOdpsClass must cope
        // with either.
        Pair<String, DevType> classAndType = getOdpsClass(project, virtualFile);
        // Visibility rests only on whether the pair is null, not on its contents.
        if (classAndType != null) {
            event.getPresentation().setVisible(true);
        } else {
            event.getPresentation().setVisible(false);
        }
    }

    /**
     * Subclasses return null to hide the action. The first value is used as the function's class
     * name and the second decides whether a function is created.
     */
    abstract Pair<String, DevType> getOdpsClass(Project project, VirtualFile virtualFile);

    /**
     * Steps run in a fixed order: resource, then function, then deploy record. The function lists
     * the resource, so the resource is added first.
     */
    protected void addResourceAndFunction(Project project, VirtualFile srcFile, DevOneStepPanel form, Pair<String, DevType> classAndType) {
        try {
            // Add resource
            String resourceFile = form.getResourceFile();
            StudioOdpsProject odpsProject = form.getStudioOdpsProject();
            // One client serves both the resource upload and the function creation.
            Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess());
            // The force-update flag from the form is passed to both the resource and the function
            // commands.
            ResourceCommand.addResource(odps, resourceFile, form.getResourceName(), form.isForceUpdate());
            AddOdpsResourceAction.notifyResourceAdded(project, odpsProject, form.getResourceName());
            String addResourceMsg = StudioBundle.msg("resource.add.success", resourceFile);

            if (StringUtil.isNotBlank(form.getResourceD2Folder())){
                // Refreshing makes the VFS see the local resource file before it is handed to the
                // DataWorks sync.
                VirtualFile vf = LocalFileSystem.getInstance().refreshAndFindFileByPath(resourceFile);
                DataWorksTransferController controller =
                        new DataWorksTransferController(project, form.getResourceSyncProject(), false);
                DataWorksSyncSummary summary = controller.syncUploadToDataWorks(vf,
                        form.getResourceD2FileName(),
                        form.getResourceD2Folder(),
                        form.getResourceSyncType(),
                        form.getResourceNodeType());
                CreateOdpsFunctionAction.showSummary(addResourceMsg, summary, form.getResourceD2FileName());
                // The checkpoint is stored on the source file, not on the uploaded resource file.
                DataWorksIntegrationUtil.writeCheckPoint(
                        srcFile,
                        DataWorksIntegrationUtil.BASE_RESOURCE_CHECK_POINT,
                        form.getResourceSyncProject(),
                        form.getResourceNodeType(),
                        form.getResourceSyncType(),
                        form.getResourceD2Folder(),
                        form.getResourceD2FileName());
            } else {
                // With no DataWorks folder there is no sync summary, so a plain success
                // notification is posted to the AWT event thread instead.
                EventQueue.invokeLater(() ->
                        StudioUIManager.getInstance().getUI().showInfoNotification("Success", addResourceMsg, null));
            }

            // Create function
            if (classAndType.getSecond().isFunction()){
                // The function's resources are the main resource first, then any extras. For
                // example, "udf.jar" plus extras ["dep.jar"] gives ["udf.jar", "dep.jar"].
                List<String> resourceList = new ArrayList<>();
                resourceList.add(form.getResourceName());
                resourceList.addAll(form.getAdditionalResources());
                FunctionCommand.addFunction(
                        odps,
                        classAndType.getFirst(),
                        form.getFunctionName(),
                        resourceList,
                        form.isForceUpdate());
                CreateOdpsFunctionAction.notifyFunctionCreated(project, odpsProject, form.getFunctionName());
                String createFunctionMsg = StudioBundle.msg("function.create.success", form.getFunctionName());

                if (StringUtil.isNotBlank(form.getFunctionD2Folder())) {
                    // A function has no file of its own, so its definition text is generated from
                    // the name, class and resource list.
                    String content = DataWorksIntegrationUtil.getBaseFunctionContent(
                            form.getFunctionName(), classAndType.getFirst(), resourceList);
                    // The text is wrapped in an in-memory file so the same upload path as for real
                    // files can be used. For a function "my_func", the file is named
                    // "my_func_mock_content".
                    MockVirtualFile mockVirtualFile = new MockVirtualFile(
                            form.getFunctionName() + "_mock_content", content);
                    DataWorksTransferController controller =
                            new DataWorksTransferController(project, form.getFunctionSyncProject(), false);
                    // The node type is fixed to FUNCTION here, while the resource sync takes its
                    // node type from the form.
                    DataWorksSyncSummary summary = controller.syncUploadToDataWorks(mockVirtualFile,
                            form.getFunctionD2FileName(),
                            form.getFunctionD2Folder(),
                            form.getFunctionSyncType(),
                            NodeType.FUNCTION);
                    CreateOdpsFunctionAction.showSummary(createFunctionMsg, summary, form.getFunctionD2FileName());
                    DataWorksIntegrationUtil.writeCheckPoint(
                            srcFile,
                            DataWorksIntegrationUtil.BASE_FUNCTION_CHECK_POINT,
                            form.getFunctionSyncProject(),
                            NodeType.FUNCTION,
                            form.getFunctionSyncType(),
                            form.getFunctionD2Folder(),
                            form.getFunctionD2FileName());
                } else {
                    EventQueue.invokeLater(() ->
                            StudioUIManager.getInstance().getUI().showInfoNotification("Success", createFunctionMsg, null));
                }
            }

            // Write checkpoint
            writeCheckPoint(
                    srcFile,
                    odpsProject.getServiceProject().getEndpoint(),
                    odpsProject.getServiceProject().getProjectName(),
                    form.getResourceName(),
                    form.getFunctionName(),
                    form.getAdditionalResources());
        } catch (Throwable t) {
            // A failure at any step skips the remaining steps, including the deploy record.
            // Anything already added, such as the resource, stays in place.
            StudioManager.getInstance().getStudioLogger()
                    .error(OdpsDevOneStepAction.class, "addResourceAndFunction fail", t);
            // t is effectively final, so the lambda can capture it. The notification shows only
            // the throwable's toString.
            EventQueue.invokeLater(() ->
                    StudioUIManager.getInstance().getUI()
                            .showErrorNotification("Fail", t.toString(), null));
        }
    }

    /**
     * Returns null when the file has no VFS id or when reading the attribute throws IOException.
     * Failures are logged as warnings rather than thrown.
     */
    public static DeploySaveRecord readCheckPoint(VirtualFile virtualFile) {
        DeploySaveRecord deploySaveRecord = null;
        try {
            // Persistent file attributes need a file with an id, so other files, such as in-memory
            // ones, are skipped.
            if (virtualFile instanceof VirtualFileWithId) {
                String json = VfsUtilEx.readVFSAttribute(virtualFile, DEV_ONE_STEP_DEPLOY);
                // Parsing uses the same DeploySaveRecord type that writeCheckPoint serializes, so
                // both methods depend on its field names.
                deploySaveRecord = JSON.parseObject(json, DeploySaveRecord.class);
            }
        } catch (IOException e) {
            StudioManager.getInstance().getStudioLogger()
                    .warn(OdpsDevOneStepAction.class, "Get last one step deploy record failed", e);
        }
        return deploySaveRecord;
    }

    /**
     * Replaces whatever record was stored before. Files without an id are skipped silently, and
     * write errors are only logged, so callers cannot tell whether the record was saved.
     */
    public static void writeCheckPoint(VirtualFile virtualFile, String endpoint, String projectName, String resourceName, String functionName,
                                       List<String> additionalResources) {
        try {
            if (virtualFile instanceof VirtualFileWithId) {
                DeploySaveRecord deploySaveRecord = new DeploySaveRecord();
                deploySaveRecord.setEndpoint(endpoint);
                deploySaveRecord.setProjectName(projectName);
                deploySaveRecord.setResourceName(resourceName);
                deploySaveRecord.setFunctionName(functionName);
                deploySaveRecord.setAdditionalResources(additionalResources);
                // The record is serialized with fastjson, matching the parse in readCheckPoint.
                String json = JSON.toJSONString(deploySaveRecord);
                VfsUtilEx.writeVFSAttribute(virtualFile, DEV_ONE_STEP_DEPLOY, json);
            }
        } catch (IOException e) {
            StudioManager.getInstance().getStudioLogger()
                    .warn(OdpsDevOneStepAction.class, "Save last one step deploy record failed", e);
        }
    }
}
