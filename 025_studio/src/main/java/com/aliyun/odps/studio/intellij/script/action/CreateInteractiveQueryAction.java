/*
 * Offers an internal-only action that creates an interactive-query script after starting a new
 * session or attaching to an existing one. actionPerformed shows a dialog whose OK handler closes
 * it and then runs a cancellable background task. That task starts or attaches the session and
 * polls it through waitSessionRunning until it is running, fails or is canceled. Only when the
 * wait ends without cancellation is createAndOpenFile queued on the UI thread, where it creates
 * the file from a template, binds the project, session id, attached session name and script submit
 * mode to it, and opens it in the editor.
 */
package com.aliyun.odps.studio.intellij.script.action;

import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Session;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.IntelliJStudioBundle;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.script.CreateInteractiveQueryPanel;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.script.InteractiveQueryUtil;
import com.intellij.ide.IdeView;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

public class CreateInteractiveQueryAction extends AnAction {

    private static final String TEMPLATE_NAME = "MaxCompute Interactive Query.osql";
    /**
     * Localized progress titles chosen by whether the dialog asks for a new session; the chosen
     * one also prefixes the failure message logged by the background task.
     */
    private static final String CREATE_SESSION = IntelliJStudioBundle.get(
            "action.CreateOdpsInteractiveQuery.createSession");
    private static final String ATTACH_SESSION = IntelliJStudioBundle.get(
            "action.CreateOdpsInteractiveQuery.attachSession");

    public CreateInteractiveQueryAction() {
        super(
                IntelliJStudioBundle.get("action.CreateOdpsInteractiveQuery.text"),
                IntelliJStudioBundle.get("action.CreateOdpsInteractiveQuery.description"),
                Icons.SQL_FILE);
    }

    @Override
    public void actionPerformed(AnActionEvent anActionEvent) {
        // Returns early unless the same conditions that make the action visible hold; this also
        // guarantees an IDE view with exactly one directory, which the [0] lookup below relies on.
        if (!isAvailable(anActionEvent)) {
            return;
        }
        ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.STUDIO_PROJECT_NEW_ODPS_INTERACTIVE_QUERY);

