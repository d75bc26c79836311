/*
 * Static helpers that the job explorer UI uses to act on job instances: remote debugging, fetching
 * logs, showing tables, building logview URLs, cancelling and saving jobs, plus toolbar actions,
 * splitter toggles and in-memory JSON and text editors. Instance operations branch on the instance
 * kind. An SdkInstance has its server work run as a background task through StudioTaskManager,
 * while an AbstractOfflineInstanceEx, a job opened locally, gets a notice instead. Editors come
 * from one shared PsiAwareTextEditorProvider and are tagged with their virtual file under
 * STUDIO_VIRTUAL_FILE so that getEditorVirtualFile can recover it. Editors must be released
 * through disposeEditor, which showEditorDialog does when OK is pressed.
 */
package com.aliyun.odps.studio.intellij.job.manager;

import com.aliyun.odps.LogType;
import com.aliyun.odps.studio.component.control.BackgroundTaskAdapter;
import com.aliyun.odps.studio.component.control.ProgressIndicator;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioTaskManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.component.util.TeslaUtil;
import com.aliyun.odps.studio.debugger.LogIdDecoder;
import com.aliyun.odps.studio.debugger.LogIdFormatException;
import com.aliyun.odps.studio.ide.StudioLogger;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.ide.StudioDataKeys;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.intellij.ide.debugger.OdpsRemoteManager;
import com.aliyun.odps.studio.job.detail.InstanceDebugUpdater;
import com.aliyun.odps.studio.job.info.InstanceQueueInfo;
import com.aliyun.odps.studio.job.info.InstanceTransfer;
import com.aliyun.odps.studio.job.odps.AbstractOfflineInstanceEx;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;
import com.aliyun.odps.studio.job.odps.server.SdkInstance;
import com.aliyun.odps.studio.job.runner.CancelInstanceRunner;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.odps.Endpoint;
import com.aliyun.odps.studio.project.odps.OdpsProjectAccess;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.icons.AllIcons;
import com.intellij.ide.BrowserUtil;
import com.intellij.ide.actions.ShowFilePathAction;
import com.intellij.json.JsonLanguage;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.util.ui.PlatformColors;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstanceService {
    private static final StudioLogger LOG = StudioManager.getInstance().getStudioLogger();
    private static final StudioUI UIUtils = StudioUIManager.getInstance().getUI();

    /**
     * One shared provider both creates and disposes editors, so disposeEditor expects editors
     * built by createEditor.
     */
    private static final PsiAwareTextEditorProvider provider = new PsiAwareTextEditorProvider();

    public static void debugFuxiInstance(Project project, InstanceEx instance, String vertexId) {
        // Only an SdkInstance carries a server instance to attach a debugger to; other kinds
        // return without any message.
        if (!(instance instanceof SdkInstance)) {
            return;
        }
        try {
            SdkInstance inst= (SdkInstance) instance;
            // The vertex id is decoded by LogIdDecoder, an existing run configuration is reused or
            // a new one is created, and then it is started.
            RunnerAndConfigurationSettings settings =
                OdpsRemoteManager.findOrCreateRunConfiguration(project,inst.getInstance(),
                    LogIdDecoder.parseVertexInfo(vertexId));
            OdpsRemoteManager.start(project, settings);
        } catch (LogIdFormatException e) {
            LOG.error(InstanceService.class, "Fail to show debug configuration dialog.", e);
        }
    }

    public static void asyncUpdateDebugProfileInfo(Project project, InstanceEx instanceEx, LogType logType, String logId,
                                                   InstanceDebugUpdater source) {
        if (instanceEx instanceof AbstractOfflineInstanceEx) {
            // An offline job has no server to query, so the updater gets an informational message
            // immediately on the calling thread.
            source.updateUIData(logType, StudioBundle.msg("jobExplorerView.info.openFromLocal.info"));
        } else if (instanceEx instanceof SdkInstance) {
            SdkInstance sdkInstance = (SdkInstance) instanceEx;
            String title = String.format("get %s for %s", logType, instanceEx.getId());
            // The log fetch runs in the background, and the result reaches the UI through the
            // source updater rather than through a return value.
            StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter(title) {
                @Override
                public void run(ProgressIndicator progressIndicator) {
                    sdkInstance.getLogOfFuxiInstance(logType, logId, source);
                }
            });
        }
    }

    public static void showTableDetail(Project project, String tableInfo,
                                       Set<String> partitions, StudioOdpsProject odpsProject) {
        // Splits on a literal dot (escaped because split takes a regex): "proj.tbl" gives project
        // "proj" and table "tbl", while "tbl" or "a.b.c" falls to the else branch with a null
        // project and the whole string as the table.
        String[] projectAndTable = tableInfo.split("\\.");
        List<String> parList = null;
        if (null != partitions) {
            // Partitions are copied into a list and sorted so the detail view gets a stable order;
            // null partitions stay null.
            parList = new ArrayList<>(partitions);
            Collections.sort(parList);
        }
        if (projectAndTable != null && projectAndTable.length == 2) {
            new OpenTableDetail(project,
                projectAndTable[0], projectAndTable[1], parList)
                .showTableDetail(odpsProject);
        } else {
            new OpenTableDetail(project,
                null, tableInfo, parList)
                .showTableDetail(odpsProject);
        }
    }

    public static void openJobQueue(InstanceQueueInfo queueInfo) {
        // Opens only for an internal production endpoint that has quota info; otherwise the call
        // does nothing.
        if (null != queueInfo && Endpoint.isInternalProd(queueInfo.getEndpoint()) && queueInfo.hasQuotaInfo()) {
            ModuleStatisticsManager.getInstance()
                    .triggerModuleUsed(ModuleType.JOB_EXPLORER_OPEN_JOB_QUEUE_DETAIL);
            BrowserUtil.browse(
                    TeslaUtil.getJobQueueUrl(queueInfo.getClusterName(),
                            queueInfo.getQuotaGroupId(), queueInfo.getProjectName())
            );
        }
    }

    public static AnAction buildCopyLogviewAction(final InstanceEx e, final OdpsProjectAccess defaultProject) {
        return new AnAction("Copy logview URL to clipboard", "Copy logview URL to clipboard",
            StudioManager.icons().COPY_LINK()) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
                InstanceService.copyLogviewToClipboard(e, defaultProject);
            }
        };
    }

    public static AnAction buildOpenLogviewAction(final InstanceEx e, final OdpsProjectAccess defaultProject) {
        return new AnAction("Open In Browser", "Open Instance Detail In Browser.",
            StudioManager.icons().OPEN_IN_BROWSER()) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
                ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.JOB_EXPLORER_OPEN_IN_BROWSER);
                openLogview(e, defaultProject);
            }
        };
    }

    public static void openLogview(final InstanceEx instanceEx, final OdpsProjectAccess defaultProject) {
        // Generating the URL is done inside a background task, and the result is opened or
        // reported from that task.
        StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter("Generating logview url") {
            @Override
            public void run(ProgressIndicator progressIndicator) {
                try {
                    String logview = OdpsUtil.generateLogview(instanceEx, defaultProject);
                    // Without desktop support the URL is shown in an info message so the user can
                    // still copy it.
                    if (Desktop.isDesktopSupported()) {
                        InstanceUtil.openUrl(logview);
                    } else {
                        InstanceService.LOG.warn(InstanceService.class, "open in browser not supported!");
                        InstanceService.UIUtils.showInfoMessage(
                                StudioBundle.msg("jobExplorerView.logview.openInBrowser.notSupport.msg", logview),
                                StudioBundle.msg("JobExplorerView.openInBrowser.notSupported.title")
                        );
                    }
                } catch (StudioOdpsException | IOException e) {
                    // Failures are both logged and shown to the user together with the exception
                    // message.
                    InstanceService.LOG.error(InstanceService.class, "Generate logview url failed!", e);
                    InstanceService.UIUtils.showErrorMessage(StudioBundle.msg(
                        "jobExplorerView.logview.generator.errMsg", e.getMessage()), "Error");
                }
            }
        });
    }

    public static void copyLogviewToClipboard(final InstanceEx instanceEx, final OdpsProjectAccess defaultProject) {
        StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter("Generating logview url") {
            @Override
            public void run(ProgressIndicator progressIndicator) {
                try {
                    String logview = OdpsUtil.generateLogview(instanceEx, defaultProject);
                    StringSelection stringSelection = new StringSelection(logview);
                    // The StringSelection is passed as both contents and clipboard owner.
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
                } catch (StudioOdpsException | IOException e) {
                    InstanceService.LOG.error(InstanceService.class, "Generate logview url failed!", e);
                    InstanceService.UIUtils.showErrorMessage(StudioBundle.msg(
                        "jobExplorerView.logview.generator.errMsg", e.getMessage()), "Error");
                }
            }
        });
    }

    public static void cancelInstance(final InstanceEx ie) {
        // A locally opened job cannot be cancelled, so the user is warned before any confirmation
        // is requested.
        if (ie instanceof AbstractOfflineInstanceEx) {
            StudioUIManager.getInstance().getUI().showWarnNotifications(
                "Warning", StudioBundle.msg("jobExploreView.cancel.invalid.msg"), null, null);
            return;
        }
        // Declining the confirmation returns without cancelling.
        if (!UIUtils.getConfirmation(StudioBundle.msg("jobExplorerView.cancel.dialog.confirm"))) {
            return;
        }
        // The cancel request runs in the background only for an SdkInstance.
        if (ie instanceof SdkInstance) {
            StudioTaskManager.getInstance().runBackgroundTask(
                new BackgroundTaskAdapter("cancel instance " + ie.getId()) {
                    @Override
                    public void run(ProgressIndicator progressIndicator) {
                        new CancelInstanceRunner(ie).call();
                    }
                });
        }
    }

    public static AnAction buildSaveJobAction(final InstanceEx instanceEx) {
        return new AnAction("Save", "Save job locally", StudioManager.icons().SAVE()) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
                ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.JOB_EXPLORER_SAVE_JOB);
                saveJob(instanceEx);
            }
        };
    }

    public static AnAction buildLeftArrowAction(final Splitter splitter) {
        // The proportion at build time is kept as the restore point; with an original of 0.3, a
        // click sets 0, and the left button restores 0.3 only when the proportion is at least
        // 0.99.
        final float originProportion = splitter.getProportion();
        return new AnAction("hide left", null, AllIcons.Duplicates.SendToTheLeft) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
                float proportion = splitter.getProportion();
                if (proportion >= 0.99) {
                    splitter.setProportion(originProportion);
                } else if (proportion > 0 && proportion < 0.99) {
                    splitter.setProportion(0);
                }
            }
        };
    }

    public static AnAction buildRightArrowAction(final Splitter splitter) {
        // Mirrors the left action: with an original of 0.3, a click sets 1, a proportion at or
        // below 0.01 is restored to 0.3, and any other value collapses the right side.
        final float originProportion = splitter.getProportion();
        return new AnAction("hide right", null, AllIcons.Duplicates.SendToTheRight) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
                float proportion = splitter.getProportion();
                if (proportion <= 0.01) {
                    splitter.setProportion(originProportion);
                } else if (proportion > 0.01) {
                    splitter.setProportion(1f);
                }
            }
        };
    }

    public static HyperlinkLabel buildTextLink(final @NotNull JobDiffPartner sourceJob, final @Nullable JobDiffPartner diffJob){
        // The label reads "text diff" when a partner job is given, but clicking it always calls
        // sourceJob.textView() either way.
        String title = diffJob==null?"text view":"text diff";
        HyperlinkLabel hyperlinkLabel = new HyperlinkLabel(title, PlatformColors.BLUE, UIUtil.getToolTipBackground(),
                PlatformColors.BLUE);
        hyperlinkLabel.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            protected void hyperlinkActivated(HyperlinkEvent e)
            {
                sourceJob.textView();
            }
        });
        return hyperlinkLabel;
    }

    public static void saveJob(InstanceEx ie) {
        // Only an SdkInstance can be saved; other kinds get a warning notification.
        if (ie instanceof SdkInstance) {
            StudioTaskManager.getInstance().runBackgroundTask(new BackgroundTaskAdapter("saving job...") {
                @Override
                public void run(ProgressIndicator progressIndicator) {
                    try {
                        // Writes the job under the directory from the general settings and returns
                        // the path that was written, which the notification link then opens.
                        String keptPath = InstanceTransfer.save(ie,
                            StudioSettingsManager.getInstance().getStudioSettings().generalSettings.jobPathDirector);
                        // The "localJob" key ties the notification's hyperlink to revealing the
                        // saved file.
                        Map<String, StudioUI.StudioNotificationsListener> listenerMap = new HashMap<>();
                        listenerMap.put("localJob", new StudioUI.StudioNotificationsListener(){
                            @Override
                            public void doHyperLinkEvent() {
                                ShowFilePathAction.openFile(new File(keptPath));
                            }
                        });
                        StudioUIManager
                            .getInstance()
                            .getUI().showInfoNotification("Success", StudioBundle
                            .msg("jobExplorerView.job.save.success", ie.getId()), listenerMap);
                    } catch (Exception e) {
                        StudioManager.getInstance().getStudioLogger()
                            .warn(InstanceService.class, StudioBundle.msg("jobExplorerView.job.save.fail", e.getMessage()), e);
                        StudioUIManager.getInstance().getUI()
                            .showErrorNotification("Error", StudioBundle.msg("jobExplorerView.job.save.fail", e.getMessage()), null);
                    }
                }
            });
        } else {
            StudioUIManager.getInstance().getUI().showWarnNotifications(
                "Warning", StudioBundle.msg("jobExplorerView.job.save.not.support"), null, null);
        }
    }

    public static VirtualFile createJsonFileByObject(String fileName, Object object){
        Project project = ConfigUtil.getCurrentProject();
        // Returns null when there is nothing to serialize or no current project.
        if (object == null || project == null){
            return null;
        }
        String str = InstanceUtil.GSON.toJson(object);

        // Builds an in-memory JSON PSI file from the GSON output and reformats it before returning
        // its virtual file.
        PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText(fileName, JsonLanguage.INSTANCE, str);

        formatFile(psiFile);

        return psiFile.getVirtualFile();
    }

    public static VirtualFile createTextFile(Project project, String fileName, String content){
        PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText(fileName, PlainTextLanguage.INSTANCE, content);
        return psiFile.getVirtualFile();
    }

    public static TextEditor createJsonEditor(Project project, String fileName, String content) {
        PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText(fileName, JsonLanguage.INSTANCE, content);
        // JSON editors are reformatted after creation.
        return createEditor(project, psiFile, true);
    }

    public static TextEditor createTextEditor(Project project, String fileName, String content) {
        PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText(fileName, PlainTextLanguage.INSTANCE, content);
        TextEditor editor = createEditor(project, psiFile, false);
        // Plain text editors are made read-only and are never reformatted.
        editor.getEditor().getDocument().setReadOnly(true);
        return editor;
    }

    public static TextEditor createEditor(Project project, PsiFile psiFile, boolean format){
        // The editor is created from the PSI file's virtual file first, and formatting is applied
        // afterwards only when requested.
        TextEditor editor = createEditor(project, psiFile.getVirtualFile());
        if (format) {
            formatFile(psiFile);
        }
        return editor;
    }

    private static void formatFile(PsiFile psiFile){
        CommandProcessor.getInstance().executeCommand(psiFile.getProject(), () -> {
            ApplicationManager.getApplication().runWriteAction(() -> {
                CodeStyleManager.getInstance(psiFile.getProject())
                        .reformatText(psiFile,
                                Collections.singletonList(psiFile.getTextRange())
                        );
            });
        }, "format " + psiFile.getName(), "MaxCompute");
    }

    public static TextEditor createEditor(Project project, VirtualFile virtualFile){
        // The provider's result is cast to TextEditor, and the virtual file is stored on it so
        // getEditorVirtualFile can find it later.
        TextEditor textEditor = (TextEditor) provider.createEditor(project, virtualFile);
        textEditor.putUserData(StudioDataKeys.STUDIO_VIRTUAL_FILE, virtualFile);
        return textEditor;
    }

    public static void disposeEditor(TextEditor editor) {
        // Skips null editors and already disposed editors, so a second call is harmless.
        if (editor != null && !editor.getEditor().isDisposed()) {
            provider.disposeEditor(editor);
        }
    }

    public static void switchTab(JBTabbedPane tabbedPane, String tabName){
        String curTab = getSelectedTabName(tabbedPane);
        // Returns early when the tab is already selected, so the selection is not set again.
        if (curTab != null && curTab.equals(tabName)){
            return;
        }

        // Selects the first tab whose title matches; with no match the current selection is left
        // unchanged.
        for (int i = 0; i < tabbedPane.getTabCount(); i ++){
            if (tabbedPane.getTitleAt(i).equals(tabName)) {
                tabbedPane.setSelectedIndex(i);
                break;
            }
        }
    }

    public static String getSelectedTabName(JBTabbedPane tabbedPane){
        int tabIndex = tabbedPane.getSelectedIndex();
        // JTabbedPane reports -1 when no tab is selected, which maps to null.
        if(tabIndex < 0){
            return null;
        }else {
            return tabbedPane.getTitleAt(tabIndex);
        }
    }

    public static void showEditorDialog(String title, TextEditor editor){
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        // The panel is fixed at 1000x500 for both its preferred and its maximum size.
        Dimension dimension = new Dimension(1000, 500);
        panel.setPreferredSize(dimension);
        panel.setMaximumSize(dimension);
        // add editor ui
        panel.add(editor.getComponent(), BorderLayout.CENTER);
        // show dialog and dispose editor after closing
        DialogBuilder dialog = new DialogBuilder().title(title).centerPanel(panel);
        // The default buttons are removed and only OK is kept, so the editor is disposed in the OK
        // operation before the dialog closes.
        dialog.removeAllActions();
        dialog.addOkAction();
        dialog.setOkOperation(() -> {
            disposeEditor(editor);
            dialog.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);
        });
        dialog.setHelpId(StudioHelpManagerImpl.HelpID.JOB_DETAIL.getHelpId());
        dialog.show();
    }

    public static VirtualFile getEditorVirtualFile(FileEditor editor){
        // Gives null both for a null editor and for an editor without the tag that createEditor
        // sets.
        return editor == null ? null : editor.getUserData(StudioDataKeys.STUDIO_VIRTUAL_FILE);
    }
}
