/*
 * Downloads one DataWorks node into a local file as a single task run from a pool of transfers
 * that share one DataWorksTransferController. The controller supplies the cancel flag, the
 * conflict choice, the checkpoint setting and the DataWorksSyncSummary that every outcome is
 * counted into. The run fetches the node detail and builds a safe local path under the chosen
 * directory. It then creates or overwrites the file, asking the user about a conflict only once
 * for all tasks. Finally it writes a checkpoint and binds an ODPS project and a submit mode to the
 * new IDE file.
 */
package com.aliyun.odps.studio.intellij.integration.base.sync.task;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.entity.BaseNodeEntity;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.ChildFile;
import com.aliyun.odps.studio.integration.base.entity.DataWorksSyncSummary;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.intellij.component.util.DataWorksIntegrationUtil;
import com.aliyun.odps.studio.intellij.integration.base.sync.DataWorksTransferController;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

public class DownloadTask implements Runnable {

    /**
     * Shared with the other tasks of the same transfer; it is also the lock that serialises the
     * conflict prompt.
     */
    private DataWorksTransferController controller;
    /**
     * Root directory of the download; every target file must resolve to a path strictly below it.
     */
    private String localDirector;
    private String dataWorksFolder;
    private String dataWorksFileName;
    private BaseSyncService.SyncType syncType;
    private NodeType nodeType;

    public DownloadTask(DataWorksTransferController controller, String localDirector,
                        String dataWorksFolder, String dataWorksFileName,
                        BaseSyncService.SyncType syncType, NodeType nodeType) {
        this.controller = controller;
        this.localDirector = localDirector;
        this.dataWorksFolder = dataWorksFolder;
        this.dataWorksFileName = dataWorksFileName;
        this.syncType = syncType;
        this.nodeType = nodeType;
    }

    @Override
    public void run() {
        DataWorksSyncSummary summary = controller.getDataWorksSyncSummary();
        // A task that starts after the user cancelled is counted as canceled and does no remote
        // call.
        if (controller.isCanceled()) {
            summary.increaseCanceledNum();
            return;
        }
        BaseSyncProject baseSyncProject = controller.getBaseSyncProject();
        //2. get json detail
        BaseNodeEntity fileEntity;
        try {
            fileEntity = baseSyncProject.getNodeDetail(dataWorksFolder, dataWorksFileName, syncType, nodeType);
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger()
                    .error(DownloadTask.class, String.format("get dataworks node detail failed, folder: [%s], name :[%s]",
                            dataWorksFolder, dataWorksFileName), e);
            summary.addErrorMessage(StudioBundle.msg(
                    "odps.integrate.d2.sync.download.getDataWorksNode.error.message",
                    dataWorksFolder, dataWorksFileName, e.getMessage()));
            summary.increaseFailedNum();
            return;
        }
        // A missing node is dropped silently: no success, failure or skip is counted for it.
        if (fileEntity == null) {
            return;
        }
        ChildFile file = fileEntity.getFile();
        // The node's folder path on the remote side, without its sync-type prefix, becomes the
        // sub-directory below the local root.
        String realDirectory = this.localDirector + File.separator + file.getFileFolderPathWithoutSyncType();
        NodeType fileType = NodeType.getNodeTypeById(file.getFileType());
        // Unknown node types are dropped uncounted, before any file name is generated, because
        // genFileNameByNodeType would need the type's extension.
        if (fileType == null) {
            return;
        }
        String fileName = genFileNameByNodeType(file.getFileName(), file.getFileType());
        File targetFile = new File(realDirectory, fileName);
        // A remote folder or name containing segments such as ".." could resolve outside the root.
        // For example, root /work with folder ../etc normalises to /etc/x.sql, so such a node is
        // counted as failed instead of written.
        if (!isInsideLocalDirectory(targetFile)) {
            StudioManager.getInstance().getStudioLogger()
                    .error(DownloadTask.class, String.format("local path is outside the local directory, path: [%s] , name: [%s]",
                            targetFile.getAbsolutePath(), targetFile.getName()), null);
            summary.addErrorMessage(StudioBundle.msg(
                    "odps.integrate.d2.sync.download.createLocalFile.error.message",
                    targetFile.getAbsolutePath(), targetFile.getName(), "path is outside the local directory"));
            summary.increaseFailedNum();
            return;
        }
        //3. create or overwrite file
        Optional<VirtualFile> localVFile = createLocalFile(fileName, realDirectory, file, summary);
        //4. auto save checkpoint
        writeCheckPoint(localVFile, file);
        //5.set default odpsProject & compiler model
        StudioOdpsProject studioOdpsProject = getOdpsProjectByName(baseSyncProject.getProjectId());
        if (localVFile.isPresent()) {
            if (studioOdpsProject != null) {
                CompilerSettingUtil.bindOdpsProjectToVirtualFile(localVFile.get(), studioOdpsProject);
            }
            // ODPSQL files are submitted statement by statement and ODPSSCRIPT files as a whole
            // script. Other types keep whatever mode they already had.
            switch (fileType) {
                case ODPSQL:
                    CompilerSettingUtil.bindCompilerModeToVirtualFile(localVFile.get(), CompilerSettings.SubmitMode.STATEMENT);
                    break;
                case ODPSSCRIPT:
                    CompilerSettingUtil.bindCompilerModeToVirtualFile(localVFile.get(), CompilerSettings.SubmitMode.SCRIPT);
                    break;
            }
        }

    }

    private boolean isInsideLocalDirectory(File target) {
        // Both paths are made absolute and normalised so that "." and ".." segments cannot get
        // past the prefix test.
        Path base = Paths.get(this.localDirector + File.separator).toAbsolutePath().normalize();
        Path path = target.toPath().toAbsolutePath().normalize();
        // The root itself is rejected as a target, so a file name can never resolve to the
        // directory.
        return path.startsWith(base) && !path.equals(base);
    }

