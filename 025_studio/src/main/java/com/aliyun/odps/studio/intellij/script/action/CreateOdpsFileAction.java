/*
 * Creates an ODPS SQL script from a code template in the single directory selected in the IDE,
 * after a dialog collects the file name and target ODPS project. The OK handler validates the
 * panel, creates the file, binds the chosen project to it and opens it, and closes the dialog only
 * on success. isAvailable decides both visibility and whether actionPerformed proceeds, and the
 * interactive-query action reuses it.
 */
package com.aliyun.odps.studio.intellij.script.action;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.script.CreateOdpsFilePanel;
import com.intellij.ide.IdeView;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

public class CreateOdpsFileAction extends AnAction {

    private static final String TEMPLATE_NAME = "MaxCompute Sql Script.osql";

    public CreateOdpsFileAction() {
        super(
                IntelliJStudioBundle.get("action.CreateOdpsFile.text"),
                IntelliJStudioBundle.get("action.CreateOdpsFile.description"),
                Icons.SQL_FILE);
    }

    @Override
    public void actionPerformed(AnActionEvent anActionEvent) {
        // Guarantees a non-null IDE view with exactly one directory, which the getDirectories()[0]
        // call in the OK handler depends on.
        if (!isAvailable(anActionEvent)) {
            return;
        }
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.STUDIO_PROJECT_NEW_ODPS_SCRIPT);

        IdeView ideView = LangDataKeys.IDE_VIEW.getData(anActionEvent.getDataContext());
        Project project = anActionEvent.getProject();
        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(project);
        CreateOdpsFilePanel createOdpsFilePanel = new CreateOdpsFilePanel(projectExplorer);
        DialogBuilder dialog = new DialogBuilder();
        dialog.title(StudioBundle.msg("odps.sql.project.createFile.dialogTitle"))
              .centerPanel(createOdpsFilePanel);
        dialog.setOkOperation(() -> {
            // Invalid input leaves the dialog open with nothing created.
            if (!createOdpsFilePanel.checkValid()) {
                return;
            }
            try {
                FileTemplate template = FileTemplateManager.getInstance(project).getCodeTemplate(TEMPLATE_NAME);
                PsiElement newPsiFile = FileTemplateUtil.createFromTemplate(
                        template,
                        createOdpsFilePanel.getFileName(),
                        FileTemplateManager.getInstance(project).getDefaultProperties(),
                        ideView.getDirectories()[0]);
                // A null result skips binding and opening, but the dialog still closes below.
                if (newPsiFile != null) {
                    VirtualFile virtualFile = newPsiFile.getContainingFile().getVirtualFile();
                    CompilerSettingUtil.bindOdpsProjectToVirtualFile(virtualFile, createOdpsFilePanel.getStudioOdpsProject());
                    FileEditorManager.getInstance(project).openFile(virtualFile, true);
                }
                // Closed only after creation succeeded; on an exception the dialog stays open and
                // shows the message so the user can change the input and try again.
                dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
            } catch (Exception e) {
                createOdpsFilePanel.setErrorMsg(e.getMessage());
                StudioManager.getInstance().getStudioLogger().error(CreateOdpsFileAction.class, "create odps script fail", e);
            }
        });
        dialog.setHelpId(StudioHelpManagerImpl.HelpID.CREATE_SCRIPT_FILE.getHelpId());
        dialog.show();
    }

    @Override
    public void update(AnActionEvent e) {
        // Hidden first so any early return leaves the action invisible.
        e.getPresentation().setVisible(false);
        if (!isAvailable(e)) {
            return;
        }
        e.getPresentation().setIcon(Icons.SQL_FILE);
        e.getPresentation().setVisible(true);
    }

    /**
     * True only when there is a project, an IDE view with exactly one selected directory, that
     * directory belongs to a module of the project, and the project has a project explorer. For
     * example, selecting two directories in the project view makes it false, as does a directory
     * outside every module.
     */
    public static boolean isAvailable(AnActionEvent action) {
        IdeView view = LangDataKeys.IDE_VIEW.getData(action.getDataContext());
        if (view == null || view.getDirectories().length != 1 || action.getProject() == null) {
            return false;
        }
        ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(action.getProject()).getFileIndex();
        Module module = projectFileIndex.getModuleForFile(view.getDirectories()[0].getVirtualFile());
        return module != null && ConfigUtil.getProjectExplorer(action.getProject()) != null;
    }

}
