package com.aliyun.odps.studio.intellij.integration.base.diff;

import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.ui.DiffDialog;
import com.intellij.diff.DiffContentFactory;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.project.Project;

/**
 * Side-by-side diff with the base content on the left and the studio content on the right, each
 * under its own title.
 */
public class BaseDiffDialog extends DiffDialog {

    /**
     * The dialog title always comes from the bundle, whatever content is shown.
     */
    private String dialogTitle = StudioBundle.msg("odps.integrate.d2.sync.diff.dialog.title");

    private Project project;

    private String baseContent;
    private String baseContentTitle;
    private String studioContent;
    private String studioContentTitle;

    public BaseDiffDialog(Project project, String baseContent, String baseContentTitle,
                          String studioContent, String studioContentTitle) {
        this.project = project;
        this.baseContent = baseContent;
        this.studioContent = studioContent;
        this.baseContentTitle = baseContentTitle;
        this.studioContentTitle = studioContentTitle;
    }

    @Override
    public DiffRequest getDiffRequest() {
        // Left and right order decides which side each title labels, so it must follow the order
        // of the titles passed in below.
        DocumentContent leftDiffContent = createContent(baseContent);
        DocumentContent rightDiffContent = createContent(studioContent);
        SimpleDiffRequest diffRequest = new SimpleDiffRequest(dialogTitle, leftDiffContent, rightDiffContent,
                baseContentTitle, studioContentTitle);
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