        IdeView ideView = LangDataKeys.IDE_VIEW.getData(anActionEvent.getDataContext());
        PsiDirectory directory = ideView.getDirectories()[0];
        Project project = anActionEvent.getProject();
        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(project);
        CreateInteractiveQueryPanel createSessionPanel = new CreateInteractiveQueryPanel(projectExplorer);
        DialogBuilder dialog = new DialogBuilder();
        dialog.title(StudioBundle.msg("odps.sql.interactiveQuery.dialogTitle"))
              .centerPanel(createSessionPanel);
        dialog.setOkOperation(() -> {
            // While checkValid fails, returning without closing keeps the dialog open for
            // corrections.
            if (!createSessionPanel.checkValid()) {
                return;
            }
            // The dialog is closed before the session work starts, so the wait for the session
            // happens in the background instead of inside the dialog.
            dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
            // start session
            String indicateMsg = createSessionPanel.isCreateSession() ? CREATE_SESSION : ATTACH_SESSION;
            // The third argument makes the task cancellable; canceling ends the polling in
            // waitSessionRunning, which then stops the instance.
            ProgressManager.getInstance().run(new Task.Backgroundable(project, indicateMsg, true) {
                @Override
                public void run(ProgressIndicator progressIndicator) {
                    // Declared outside the try so the catch block can put the instance id, if one
                    // was obtained, into the error message.
                    Session session = null;
                    try {
                        if (createSessionPanel.isCreateSession()) {
                            session = InteractiveQueryUtil.startSession(
                                    createSessionPanel.getStudioOdpsProject(),
                                    createSessionPanel.getSessionName(),
                                    createSessionPanel.getWorkerCount(),
                                    createSessionPanel.getWorkerMemory(),
                                    createSessionPanel.getScriptSettings()
                            );
                        } else {
                            session = InteractiveQueryUtil.attachSession(
                                    createSessionPanel.getStudioOdpsProject(),
                                    createSessionPanel.getExistSession());
                        }
                        // The boolean result is not consulted: cancellation is checked again right
                        // after, and failures arrive as exceptions handled by the catch below.
                        waitSessionRunning(session.getInstance(), progressIndicator);
                        if (!progressIndicator.isCanceled()) {
                            String sessionId = session.getInstance().getId();
                            // Null when a new session was created, otherwise the name of the
                            // session attached to; this value is bound to the new file.
                            String attachSessionName = createSessionPanel.isCreateSession() ? null : createSessionPanel.getExistSession();
                            // File creation and opening an editor run on the UI thread through
                            // invokeLater rather than on this background thread, as the IntelliJ
                            // platform expects for such changes.
                            ApplicationManager.getApplication().invokeLater(() -> {
                                createAndOpenFile(
                                        project,
                                        directory,
                                        createSessionPanel.getStudioOdpsProject(),
                                        createSessionPanel.getFileName(),
                                        sessionId,
                                        attachSessionName
                                );
                            });
                        }
                    } catch (Throwable t) {
                        // Falls back to an empty id when the failure came before a session or its
                        // instance existed.
                        String id = (session == null || session.getInstance() == null) ? "" : session.getInstance().getId();
                        StudioUIManager.getInstance().getUI().logErrorAndNotice(CreateInteractiveQueryAction.class, indicateMsg + " " + id + " failed", t);
                    }
                }
            });
        });
        dialog.setHelpId(StudioHelpManagerImpl.HelpID.CREATE_SCRIPT_FILE.getHelpId());
        dialog.show();
    }

    /**
     * Polls the instance's sub-query status every 3 seconds until it reports status 2 (returns
     * true), status 4 (throws with the result text), or the instance is terminated (throws with
     * its status and id). A missing response or status makes checkTaskStatus inspect the task
     * instead; any other status only updates the progress text with id, status and result. The
     * loop ends normally only when the indicator is canceled; the instance is then stopped and
     * false is returned.
     */
    public static boolean waitSessionRunning(Instance instance, ProgressIndicator progressIndicator) throws Exception {
        while (!progressIndicator.isCanceled()) {
            Session.SubQueryResponse response = InteractiveQueryUtil.getQueryStatus(instance);
            if (response == null || response.status == null) {
                InteractiveQueryUtil.checkTaskStatus(instance);
            } else if (response.status == 2) {
                return true;
            } else if (response.status == 4) {
                throw new OdpsException("FAILED: " + response.result);
            } else if (instance.isTerminated()) {
                throw new OdpsException(
                        String.format("Session is terminated, status: %s, instanceId: %s", instance.getStatus(),
                                instance.getId()));
            } else {
                progressIndicator.setText2(IntelliJStudioBundle.get("action.CreateOdpsInteractiveQuery.waitSessionRunning",
                        instance.getId(), response.status, response.result));
            }
            //noinspection BusyWait
            Thread.sleep(3000);
        }
        // Reached only through cancellation, since every other exit from the loop returns or
        // throws; stopping the instance ends the session the user gave up waiting for.
        if (progressIndicator.isCanceled()) {
            instance.stop();
        }
        return false;
    }

    @Override
    public void update(AnActionEvent e) {
        // Hidden first so that any early return leaves the action invisible; it is shown with the
        // SQL icon only when isAvailable holds.
        e.getPresentation().setVisible(false);
        if (!isAvailable(e)) {
            return;
        }
        e.getPresentation().setIcon(Icons.SQL_FILE);
        e.getPresentation().setVisible(true);
    }

    /**
     * Runs on the UI thread after the session is running. A null result from template creation
     * skips binding and opening. Failures are logged rather than rethrown, since the dialog has
     * already closed by then.
     */
    private void createAndOpenFile(Project project, PsiDirectory directory, StudioOdpsProject odpsProject,
                                   String fileName, String sessionId,
                                   String attachSessionName) {
        try {
            FileTemplate template = FileTemplateManager.getInstance(project).getCodeTemplate(TEMPLATE_NAME);
            PsiElement newPsiFile = FileTemplateUtil.createFromTemplate(
                    template,
                    fileName,
                    FileTemplateManager.getInstance(project).getDefaultProperties(),
                    directory);
            if (newPsiFile != null) {
                VirtualFile virtualFile = newPsiFile.getContainingFile().getVirtualFile();
                // The project, session id, attached session name (null for a new session) and
                // SCRIPT submit mode are bound to the file before it is opened, so the editor
                // starts with these settings in place.
                CompilerSettingUtil.bindOdpsProjectToVirtualFile(virtualFile, odpsProject);
                CompilerSettingUtil.bindSessionIdToVirtualFile(virtualFile, sessionId);
                CompilerSettingUtil.bindAttachSessionToVirtualFile(virtualFile, attachSessionName);
                CompilerSettingUtil.bindCompilerModeToVirtualFile(virtualFile, CompilerSettings.SubmitMode.SCRIPT);

                FileEditorManager.getInstance(project).openFile(virtualFile, true);
            }
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(CreateInteractiveQueryAction.class, "createAndOpenFile fail", e);
        }
    }

    private boolean isAvailable(AnActionEvent e) {
        // The file-action checks apply only when the internal setting is on; otherwise this action
        // is never available.
        if (StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isInternal()) {
            return CreateOdpsFileAction.isAvailable(e);
        } else {
            return false;
        }
    }

}
