/*
 * Runs uploads of local IDE files to DataWorks and downloads from it as tasks on a shared thread
 * pool, keeps each task's future, and lets callers block in waitSession until all tasks finish.
 * Each task is given this controller, so it can read the shared summary, the conflict choice and
 * the cancel state. showConfirmMessage shows a conflict dialog on the Swing event thread and
 * blocks the calling thread until the user's answer is stored in the volatile fields. Schedule
 * every task before calling waitSession, because it reads the future list only once.
 */
package com.aliyun.odps.studio.intellij.integration.base.sync;

import com.google.common.collect.Lists;

import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.FileConflictPanel;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.ChildFile;
import com.aliyun.odps.studio.integration.base.entity.DataWorksSyncSummary;
import com.aliyun.odps.studio.integration.base.entity.NodeConflictOption;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.intellij.component.model.MockVirtualFile;
import com.aliyun.odps.studio.intellij.integration.base.diff.BaseDiffDialog;
import com.aliyun.odps.studio.intellij.integration.base.sync.task.DownloadTask;
import com.aliyun.odps.studio.intellij.integration.base.sync.task.UploadTask;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.StampedLock;

import javax.swing.AbstractAction;

public class DataWorksTransferController {
    /**
     * One pool is shared by every controller and by both uploads and downloads. The work queue is
     * unbounded, so the pool never grows past its 10 core threads; any further tasks wait in the
     * queue.
     */
    private final static ExecutorService EXECUTOR = new ThreadPoolExecutor(10,
            50,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue(),
            new ThreadFactoryBuilder().setNameFormat("DataWorks-upload-%d").build());
    /**
     * Diff titles longer than this are cut to this many characters and then get "..." appended.
     */
    private final static int TITLE_MAX_LENGTH = 70;
    /**
     * The calling thread takes the write lock and the event thread releases it after the dialog
     * closes. StampedLock is not tied to a thread, so a different thread may unlock it. The answer
     * goes in conflictOption, which is volatile because the event thread writes it and worker
     * threads read it.
     */
    private final StampedLock UI_LOCK = new StampedLock();
    //view entity
    private volatile NodeConflictOption conflictOption;
    /**
     * True when the user asked to reuse the last answer, and also after Cancel.
     */
    private volatile boolean isChosenSaved = false;

    /**
     * Only the async methods add to this list, and waitSession then waits on all of it.
     */
    private List<CompletableFuture> completableFutures = Lists.newArrayList();
    /**
     * Returned by the sync and wait methods. waitSession sets its total to the number of scheduled
     * tasks.
     */
    private DataWorksSyncSummary dataWorksSyncSummary = new DataWorksSyncSummary();
    private Project project;
    private BaseSyncProject baseSyncProject;
    private ProgressIndicator progressIndicator;
    private boolean autoSaveCheckPoint = true;

    /**
     * With no progress indicator, only a STOP answer makes isCanceled true.
     */
    public DataWorksTransferController(Project project, BaseSyncProject baseSyncProject, boolean autoSaveCheckPoint) {
        this(project, baseSyncProject, null, autoSaveCheckPoint);
    }

    public DataWorksTransferController(Project project, BaseSyncProject baseSyncProject,
                                       ProgressIndicator progressIndicator,
                                       boolean autoSaveCheckPoint) {
        this.project = project;
        this.baseSyncProject = baseSyncProject;
        this.progressIndicator = progressIndicator;
        this.autoSaveCheckPoint = autoSaveCheckPoint;
    }

    public void asyncUploadToDataWorks(VirtualFile virtualFile, String fileName,
                                       String dataWorksFolder,
                                       BaseSyncService.SyncType syncType,
                                       NodeType nodeType) {
        // Missing files and directories return quietly, add no future and are left out of the
        // total.
        if (virtualFile == null || (!virtualFile.exists()) || virtualFile.isDirectory()) {
            return;
        }

        // The name is the file name without its extension. For "query.sql" the text ".sql" is
        // found at index 5, so the name is "query". If "." plus the extension is not in the name,
        // the whole name is used.
        if (StringUtil.isBlank(fileName)) {
            if (virtualFile.getName().lastIndexOf("." + virtualFile.getExtension()) != -1) {
                fileName = virtualFile.getName()
                        .substring(0, virtualFile.getName().lastIndexOf("." + virtualFile.getExtension()));
            } else {
                fileName = virtualFile.getName();
            }
        }
        UploadTask task;

        // The text is read on the calling thread before the task is scheduled. A file with no
        // document is skipped, like a missing one.
        String fileContent = getFileContent(virtualFile);
        if (fileContent == null) {
            return;
        }
        task = new UploadTask(this,
                dataWorksFolder,
                virtualFile,
                fileName,
                fileContent,
                syncType,
                nodeType);
        // If the task throws, its future completes exceptionally and waitSession rethrows the
        // error.
        CompletableFuture completableFuture = CompletableFuture.runAsync(task, EXECUTOR);
        completableFutures.add(completableFuture);
    }

    /**
     * Waits on every scheduled future, including ones added by earlier async calls, and returns
     * the shared summary.
     */
    public DataWorksSyncSummary syncUploadToDataWorks(VirtualFile virtualFile, String fileName,
                                                      String dataWorksFolder,
                                                      BaseSyncService.SyncType syncType,
                                                      NodeType nodeType) throws Exception {
        asyncUploadToDataWorks(virtualFile, fileName, dataWorksFolder, syncType, nodeType);
        waitSession();
        return dataWorksSyncSummary;
    }

