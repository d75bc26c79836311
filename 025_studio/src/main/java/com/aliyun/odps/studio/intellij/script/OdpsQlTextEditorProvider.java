/*
 * Supplies the IDE editor for odps script source files by wrapping the platform's PSI-aware text
 * editor in OdpsQlTextEditor. The provider accepts a file only when ConfigUtil treats it as a
 * script source and the delegate provider also accepts it. It builds the delegate's text editor
 * and hands it to the wrapper, which puts a toolbar above the text component. The toolbar holds
 * the script actions, a session status label when one applies, and a hyperlink that binds the file
 * to an odps project. Nearly every FileEditor and TextEditor call is forwarded unchanged to the
 * wrapped editor, so state, modification tracking and navigation behave as in a plain text editor.
 * The static lastSelectedFile lets selectNotify count script-editor usage only when the selected
 * file changes, and disposeEditor resets it.
 */
package com.aliyun.odps.studio.intellij.script;

import com.aliyun.odps.Odps;
import com.aliyun.odps.Session;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.control.StudioAction;
import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.ui.StudioUI;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.control.ActionAdapter;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.script.action.CreateInteractiveQueryAction;
import com.aliyun.odps.studio.intellij.script.action.SwitchCompilerMajorVersionAction;
import com.aliyun.odps.studio.intellij.script.action.SwitchCompilerModeAction;
import com.aliyun.odps.studio.intellij.script.action.SwitchRunTypeAction;
import com.aliyun.odps.studio.intellij.script.action.SwitchTypeSystemAction;
import com.aliyun.odps.studio.job.odps.OdpsEx;
import com.aliyun.odps.studio.job.odps.util.OdpsExUtil;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProjects;
import com.aliyun.odps.studio.script.InteractiveQueryUtil;
import com.aliyun.odps.studio.script.OdpsQlEditorToolbar;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorGutterComponentEx;
import com.intellij.openapi.fileEditor.AsyncFileEditorProvider;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.FileEditorStateLevel;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.EditorWindow;
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.pom.Navigatable;
import com.intellij.remoteServer.util.TooltipUtil;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBList;
import com.intellij.util.FileContentUtilCore;
import com.intellij.util.ui.PlatformColors;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Being DumbAware lets the platform open this editor while indexes are still being built, so
 * nothing here may rely on index-based services.
 */
