/*
 * Shows a two-sided text diff inside a DiffDialog, with the base content on the left and the
 * studio content on the right, each under its own title. getDiffRequest builds a SimpleDiffRequest
 * from the stored strings and attaches the read-only flags given to setContentsReadOnly. When it
 * is built for a SyncNodeToBaseController, the dialog uses the controller's project, and after
 * super.show() returns it calls the controller's showConfirmDialog.
 */
package com.aliyun.odps.studio.intellij.integration.base.diff;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.ui.DiffDialog;
import com.intellij.diff.DiffContentFactory;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.diff.util.DiffUserDataKeys;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class BaseDiffDialog extends DiffDialog {

    /**
     * Title of every diff request this dialog builds, read from the bundle when the dialog is
     * created.
     */
    private String dialogTitle = StudioBundle.msg("odps.integrate.d2.sync.diff.dialog.title");

    private Project project;

    private String baseContent;
    private String baseContentTitle;
    private String studioContent;
    private String studioContentTitle;

    private SyncNodeToBaseController controller;
    /**
     * Left and right flags passed under FORCE_READ_ONLY_CONTENTS; it stays null until
     * setContentsReadOnly is called.
     */
    private boolean[] contentsReadOnly;

    public BaseDiffDialog(Project project, String baseContent, String baseContentTitle,
                          String studioContent, String studioContentTitle) {
        this.project = project;
        this.baseContent = baseContent;
        this.studioContent = studioContent;
        this.baseContentTitle = baseContentTitle;
        this.studioContentTitle = studioContentTitle;
    }

    /**
     * The base content against the text of a local script, for the sync controller of that
     * script: the dialog shows in the controller's project, and once it is closed the controller's
     * confirm dialog opens again.
     */
    public BaseDiffDialog(String baseContent, String baseContentTitle, VirtualFile studioFile,
                          String studioContentTitle, SyncNodeToBaseController controller) {
        // The studio side is the text of the file's document as FileDocumentManager holds it in
        // memory, so edits that are not yet saved are part of the diff.
        this(controller.getProject(), baseContent, baseContentTitle,
             FileDocumentManager.getInstance().getDocument(studioFile).getText(), studioContentTitle);
        this.controller = controller;
    }

    /**
     * Whether the left and the right content may not be edited in the diff.
     */
    public void setContentsReadOnly(boolean[] contentsReadOnly) {
        this.contentsReadOnly = contentsReadOnly;
    }

    @Override
    public void show() {
        super.show();
        // Only the controller-backed constructor sets controller, so a dialog from the plain
        // constructor just shows the diff.
        if (controller != null) {
            controller.showConfirmDialog();
        }
    }

    @Override
    public DiffRequest getDiffRequest() {
        // Each call makes new diff contents from the stored strings, so a request never shares
        // documents with an earlier one.
        DocumentContent leftDiffContent = createContent(baseContent);
        DocumentContent rightDiffContent = createContent(studioContent);
        SimpleDiffRequest diffRequest = new SimpleDiffRequest(dialogTitle, leftDiffContent, rightDiffContent,
                baseContentTitle, studioContentTitle);
        diffRequest.putUserData(DiffUserDataKeys.FORCE_READ_ONLY_CONTENTS, contentsReadOnly);
        return diffRequest;
    }

    @Override
    public Project getProject() {
        return project;
    }

    private DocumentContent createContent(String content) {
        return DiffContentFactory.getInstance().create(content);
    }
}
