/*
 * Sends the text of a local file to a node in a remote base sync project, either creating the node
 * or, after the user confirms, overwriting it. syncNode reads the file text, then inside a
 * RemoteProxy task either creates the node or fetches its detail and opens a confirmation dialog.
 * That dialog can open a read-only diff of both contents or, on OK, run the update through an
 * async listener. Success shows a notification with a browser link and saves a checkpoint record
 * on the local file; failure shows an error notification. Any preMsg set beforehand is prefixed to
 * either notification.
 */
package com.aliyun.odps.studio.intellij.integration.base.diff;

import com.aliyun.odps.compiler.function.NotNull;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.RemoteProxy;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.entity.BaseNodeEntity;
import com.aliyun.odps.studio.integration.base.entity.BaseSavedRecord;
import com.aliyun.odps.studio.integration.base.entity.BaseSyncProject;
import com.aliyun.odps.studio.integration.base.entity.ChildFile;
import com.aliyun.odps.studio.integration.base.entity.NodeType;
import com.aliyun.odps.studio.integration.base.service.BaseSyncService;
import com.aliyun.odps.studio.intellij.component.model.MockVirtualFile;
import com.aliyun.odps.studio.intellij.integration.base.SyncBaseNodePanel;
import com.aliyun.odps.studio.intellij.integration.base.sync.SyncNodeToBaseAction;
import com.google.common.collect.Lists;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class SyncNodeToBaseController {

    /**
     * Prefix of the link built in syncSuccess; the encoded nodepath query, a '#' and the project's
     * app id are appended to it.
     */
    private static final String D2_BASE_URL = "http://studio-sync.example/index.html?";
    private BaseSyncProject targetProject;
    private Project project;
    private VirtualFile localFile;
    private String targetFolderName;
    private String targetFileName;
    private NodeType nodeType;
    /**
     * Set from isChooseFolder; true takes the create path and the create message keys, false takes
     * the fetch-confirm-update path and the update keys.
     */
    private boolean isCreate;
    private BaseSyncService.SyncType syncType;
    /**
     * Filled only on the update path in syncNode; the diff button in the confirmation dialog reads
     * its name, path and content.
     */
    private ChildFile baseFile = null;
    /**
     * Diff titles longer than this are cut to 70 characters plus "...", so an 85-character title
     * becomes 73 characters.
     */
    private static final int TITLE_MAX_LENGTH = 70;
    private String preMsg;

    public SyncNodeToBaseController(@NotNull SyncBaseNodePanel syncBaseNodePanel, Project project, VirtualFile virtualFile) {
        // Only the first node type from the panel's list is used; an empty list makes get(0)
        // throw.
        this(project, virtualFile, syncBaseNodePanel.getSelectedBaseProject(), syncBaseNodePanel.getTargetFolder(),
             syncBaseNodePanel.getTargetFileName(), syncBaseNodePanel.getNodeTypes().get(0), syncBaseNodePanel.getSyncType(),
             syncBaseNodePanel.isChooseFolder());

    }

    public SyncNodeToBaseController(Project project, VirtualFile virtualFile, BaseSyncProject baseSyncProject,
                                    String targetFolder, String targetFile, NodeType nodeType, BaseSyncService.SyncType syncType, boolean isChooseFolder) {
        this.project = project;
        this.localFile = virtualFile;
        this.targetProject = baseSyncProject;
        this.targetFolderName = targetFolder;
        this.targetFileName = targetFile;
        this.nodeType = nodeType;
        this.syncType = syncType;
        this.isCreate = isChooseFolder;
    }

    public void syncNode() {
        // The text is read on the calling thread before the remote task starts, so the create path
        // sends the file as it was at this call.
        String content = getFileContent();
        RemoteProxy.syncBaseNode(() -> {
            try {
                if(isCreate) {
                    targetProject.createNode(targetFolderName, targetFileName, syncType, nodeType, content);
                    syncSuccess();
                }
                else {
                    // Update path: nothing is written yet; the existing node is fetched so its
                    // file can feed the diff, and the write waits for OK in the confirmation
                    // dialog.
                    BaseNodeEntity fileEntity = targetProject.getNodeDetail(targetFolderName, targetFileName, syncType, nodeType);
                    baseFile = fileEntity.getFile();
                    showConfirmDialog();
                }
            }
            catch(Exception e) {
                // Any exception from either path, thrown inside the task, turns into a failure
                // notification carrying its message.
                syncFailed(e.getMessage());
            }
        });
    }

    private void syncSuccess() {
        // The same string is passed as a message argument and as the link listener key in
        // showNotification, so both uses must stay equal.
        String jumpToD2 = "jumpToD2";
        String msg = StudioBundle.msg("odps.integrate.d2.sync.node.create.success", NodeType.getNodePath(nodeType), targetFileName, jumpToD2);
        if(!isCreate) {
            msg = StudioBundle.msg("odps.integrate.d2.sync.node.update.success", NodeType.getNodePath(nodeType), targetFileName, jumpToD2);
        }
        List<BasicNameValuePair> parameters = Lists.newArrayList();
        // Folder and file names are joined with no separator added, so folder "etl/" and file
        // "job" give the value "etl/job" before encoding.
        parameters.add(new BasicNameValuePair("nodepath", targetFolderName + targetFileName));
        String encodedParameters = URLEncodedUtils.format(parameters, "UTF-8");
        String url = D2_BASE_URL + encodedParameters + "#" + targetProject.getAppId();
        showNotification(msg, jumpToD2, url, true);

        // After every success, on both paths, the chosen target is stored on the local file
        // through writeCheckPoint.
        BaseSavedRecord lastUsedRecord = new BaseSavedRecord();
        lastUsedRecord.setAccessAkAccount(targetProject.getBaseAccount().getName());
        lastUsedRecord.setBaseProjectID(targetProject.getProjectId());
        lastUsedRecord.setNodeType(nodeType);
        lastUsedRecord.setTargetFolder(targetFolderName);
        lastUsedRecord.setTargetFile(targetFileName);
        lastUsedRecord.setSyncType(syncType);
        SyncNodeToBaseAction.writeCheckPoint(localFile, lastUsedRecord);

    }

    private void syncFailed(String errorMsg) {
        // The failure key matches the path taken: create by default, replaced by the update key
        // when isCreate is false.
        String msg = StudioBundle.msg("odps.integrate.d2.sync.node.create.failed", NodeType.getNodePath(nodeType), targetFileName, errorMsg);
        if(!isCreate) {
            msg = StudioBundle.msg("odps.integrate.d2.sync.node.update.failed", NodeType.getNodePath(nodeType), targetFileName, errorMsg);
        }
        showNotification(msg, null, null,false);
    }

    private void showNotification(String message, String hyperlink, String url, boolean success) {
        // The prefix is added to every notification, success or failure, joined by a newline.
        if(preMsg != null) {
            message = preMsg + "\n" + message;
        }
        Map<String, StudioUI.StudioNotificationsListener> notificationMap = null;
        // Only success passes a hyperlink; on failure the listener map stays null.
        if(hyperlink != null) {
            notificationMap = new HashMap<>();
            notificationMap.put(hyperlink, () -> {
                try {
                    // Without desktop browse support the link only logs a warning; any error while
                    // opening is logged, not rethrown.
                    if (Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().browse(new URI(url));
                    } else {
                        StudioManager.getInstance().getStudioLogger().warn(SyncNodeToBaseAction.class, "not support browser to jump to d2");
                    }
                } catch (Exception e) {
                    StudioManager.getInstance().getStudioLogger().warn(SyncNodeToBaseAction.class, String.format("Open d2 url :[%s] failed.", D2_BASE_URL), e);
                }
            });
        }
        if(success) {
            StudioUIManager.getInstance().getUI().showInfoNotification("Success", message, notificationMap);
        }
        else {
            StudioUIManager.getInstance().getUI().showErrorNotification("Failed", message, notificationMap);
        }
    }

    public void showConfirmDialog() {
        // The dialog is built and shown on the application's UI thread via invokeLater, since
        // syncNode calls this from inside a RemoteProxy task.
        ApplicationManager.getApplication().invokeLater(() -> {
           DialogBuilder dialogBuilder = createConfirmDialog();
           dialogBuilder.setOkOperation(() -> {
               // The dialog is closed before the update starts, and the text is read again here so
               // the update sends what the file holds when OK is pressed, not syncNode's earlier
               // copy.
               dialogBuilder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
               String content = getFileContent();
               RemoteProxy.updateBaseNode(targetProject, targetFolderName, targetFileName, syncType, nodeType, content, new AsyncFinishListener<Void>() {

                   @Override
                   public void taskFinished(Void result) {
                       syncSuccess();
                   }

                   public void taskError(Exception e) {
                       syncFailed(e.getMessage());
                   }
               });
           });
           dialogBuilder.show();
        });
    }

    private DialogBuilder createConfirmDialog() {
        JComponent confirmMessage = createConfirmMessage();
        DialogBuilder confirmDialog = new DialogBuilder()
            .centerPanel(confirmMessage)
            .title(StudioBundle.msg("odps.integrate.d2.sync.update.confirm.title"));
        // Extra button: it closes the confirmation with the cancel code and opens a diff of the
        // fetched node content against the local file, passing this controller along.
        confirmDialog.addAction(new AbstractAction(StudioBundle.msg("odps.integrate.d2.sync.diff.dialog.button")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                confirmDialog.getDialogWrapper().close(DialogWrapper.CANCEL_EXIT_CODE);
                String baseContentTitle = StudioBundle.msg("odps.integrate.d2.sync.diff.dialog.base.title", baseFile.getFileName(), baseFile.getAbsolutePath());
                String studioContentTitle = StudioBundle.msg("odps.integrate.d2.sync.diff.dialog.studio.title", localFile.getName(), localFile.getPath());
                if (baseContentTitle.length() > TITLE_MAX_LENGTH) {
                    baseContentTitle = baseContentTitle.substring(0, TITLE_MAX_LENGTH) + "...";
                }
                if (studioContentTitle.length() > TITLE_MAX_LENGTH) {
                    studioContentTitle = studioContentTitle.substring(0, TITLE_MAX_LENGTH) + "...";
                }
                BaseDiffDialog diffDialog =
                        new BaseDiffDialog(baseFile.getContent(), baseContentTitle, localFile, studioContentTitle, SyncNodeToBaseController.this);
                // Both sides of the diff are set read-only.
                diffDialog.setContentsReadOnly(new boolean[]{true, true});
                diffDialog.show();
            }
        });
        confirmDialog.addOkAction();
        confirmDialog.addCancelAction();
        return confirmDialog;
    }

    private JComponent createConfirmMessage() {
        JPanel jPanel = new JPanel(new GridBagLayout());
        // Column 0 holds labels and column 1 the values: rows 0 and 1 show the local file name and
        // path, row 2 spans both columns with the override text, and rows 3 and 4 show the target
        // name and its folder plus file path.
        addItem(jPanel, new JLabel(StudioBundle.msg("odps.integrate.d2.sync.diff.dialog.message.localFile")),
                0, 0, 1, 1, 5, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addItem(jPanel, createTextArea(localFile.getName(), 16),
                1, 0, 1, 1, 5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        addItem(jPanel, createTextArea("(" + localFile.getCanonicalPath() + ")", 14),
                1,  1, 2, 1, 1, 5, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        addItem(jPanel, createTextArea(StudioBundle.msg("odps.integrate.d2.sync.diff.dialog.message.override"), 16),
                0, 2, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        addItem(jPanel, new JLabel(StudioBundle.msg("odps.integrate.d2.sync.diff.dialog.message.d2Script")),
                0, 3, 1, 1, 5, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
        addItem(jPanel, createTextArea(targetFileName, 16),
                1, 3, 1, 1, 5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        addItem(jPanel, createTextArea("(" + targetFolderName + targetFileName + ")", 14),
                1, 4, 2, 1, 1, 5, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
        return jPanel;
    }

    /**
     * Returns a non-editable, transparent, borderless text area that wraps at word boundaries,
     * used in place of a label so long names and paths can wrap.
     */
    public JComponent createTextArea(String message, int fontSize) {
        JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setOpaque(false);
        textArea.setBorder(null);
        // A fully transparent colour together with setOpaque(false) lets the panel's background
        // show through.
        textArea.setBackground(new Color(0, 0, 0, 0));
        textArea.setColumns(50);
        textArea.setFont(new Font("SansSerif", Font.PLAIN, fontSize));
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setText(message);
        return textArea;
    }

    private void addItem(JPanel p, JComponent c, int x, int y,
                         int width, int height, int top, int bottom, int align, int fill) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = x;
        gc.gridy = y;
        gc.gridwidth = width;
        gc.gridheight = height;
        // Every cell gets the same weights, so extra space is shared evenly; the top and bottom
        // insets come from the arguments while left and right are fixed at 5.
        gc.weightx = 100.0;
        gc.weighty = 100.0;
        gc.insets = new Insets(top, 5, bottom, 5);
        gc.anchor = align;
        gc.fill = fill;
        p.add(c, gc);
    }

    private String getFileContent() {
        // A MockVirtualFile supplies its text directly; any other file is read through its
        // document in FileDocumentManager.
        if(localFile instanceof MockVirtualFile) {
            return ((MockVirtualFile)localFile).getText();
        }
        Document	document = FileDocumentManager.getInstance().getDocument(localFile);
        return document.getText();
    }

    public Project getProject() {
        return project;
    }

    /**
     * Takes effect only for notifications shown after it is set, so it must be called before
     * syncNode or the confirmed update finishes.
     */
    public void setPreMsg(String preMsg) {
        this.preMsg = preMsg;
    }
}