    /**
     * Public and static, so it can derive the same local name elsewhere. It assumes nodeTypeId
     * maps to a known NodeType; run checks this before calling.
     */
    public static String genFileNameByNodeType(String rawFileName, Long nodeTypeId) {
        // Each character outside the allowed set becomes an underscore. For example, "daily job?"
        // becomes "daily_job_".
        rawFileName = rawFileName.replaceAll("[^\\w-.\\u4E00-\\u9FA5]", "_");
        final NodeType nodeType = NodeType.getNodeTypeById(nodeTypeId);
        // The extension is added only if it is not already there. With extension sql, "a.sql"
        // stays as it is and "a" becomes "a.sql".
        if (rawFileName.endsWith("." + nodeType.getExtension())) {
            return rawFileName;
        }
        StringBuilder fileName = new StringBuilder(rawFileName);
        return fileName.append(".").append(nodeType.getExtension()).toString();
    }

    private Optional<VirtualFile> createLocalFile(String fileName, String directory,
                                                  ChildFile dataWorksFile, DataWorksSyncSummary summary) {
        File directoryFile = new File(directory);
        // Missing parent folders are created first so the write below does not fail on a new
        // sub-path.
        if (!directoryFile.exists()) {
            directoryFile.mkdirs();
        }
        File scriptFile = new File(directory, fileName);
        if (!scriptFile.exists()) {
            return createOrOverWriteVirtualFile(scriptFile, dataWorksFile.getContent(), summary);
        }
        // Double-checked locking: only the first task that meets a conflict shows the dialog. The
        // others wait on the controller and then reuse the saved choice.
        if (!controller.isChosenSaved()) {
            synchronized (controller) {
                if (!controller.isChosenSaved()) {
                    VirtualFile localVirtualFile
                            = LocalFileSystem.getInstance().findFileByIoFile(scriptFile);
                    String conflictMsg = String.format("Local file : [%s%s] already exists", directory, fileName);
                    controller.showConfirmMessage(dataWorksFile, localVirtualFile, conflictMsg);
                }
            }
        }
        // Cancelling from the dialog is checked after it closes, so waiting tasks also stop.
        if (controller.isCanceled()) {
            summary.increaseCanceledNum();
            return Optional.empty();
        }

        switch (controller.getConflictOption()) {
            case STOP:
                summary.increaseCanceledNum();
                return Optional.empty();
            case OVER_WRITE:
                return createOrOverWriteVirtualFile(scriptFile, dataWorksFile.getContent(), summary);
            case SKIP:
                summary.increaseSkippedNum();
                return Optional.empty();
            // A conflict option not handled above writes nothing and counts nothing.
            default:
                return Optional.empty();
        }
    }

    private Optional<VirtualFile> createOrOverWriteVirtualFile(File file, String content, DataWorksSyncSummary summary) {
        try {
            // A node without content still produces an empty local file rather than failing.
            if (content == null) {
                content = "";
            }
            // An existing file is truncated before writing, so no part of its old, longer content
            // remains.
            if (file.exists()) {
                Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.TRUNCATE_EXISTING);
            } else {
                Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE);
            }
            // Refreshing makes the IDE's virtual file system see the file written through
            // java.nio. The result may be null, yet the write is still counted as a success.
            VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
            summary.increaseSuccessNum();
            return Optional.ofNullable(virtualFile);
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger()
                    .error(DownloadTask.class, String.format("create virtual file failed, path: [%s] , name: [%s]",
                            file.getAbsolutePath(), file.getName()), e);
            summary.addErrorMessage(StudioBundle.msg(
                    "odps.integrate.d2.sync.download.createLocalFile.error.message",
                    file.getAbsolutePath(), file.getName(), e.getMessage()));
            summary.increaseFailedNum();
            return Optional.empty();
        }
    }

    /**
     * Called with the sync project's id. A project named id + "_dev" wins immediately. An exact
     * match is kept but the loop goes on, so for id "abc" and projects [abc, abc_dev] the result
     * is abc_dev.
     */
    private StudioOdpsProject getOdpsProjectByName(String odpsProjectName) {
        if (StringUtil.isBlank(odpsProjectName)) {
            return null;
        }
        StudioOdpsProject bindOdpsProject = null;
        for (StudioOdpsProject odpsProject : StudioManager.getInstance().getStudioOdpsProjects().getProjects()) {
            if (odpsProject.getProjectName().equals(odpsProjectName + "_dev")) {
                bindOdpsProject = odpsProject;
                break;
            }
            if (odpsProject.getProjectName().equals(odpsProjectName)) {
                bindOdpsProject = odpsProject;
            }
        }
        return bindOdpsProject;
    }

    /**
     * A checkpoint is written only when auto-save is on, a local file was actually produced and
     * the node type is known. It ties the local file to the node's sync type, folder and name.
     */
    private void writeCheckPoint(Optional<VirtualFile> localVFile, ChildFile file) {
        if (!controller.isAutoSaveCheckPoint()) {
            return;
        }
        if (!localVFile.isPresent()) {
            return;
        }
        NodeType nodeType = NodeType.getNodeTypeById(file.getFileType());
        if (nodeType == null) {
            return;
        }
        DataWorksIntegrationUtil.writeCheckPoint(localVFile.get(), DataWorksIntegrationUtil.BASE_CHECK_POINT,
                controller.getBaseSyncProject(), nodeType,
                file.getSyncType(), file.getFileFolderPath(), file.getFileName());
    }


}