public class OdpsQlTextEditorProvider implements AsyncFileEditorProvider, DumbAware {
    /**
     * Last file seen selected by any OdpsQlTextEditor. Because it is static it is shared across
     * all instances and projects. It is reset to null whenever any editor is disposed, so the next
     * selection always counts as a change.
     */
    private static VirtualFile lastSelectedFile;
    @NotNull
    private final PsiAwareTextEditorProvider myProvider = new PsiAwareTextEditorProvider();

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile file) {
        // Both checks must pass, so a script file the delegate rejects falls back to whatever
        // other editor the platform offers.
        return ConfigUtil.isSourceOdpsScriptFile(project, file) && myProvider.accept(project, file);
    }

    @NotNull
    @Override
    public FileEditorState readState(@NotNull Element sourceElement, @NotNull Project project, @NotNull VirtualFile file) {
        return myProvider.readState(sourceElement, project, file);
    }

    @Override
    public void writeState(@NotNull FileEditorState state, @NotNull Project project, @NotNull Element targetElement) {
        myProvider.writeState(state, project, targetElement);
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull final Project project, @NotNull final VirtualFile file) {
        // Synchronous creation reuses the async builder and runs build at once on the calling
        // thread, so both paths produce the same wrapper.
        return createEditorAsync(project, file).build();
    }

    @NotNull
    @Override
    public Builder createEditorAsync(@NotNull Project project, @NotNull VirtualFile file) {
        // Creation is deferred until build is called. The delegate's editor is created first and
        // cast to TextEditor, because the wrapper forwards TextEditor calls to it.
        return new AsyncFileEditorProvider.Builder() {
            @Override
            public FileEditor build() {
                TextEditor textEditor = (TextEditor) myProvider.createEditor(project, file);
                return new OdpsQlTextEditor(project, file, textEditor);
            }
        };
    }

    @Override
    public void disposeEditor(@NotNull FileEditor editor) {
        // Clearing the shared field means the next selectNotify counts usage even when the same
        // file is selected again after any editor closes.
        lastSelectedFile = null;
        myProvider.disposeEditor(editor);
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        // Fixed id under which the platform tells this editor apart from other editors of the same
        // file.
        return "OdpsQlEditor";
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // HIDE_DEFAULT_EDITOR keeps the platform's default text editor from showing as a second
        // tab next to this one.
        return FileEditorPolicy.HIDE_DEFAULT_EDITOR;
    }

    /**
     * TextEditor that shows the delegate's text component under a script toolbar and forwards the
     * editor contract to the delegate. Only the component, selection statistics and getName differ
     * from the delegate.
     */
    static public class OdpsQlTextEditor extends UserDataHolderBase implements TextEditor {
        @NotNull
        private final Project project;
        @NotNull
        private final VirtualFile virtualFile;
        @NotNull
        private final TextEditor textEditor;
        /**
         * Built once in the constructor and returned by getComponent; never rebuilt, so toolbar
         * contents reflect settings and bindings at creation time.
         */
        @NotNull
        private final JComponent myComponent;
        // The odps project selected in UI
        private HyperlinkLabel projectLabel;

        public OdpsQlTextEditor(Project project,
                                VirtualFile virtualFile,
                                TextEditor textEditor) {
            this.project = project;
            this.virtualFile = virtualFile;
            this.textEditor = textEditor;
            // createComponent reads project, virtualFile and textEditor, so it must run after the
            // three assignments above.
            myComponent = createComponent();
        }

        @NotNull
        private JComponent createComponent() {
            // Repeats the provider's check. A file that no longer counts as a script gets the bare
            // text component, with no toolbar and no project label.
            if (!ConfigUtil.isSourceOdpsScriptFile(project, virtualFile)) {
                return textEditor.getComponent();
            }
            // 获取工具栏
            JComponent textEditorComponent = textEditor.getComponent();
            textEditorComponent.setVisible(true);
            // A non-null session id bound to the file marks it as an interactive query. It decides
            // both the toolbar contents and whether a session label is shown.
            String sessionId = CompilerSettingUtil.readSessionIdFromVirtualFile(virtualFile);
            final ActionToolbar toolbar = buildToolbar(textEditorComponent, sessionId != null);
            projectLabel = buildOdpsProjectChooser(virtualFile, textEditorComponent);
            JComponent toolTip = null;
            // The encoding warning is built only when the project's default charset differs from
            // UTF-8, compared case-insensitively; otherwise a null tooltip is passed to the
            // toolbar.
            if (!"UTF-8".equalsIgnoreCase(EncodingProjectManager.getInstance(project).getDefaultCharsetName())) {
                toolTip = TooltipUtil.createTooltip(StudioBundle.msg("settings.project.encoding"));
            }
            // The gutter's whitespace separator offset is passed to OdpsQlEditorToolbar as its
            // spacing value.
            final int spacing = ((EditorGutterComponentEx) textEditor.getEditor().getGutter()).getWhitespaceSeparatorOffset();
            JComponent leftComponent = null;
            if (sessionId != null) {
                boolean sessionRunning = false;
                // The session is checked once, while the component is built. Any Throwable on this
                // path only logs a warning and leaves sessionRunning false, which selects the
                // cancelled icon.
                try {
                    StudioOdpsProject odpsProject = ConfigUtil.getFileOdpsProject(project, virtualFile);
                    Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess(), false);
                    InteractiveQueryUtil.useSession(odps, sessionId);
                    sessionRunning = true;
                } catch (Throwable t) {
                    StudioManager.getInstance().getStudioLogger().warn(OdpsQlTextEditorProvider.class,
                            "use session failed: " + t.getMessage());
                }
                // The icon itself holds the session state. The click handler below compares it
                // with the running icon to decide between stopping and re-attaching.
                Icon icon = sessionRunning ? StudioManager.icons().STATUS_RUNNING()
                        : StudioManager.icons().STATUS_CANCELLED();
                String attachSession = CompilerSettingUtil.readAttachSessionFromVirtualFile(virtualFile);
                // The label shows the attach-session name when it is not blank, else the literal
                // text "session".
                String sessionTxt = StringUtil.isNotBlank(attachSession) ? attachSession : "session";
                JLabel flag = new JLabel(sessionTxt, icon, SwingConstants.LEFT);
                flag.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        StudioUI ui = StudioUIManager.getInstance().getUI();
                        // When the icon is the running one, a click offers to stop the session;
                        // otherwise it offers a re-attach, but only when an attach-session name is
                        // set.
                        if (StudioManager.icons().STATUS_RUNNING().equals(flag.getIcon())) {
                            if (ui.getConfirmation(StudioBundle.msg("odps.sql.toolbar.stopSession", sessionId))) {
                                try {
                                    StudioOdpsProject odpsProject = ConfigUtil.getFileOdpsProject(project, virtualFile);
                                    OdpsEx odps = OdpsExUtil.getOdpsEx(odpsProject, false);
                                    InteractiveQueryUtil.stopSession(odps, sessionId);
                                    // After a successful stop, both file bindings are overwritten
                                    // with empty strings and the label is hidden. A failed stop
                                    // leaves bindings and label unchanged and reports the error.
                                    CompilerSettingUtil.bindSessionIdToVirtualFile(virtualFile, "");
                                    CompilerSettingUtil.bindAttachSessionToVirtualFile(virtualFile, "");
                                    flag.setVisible(false);
                                } catch (Throwable t) {
                                    ui.logErrorAndNotice(OdpsQlTextEditorProvider.class,
                                            "stop session failed:" + sessionId, t);
                                }
                            }
                        } else {
                            if (StringUtil.isNotBlank(attachSession)
                                    && ui.getConfirmation(StudioBundle.msg("odps.sql.toolbar.reAttachSession",
                                    attachSession))) {
                                // Re-attaching runs as a cancellable background task, because
                                // waiting for the session is handed the task's progress indicator
                                // and may take long.
                                ProgressManager.getInstance().run(new Task.Backgroundable(
                                        project, "re attach session " + attachSession, true) {
                                    @Override
                                    public void run(@NotNull ProgressIndicator progressIndicator) {
                                        try {
                                            StudioOdpsProject odpsProject = ConfigUtil.getFileOdpsProject(project, virtualFile);
                                            Session session = InteractiveQueryUtil
                                                    .attachSession(odpsProject, attachSession);
                                            boolean running =
                                                    CreateInteractiveQueryAction
                                                            .waitSessionRunning(session.getInstance(),
                                                                    progressIndicator);
                                            // Only a running session rebinds the file to the new
                                            // instance id and restores the running icon, so the
                                            // next click offers a stop. Otherwise the icon stays
                                            // cancelled and the old binding is kept.
                                            if (running) {
                                                CompilerSettingUtil.bindSessionIdToVirtualFile(virtualFile,
                                                        session.getInstance().getId());
                                                flag.setIcon(StudioManager.icons().STATUS_RUNNING());
                                            }
                                        } catch (Throwable t) {
                                            StudioUIManager.getInstance().getUI().logErrorAndNotice(
                                                    OdpsQlTextEditorProvider.class,
                                                    "re attach session " + attachSession + " failed", t);
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                // The session label is the toolbar's left component only for files with a session
                // id; for other files null is passed.
                leftComponent = flag;
            }
            OdpsQlEditorToolbar myToolbar = new OdpsQlEditorToolbar(spacing, leftComponent,
                    toolbar.getComponent(),
                    projectLabel,
                    toolTip, UIUtil.CONTRAST_BORDER_COLOR);
            // BorderLayout puts the toolbar in NORTH and the editor in CENTER, so the editor takes
            // all remaining space.
            JPanel result = new JPanel(new BorderLayout());
            result.add(myToolbar, BorderLayout.NORTH);
            result.add(textEditorComponent, BorderLayout.CENTER);
            return result;
        }

        /**
         * Looks up registered actions by id and builds the per-file switch actions bound to
         * virtualFile. Groups are added in this order: switches, separator, sync meta, macro,
         * compile, run, separator, then the optional D2 sync, open console and SQL history
         * actions.
         */
        private ActionToolbar buildToolbar(JComponent textEditorComponent, boolean isInteractiveQuery) {
            ActionManager actionManager = ActionManager.getInstance();
            AnAction syncMetaAction = actionManager.getAction("SyncOdpsQLMeta");
            AnAction specifyMacroAction = actionManager.getAction("SpecifyOdpsQLScriptMacro");
            AnAction compileAction = actionManager.getAction("CompileOdpsQLScript");
            AnAction runAction = actionManager.getAction("RunOdpsQLScript");
            AnAction syncToD2 = actionManager.getAction("SyncNodeToD2");
            AnAction sqlHistoryAction = actionManager.getAction("SqlHistory");
            AnAction switchCompilerModeAction = new SwitchCompilerModeAction(virtualFile);
            AnAction switchTypeSystemAction = new SwitchTypeSystemAction(virtualFile);
            AnAction switchRunTypeAction = new SwitchRunTypeAction(virtualFile);
            AnAction switchMajorVersionAction = new SwitchCompilerMajorVersionAction(virtualFile);
            DefaultActionGroup group = new DefaultActionGroup();
            // The compiler mode switch is left out for interactive query files, so only type
            // system and major version switches remain in the first group.
            if (!isInteractiveQuery) {
                group.add(switchCompilerModeAction);
            }
            group.add(switchTypeSystemAction);
            group.add(switchMajorVersionAction);
            group.addSeparator();
            group.add(syncMetaAction);
            group.add(specifyMacroAction);
            group.add(compileAction);
            group.add(runAction);
            group.addSeparator();
            // Settings are read only when the toolbar is built, so an editor already open keeps
            // its actions after the setting changes.
            if (StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isSyncD2Enabled()) {
                group.add(syncToD2);
            }
            // add the ProjectExplorer's open console action
            ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(project);
            if (projectExplorer != null) {
                Action openConsole = projectExplorer.getOpenConsoleAction();
                openConsole.putValue(StudioAction.ODPS_PROJECT_KEY, ConfigUtil.getFileOdpsProject(project, virtualFile));
                AnAction openConsoleAction = ActionAdapter.createAction(openConsole);
                group.add(openConsoleAction);
            }
            // The history action is added only while recording of SQL history is enabled in the
            // submit settings.
            if (StudioSettingsManager.getInstance().getStudioSettings().scriptSubmitSettings.recordSqlHistory) {
                group.add(sqlHistoryAction);
            }
            final ActionToolbar actionToolBar = ActionManager.getInstance().createActionToolbar("OdpsQl.Editor.Toolbar",
                    group,
                    true);
            // Setting the target component makes the toolbar actions take their data context from
            // the text editor component rather than from the toolbar.
            actionToolBar.setTargetComponent(textEditorComponent);
            return actionToolBar;
        }

        /**
         * The label shows the bound project's name, or a prompt to set one when the file has none.
         * A click either starts adding a new project, when no service projects exist, or opens a
         * list popup for choosing one.
         */
        private HyperlinkLabel buildOdpsProjectChooser(final VirtualFile virtualFile, final JComponent editorComponent) {
            StudioOdpsProject odpsProject = ConfigUtil.getFileOdpsProject(project, virtualFile);
            String labelText;
            if (odpsProject == null) {
                labelText = StudioBundle.msg("odps.sql.toolbar.project.set");
            } else {
                labelText = odpsProject.getProjectName();
            }
            HyperlinkLabel label = new HyperlinkLabel(labelText, PlatformColors.BLUE, UIUtil.getToolTipBackground(),
                    PlatformColors.BLUE);
            label.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                protected void hyperlinkActivated(HyperlinkEvent e) {
                    StudioOdpsProjects projects = StudioManager.getInstance().getStudioOdpsProjects();
                    ServiceProject[] serviceProjects = projects.getServiceProjects().toArray(new ServiceProject[0]);
                    // With no service projects at all, the explorer's add-project flow runs, and
                    // its result is bound to the file when it finishes.
                    if (serviceProjects.length == 0) {
                        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(project);
                        projectExplorer.addNewProject(new AsyncFinishListener<StudioOdpsProject>() {
                            @Override
                            public void taskFinished(StudioOdpsProject result) {
                                // The binding is made in the callback itself. The label updates
                                // and the reparse are deferred to the event dispatch thread
                                // through invokeLater, since Swing components must be touched
                                // there.
                                CompilerSettingUtil.bindOdpsProjectToVirtualFile(virtualFile, result);
                                Application application = ApplicationManager.getApplication();
                                application.invokeLater(() -> {
                                    label.setHyperlinkText(result.getProjectName());
                                    label.setToolTipText(result.getServiceProject().toString());
                                    FileContentUtilCore.reparseFiles(virtualFile);
                                });
                            }

                            @Override
                            public void taskError(Exception e) {
                            }
                        });
                    } else {
                        JBList jbList = new JBList(serviceProjects);
                        // The file's current binding is preselected and scrolled into view, so the
                        // popup opens on the project in use.
                        StudioOdpsProject odpsProject = ConfigUtil.getFileOdpsProject(project, virtualFile);
                        if (odpsProject != null) {
                            jbList.setSelectedValue(odpsProject.getServiceProject(), true);
                        }
                        JBPopup listPopup = JBPopupFactory.getInstance().createListPopupBuilder(jbList)
                                .setItemChoosenCallback(
                                        () -> {
                                            Object selectedValue = jbList.getSelectedValue();
                                            // The instanceof check also skips the case where
                                            // nothing is selected and getSelectedValue returns
                                            // null.
                                            if (selectedValue instanceof ServiceProject) {
                                                // The chosen service project is mapped back to its
                                                // StudioOdpsProject. The file is then bound to it
                                                // and reparsed so its content is analysed again
                                                // under the new binding.
                                                StudioOdpsProject selectOdpsProject = projects.get((ServiceProject) selectedValue);
                                                CompilerSettingUtil.bindOdpsProjectToVirtualFile(virtualFile,
                                                        selectOdpsProject);
                                                FileContentUtilCore.reparseFiles(virtualFile);
                                                label.setHyperlinkText(((ServiceProject) selectedValue).getProjectName());
                                                label.setToolTipText(selectedValue.toString());
                                                jbList.removeAll();
                                            }
                                        }).createPopup();
                        // Place the popup at the top of the editor, kept within its right edge
                        Point location = MouseInfo.getPointerInfo().getLocation();
                        if (editorComponent != null && editorComponent.isShowing()) {
                            Rectangle visibleRect = editorComponent.getVisibleRect();
                            visibleRect.setLocation(editorComponent.getLocationOnScreen());
                            Dimension dimension = listPopup.getContent().getPreferredSize();
                            location.setLocation(Math.min(location.x,
                                    visibleRect.x + visibleRect.width - dimension.width), visibleRect.y);
                        }
                        listPopup.show(RelativePoint.fromScreen(location));
                    }
                }
            });
            // The tooltip with the service project is set only when the file was bound while the
            // label was built; later choices set it in the handlers above.
            if (odpsProject != null) {
                label.setToolTipText(odpsProject.getServiceProject().toString());
            }
            return label;
        }

        public String getSelectedText() {
            // Returns the editor's selected text, or null when nothing is selected, per the
            // platform's selection model.
            return textEditor.getEditor().getSelectionModel().getSelectedText();
        }

        @NotNull
        @Override
        public String getName() {
            // Fixed name "text", the label the platform can show for this editor next to others of
            // the same file.
            return "text";
        }

        @Override
        @NotNull
        public JComponent getComponent() {
            // For non-script files this is the delegate's own component; otherwise it is the panel
            // holding the toolbar and the editor.
            return myComponent;
        }

        @Override
        @Nullable
        public JComponent getPreferredFocusedComponent() {
            return textEditor.getPreferredFocusedComponent();
        }

        @Override
        @NotNull
        public FileEditorState getState(@NotNull FileEditorStateLevel level) {
            // State is fully delegated, matching the provider's readState and writeState, so caret
            // and scroll restore as in a plain text editor.
            return textEditor.getState(level);
        }

        @Override
        public void setState(@NotNull FileEditorState state) {
            textEditor.setState(state);
        }

        @Override
        public boolean isModified() {
            return textEditor.isModified();
        }

        @Override
        public boolean isValid() {
            return textEditor.isValid();
        }

        @Override
        public void selectNotify() {
            // Casts the manager to FileEditorManagerImpl to reach the current window. Usage is
            // counted only when the window's selected file differs by reference from the shared
            // lastSelectedFile. Example: selecting A, A, B, A records three uses.
            EditorWindow editorWindow = ((FileEditorManagerImpl) FileEditorManager.getInstance(project)).getCurrentWindow();
            if (editorWindow != null) {
                VirtualFile selectedFile = editorWindow.getSelectedFile();
                if (lastSelectedFile != selectedFile) {
                    lastSelectedFile = selectedFile;
                    ModuleStatisticsManager.getInstance().triggerModuleUsed(
                            ModuleType.STUDIO_PROJECT_USE_SCRIPT_EDITOR);
                }
            }
            // The delegate is always notified, whether or not usage was counted, and only after
            // the check.
            textEditor.selectNotify();
        }

        @Override
        public void deselectNotify() {
            textEditor.deselectNotify();
        }

        @Override
        public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
            textEditor.addPropertyChangeListener(listener);
        }

        @Override
        public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
            textEditor.removePropertyChangeListener(listener);
        }

        @Nullable
        @Override
        public BackgroundEditorHighlighter getBackgroundHighlighter() {
            return textEditor.getBackgroundHighlighter();
        }

        @Nullable
        @Override
        public FileEditorLocation getCurrentLocation() {
            return textEditor.getCurrentLocation();
        }

        @Nullable
        @Override
        public StructureViewBuilder getStructureViewBuilder() {
            return textEditor.getStructureViewBuilder();
        }

        @Override
        public void dispose() {
            // Disposes the wrapped editor through Disposer, which also disposes anything
            // registered under it. The wrapper itself holds nothing else to release.
            Disposer.dispose(textEditor);
        }

        @NotNull
        @Override
        public Editor getEditor() {
            return textEditor.getEditor();
        }

        @Override
        public boolean canNavigateTo(@NotNull Navigatable navigatable) {
            return textEditor.canNavigateTo(navigatable);
        }

        @Override
        public void navigateTo(@NotNull Navigatable navigatable) {
            textEditor.navigateTo(navigatable);
        }

        /**
         * Returns the file this wrapper was built for; the action classes get the same file
         * through their constructors.
         */
        public VirtualFile getVirtualFile() {
            return virtualFile;
        }
    }
}