    public void asyncDownloadFromDataWorks(String localDirector, String dataWorksFolder, String dataWorksFileName,
                                           BaseSyncService.SyncType syncType,
                                           NodeType nodeType) {
        DownloadTask task = new DownloadTask(this,
                localDirector,
                dataWorksFolder,
                dataWorksFileName,
                syncType,
                nodeType);
        CompletableFuture completableFuture = CompletableFuture.runAsync(task, EXECUTOR);
        completableFutures.add(completableFuture);
    }


    /**
     * Runs under a read action. A MockVirtualFile gives its own text. Other files use their IDE
     * document, which includes unsaved edits; the result is null when there is no document.
     */
    private String getFileContent(VirtualFile virtualFile) {
        return ReadAction
                .compute(() -> {
                    if (virtualFile instanceof MockVirtualFile) {
                        return ((MockVirtualFile) virtualFile).getText();
                    }
                    Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
                    if (document == null) {
                        return null;
                    }
                    return document.getText();
                });
    }

    /**
     * Blocks the caller until the user answers. It must not be called on the event thread: the
     * second writeLock would wait for a release that is queued behind it.
     */
    public void showConfirmMessage(ChildFile dataWorksNode, VirtualFile studioFile, String conflictMessage) {
        // The lock is taken before the dialog is posted, so the wait at the end cannot pass before
        // the dialog has run.
        long stamp = UI_LOCK.writeLock();
        EventQueue.invokeLater(() -> {
            FileConflictPanel fileConflictPanel = new FileConflictPanel(conflictMessage);
            DialogBuilder dialog = new DialogBuilder()
                    .centerPanel(fileConflictPanel)
                    .title(StudioBundle.msg("odps.integrate.d2.sync.file.conflict.title"));
            NodeType nodeType = NodeType.getNodeTypeById(dataWorksNode.getFileType());
            // The Diff button is added only when there is a local file and the node's type is
            // known and is a development node.
            if (studioFile != null && nodeType != null && nodeType.isDevNode()) {
                dialog.addAction(new AbstractAction(StudioBundle.msg("odps.integrate.d2.sync.diff.dialog.button")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        //add diff action
                        String baseContentTitle =
                                StudioBundle.msg("odps.integrate.d2.sync.diff.dialog.base.title",
                                        dataWorksNode.getFileName(),
                                        dataWorksNode.getAbsolutePath()
                                );
                        String studioContentTitle =
                                StudioBundle.msg("odps.integrate.d2.sync.diff.dialog.studio.title",
                                        studioFile.getName(),
                                        studioFile.getPath()
                                );

                        // An 85-character title becomes its first 70 characters plus "...", which
                        // is 73 characters.
                        if (baseContentTitle.length() > TITLE_MAX_LENGTH) {
                            baseContentTitle = baseContentTitle.substring(0, TITLE_MAX_LENGTH) + "...";
                        }

                        if (studioContentTitle.length() > TITLE_MAX_LENGTH) {
                            studioContentTitle = studioContentTitle.substring(0, TITLE_MAX_LENGTH) + "...";
                        }

                        // Compares the DataWorks node content with the local file's text as it is
                        // now.
                        BaseDiffDialog diffDialog =
                                new BaseDiffDialog(
                                        DataWorksTransferController.this.project, dataWorksNode.getContent(),
                                        baseContentTitle, getFileContent(studioFile),
                                        studioContentTitle);
                        diffDialog.show();
                    }
                });
            }
            dialog.addOkAction();
            dialog.addCancelAction();
            //set fileConflictPanel's value
            //if the user clicked cancel button
            //fileConflictPanel will not store the value
            //so we use conflict option view entity to save choice value
            if (dialog.showAndGet()) {
                if (fileConflictPanel.isOverrideFile()) {
                    conflictOption = NodeConflictOption.OVER_WRITE;
                } else {
                    conflictOption = NodeConflictOption.SKIP;
                }
                isChosenSaved = fileConflictPanel.isSavedChoose();
            } else {
                // Cancel stops the whole session. The answer is marked saved so it applies to any
                // later conflicts.
                conflictOption = NodeConflictOption.STOP;
                isChosenSaved = true;
            }
            // The lock is released only after both fields are written, so the waiting thread sees
            // the new values.
            UI_LOCK.unlockWrite(stamp);

        });

        //this thread can't be interrupt
        long stamp2 = UI_LOCK.writeLock();
        // The writeLock above waits until the event thread has released the dialog's lock. It is
        // freed at once, because it serves only to wait.
        UI_LOCK.unlock(stamp2);
    }

    public DataWorksSyncSummary waitSession() throws Exception {
        // Must not run on the event thread, since it blocks.
        assert !EventQueue.isDispatchThread();
        // allOf completes when every future is done. get throws ExecutionException if any task
        // failed.
        CompletableFuture allFuture = CompletableFuture.allOf(completableFutures.toArray(new CompletableFuture[0]));
        allFuture.get();
        // Counts only scheduled tasks. A file skipped at the start never adds a future.
        dataWorksSyncSummary.setTotalNum(completableFutures.size());
        return dataWorksSyncSummary;
    }

    /**
     * True after a STOP answer or when the optional progress indicator has been cancelled.
     */
    public boolean isCanceled() {
        return conflictOption == NodeConflictOption.STOP
                || (progressIndicator != null && progressIndicator.isCanceled());
    }

    public NodeConflictOption getConflictOption() {
        return conflictOption;
    }

    public DataWorksSyncSummary getDataWorksSyncSummary() {
        return dataWorksSyncSummary;
    }

    public BaseSyncProject getBaseSyncProject() {
        return baseSyncProject;
    }

    public boolean isChosenSaved() {
        return isChosenSaved;
    }

    public boolean isAutoSaveCheckPoint() {
        return autoSaveCheckPoint;
    }
}
