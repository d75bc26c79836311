/*
 * Uploads one local file to DataWorks as a single task run from a pool of transfers that share one
 * DataWorksTransferController, which holds the cancel flag, the conflict choice and the summary of
 * counts. The run looks up the target node. If the node is absent it creates it. If it exists, the
 * run resolves the conflict with one shared user choice and then overwrites, skips or stops. After
 * a successful create or update, a checkpoint can tie the local virtual file to the remote node.
 */
package com.aliyun.odps.studio.intellij.integration.base.sync.task;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.BaseSyncException;
import com.aliyun.odps.studio.integration.base.entity.BaseNodeEntity;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.DataWorksSyncSummary;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.intellij.component.util.DataWorksIntegrationUtil;
import com.aliyun.odps.studio.intellij.integration.base.sync.DataWorksTransferController;
import com.intellij.openapi.vfs.VirtualFile;

public class UploadTask implements Runnable {

    private DataWorksTransferController controller;

    private String dataWorksFolder;
    /**
     * The local file the checkpoint is written against; its text is passed separately as
     * fileContent.
     */
    private VirtualFile virtualFile;

    private String fileName;
    private BaseSyncService.SyncType syncType;
    private NodeType nodeType;
    /**
     * Text sent to DataWorks on create or update; it is not re-read from virtualFile.
     */
    private String fileContent;

    public UploadTask(DataWorksTransferController controller,
                      String dataWorksFolder, VirtualFile virtualFile,
                      String fileName, String fileContent,
                      BaseSyncService.SyncType syncType, NodeType nodeType) {
        this.controller = controller;
        this.dataWorksFolder = dataWorksFolder;
        this.virtualFile = virtualFile;
        this.fileName = fileName;
        this.fileContent = fileContent;
        this.syncType = syncType;
        this.nodeType = nodeType;
    }

    public void run() {
        DataWorksSyncSummary summary = controller.getDataWorksSyncSummary();
        // Cancelled transfers count this task as canceled before any remote call.
        if (controller.isCanceled()) {
            summary.increaseCanceledNum();
            return;
        }
        BaseSyncProject baseSyncProject = controller.getBaseSyncProject();
        BaseNodeEntity nodeEntity = null;
        // Any lookup error is swallowed, so an unreachable or missing node is treated the same way
        // and leads to a create attempt.
        try {
            nodeEntity = baseSyncProject.getNodeDetail(dataWorksFolder, fileName, syncType, nodeType);
        } catch (Exception ignored) {
        }
        if (nodeEntity == null || nodeEntity.getFile() == null) {
            //create node
            createNode(baseSyncProject, summary);
            return;
        }
        // Double-checked locking on the shared controller: only the first task that finds an
        // existing node shows the dialog, and later tasks reuse the saved choice.
        if (!controller.isChosenSaved()) {
            synchronized (controller) {
                if (!controller.isChosenSaved()) {
                    String conflictMsg = String.format("DataWorks Node : [%s%s] already exists", dataWorksFolder, fileName);
                    controller.showConfirmMessage(nodeEntity.getFile(), virtualFile, conflictMsg);
                }
            }
        }
        // Cancelling in the dialog is honoured by every task that waited on the lock.
        if (controller.isCanceled()) {
            summary.increaseCanceledNum();
            return;
        }
        // A conflict option not listed here does nothing and counts nothing for this task.
        switch (controller.getConflictOption()) {
            case STOP:
                summary.increaseCanceledNum();
                break;
            case OVER_WRITE:
                updateNode(baseSyncProject, summary);
                break;
            case SKIP:
                summary.increaseSkippedNum();
                break;
        }
    }

    private void createNode(BaseSyncProject baseSyncProject, DataWorksSyncSummary dataWorksSyncSummary) {
        try {
            // The checkpoint is written only after the remote create returns, so a failed create
            // never records a link to a node that does not exist.
            baseSyncProject.createNode(dataWorksFolder, fileName, syncType, nodeType, fileContent);
            writeCheckPoint(baseSyncProject);
            dataWorksSyncSummary.increaseSuccessNum();
        } catch (Exception e) {
            //on this return code, retry once after a short delay
            if (e instanceof BaseSyncException
                    && "1201111046".equalsIgnoreCase(((BaseSyncException) e).getResultModel().getReturnCode())) {
                try {
                    Thread.sleep(1000);
                    baseSyncProject.createNode(dataWorksFolder, fileName, syncType, nodeType, fileContent);
                    writeCheckPoint(baseSyncProject);
                    dataWorksSyncSummary.increaseSuccessNum();
                } catch (Exception retryEx) {
                    StudioManager.getInstance().getStudioLogger()
                            .error(UploadTask.class, String.format("create node with retry failed, folder path: %s, file name: %s , node type: %s",
                                    dataWorksFolder, fileName, nodeType), retryEx);
                    //retry fail
                    dataWorksSyncSummary.addErrorMessage(StudioBundle.msg(
                            "odps.integrate.d2.sync.upload.createNode.error.message",
                            dataWorksFolder, fileName, retryEx.getMessage()));
                    dataWorksSyncSummary.increaseFailedNum();
                }
            } else {
                StudioManager.getInstance().getStudioLogger()
                        .error(UploadTask.class, String.format("create node failed, folder path: %s, file name: %s , node type: %s",
                                dataWorksFolder, fileName, nodeType), e);
                dataWorksSyncSummary.addErrorMessage(StudioBundle.msg(
                        "odps.integrate.d2.sync.upload.createNode.error.message",
                        dataWorksFolder, fileName, e.getMessage()));
                dataWorksSyncSummary.increaseFailedNum();
            }
        }
    }

    private void updateNode(BaseSyncProject baseSyncProject, DataWorksSyncSummary dataWorksSyncSummary) {
        try {
            // Success is counted before the checkpoint is written.
            baseSyncProject.updateNode(dataWorksFolder, fileName, syncType, nodeType, fileContent);
            dataWorksSyncSummary.increaseSuccessNum();
            writeCheckPoint(baseSyncProject);
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger()
                    .error(UploadTask.class, String.format("update node failed, folder path: %s, file name: %s , node type: %s",
                            dataWorksFolder, fileName, nodeType), e);
            dataWorksSyncSummary.addErrorMessage(StudioBundle.msg(
                    "odps.integrate.d2.sync.upload.updateNode.error.message",
                    dataWorksFolder, fileName, e.getMessage()));
            dataWorksSyncSummary.increaseFailedNum();
        }
    }

    /**
     * Public, so a caller can also record the checkpoint. It does nothing unless the controller
     * has auto-save turned on, and it records the remote folder, name, sync type and node type
     * against virtualFile.
     */
    public void writeCheckPoint(BaseSyncProject baseSyncProject) {
        if (!controller.isAutoSaveCheckPoint()) {
            return;
        }
        DataWorksIntegrationUtil.writeCheckPoint(virtualFile, DataWorksIntegrationUtil.BASE_CHECK_POINT, baseSyncProject, nodeType,
                syncType, dataWorksFolder, fileName);
    }


}
