/*
 * Adds a secondary editor tab to ODPS script files that compiles the script and draws its job plan
 * as a graph. Each time the tab is selected, selectNotify builds compile parameters, reads the
 * editor text and fills macro values, asking the user when any macro lacks a value. It then runs
 * compileForGraph under a synchronous progress dialog. compileForGraph turns the compiled output
 * into a data task, parses its plan into job graph data and hands either the graph or a message to
 * the shared view on the UI thread. The lastCompileCommand field acts as a cache between
 * selections: when it reports the same compile result, nothing is recompiled.
 */
package com.aliyun.odps.studio.intellij.script;

import alsario.odps.datatask.Datatask;

import com.aliyun.odps.compiler.explain.PotParser;
import com.aliyun.odps.compiler.explain.Stage;
import com.aliyun.odps.compiler.log.LogLevel;
import com.aliyun.odps.studio.compiler.CompileUtil;
import com.aliyun.odps.studio.compiler.StudioOdpsCompileResult;
import com.aliyun.odps.studio.compiler.StudioOdpsCompiler;
import com.aliyun.odps.studio.component.ui.SubmitExtraInfoPanel;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.InstanceUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.CompilerSettingUtil;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.ResourceEditorUtil;
import com.aliyun.odps.studio.intellij.ide.StudioHelpManagerImpl;
import com.aliyun.odps.studio.job.graph.PotGraphs;
import com.aliyun.odps.studio.job.graph.model.JobGraphData;
import com.aliyun.odps.studio.job.submit.StudioCompileCommand;
import com.google.gson.Gson;
import com.intellij.codeHighlighting.BackgroundEditorHighlighter;
import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorLocation;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.FileEditorStateLevel;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogBuilder;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.JComponent;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OdpsQlGraphEditorProvider implements FileEditorProvider {

    @Override
    public boolean accept(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        // Both checks must pass: the file must be a source ODPS script, and the stock PSI-aware
        // text editor must also be willing to open it.
        return ConfigUtil.isSourceOdpsScriptFile(project, virtualFile) &&
                new PsiAwareTextEditorProvider().accept(project, virtualFile);
    }

    @NotNull
    @Override
    public FileEditor createEditor(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        return new OdpsQlGraphFileEditor(project, virtualFile);
    }

    @Override
    public void disposeEditor(@NotNull FileEditor fileEditor) {
        // Goes through Disposer so the editor's own dispose runs, which in turn disposes the web
        // view.
        Disposer.dispose(fileEditor);
    }

    @NotNull
    @Override
    public FileEditorState readState(@NotNull Element element, @NotNull Project project, @NotNull VirtualFile virtualFile) {
        // The graph tab keeps no per-file state, so reading always yields the shared empty state
        // and writeState stores nothing.
        return FileEditorState.INSTANCE;
    }

    @Override
    public void writeState(@NotNull FileEditorState fileEditorState, @NotNull Project project, @NotNull Element element) {
    }

    @NotNull
    @Override
    public String getEditorTypeId() {
        return "OdpsQlGraph";
    }

    @NotNull
    @Override
    public FileEditorPolicy getPolicy() {
        // The graph opens as an extra tab after the normal text editor rather than replacing it.
        return FileEditorPolicy.PLACE_AFTER_DEFAULT_EDITOR;
    }

    /**
     * One instance per opened file; it owns a single view that is reused for every compile result.
     */
    public static class OdpsQlGraphFileEditor implements FileEditor {
        private Project project;
        private VirtualFile virtualFile;
        private OdpsQlGraphView view;
        /**
         * Command from the latest compile attempt; null means the next selection must compile
         * again.
         */
        private StudioCompileCommand lastCompileCommand;

        public OdpsQlGraphFileEditor(Project project, VirtualFile virtualFile) {
            this.project = project;
            this.virtualFile = virtualFile;
            this.view = new OdpsQlGraphView(project);
        }

        @Override
        public void selectNotify() {
            StudioCompileCommand currentCompileCommand = ConfigUtil.buildDefaultParameters(project, virtualFile);
            ConfigUtil.initCompileParameters(project, currentCompileCommand);
            // With invalid parameters the cache is cleared so a later selection, after settings
            // are fixed, does not short-circuit.
            if ( !ConfigUtil.validateCompileParameters(currentCompileCommand) ) {
                lastCompileCommand = null;
                return;
            }
            String sql = ResourceEditorUtil.getEditorText(project, virtualFile);
            // Covers both null and "" text; the view shows a message instead of compiling.
            if (StringUtil.isEmpty(sql)) {
                lastCompileCommand = null;
                view.showMsg(StudioBundle.msg("compileResultView.graph.noSql"));
                return;
            }
            // The input is set before the cache comparison so hasSameCompileResult sees the
            // current script text, not the previous one.
            currentCompileCommand.setInput(virtualFile.getName(), sql);
            // Returning here keeps the graph already shown and avoids a recompile when neither the
            // script nor the compile inputs changed.
            if ( lastCompileCommand != null &&
                    lastCompileCommand.hasSameCompileResult(currentCompileCommand) ) {
                //start meta data and compile not change
                return;
            }
            // Only reached on the compile path; the cached return above leaves the command
            // unmarked.
            currentCompileCommand.setNeedGeneratePOT();
            if ( lastCompileCommand != null ) {
                // Macro values carry over from the previous command first, then values saved on
                // the file are added with putAll, so saved values win on a key clash.
                currentCompileCommand.setMacros(lastCompileCommand.getMacros());
            }
            //初始化宏值
            String macroJson = CompilerSettingUtil.readMacroFromVirtualFile(virtualFile);
            // Reads the JSON that the dialog's OK handler below binds to the file, so answers
            // given once are reused on later selections.
            Map<String, String> macroMap = CompileUtil.expandMacroJson(macroJson);
            if ( CollectionsUtil.isNotEmpty(macroMap) ) {
                currentCompileCommand.getMacros().putAll(macroMap);
            }

            // Cached before compiling, so even a failed compile counts for the next comparison;
            // only a cancelled macro dialog resets it below.
            lastCompileCommand = currentCompileCommand;
            view.setOdpsProject(currentCompileCommand.getTargetProject());
            CompileInformationWindowLogger logger = new CompileInformationWindowLogger(project, virtualFile, false);
            Map<String, String> macrosmap = CompileUtil.buildMacroParamMap(sql, currentCompileCommand.getMacros());
            // The dialog appears only when some macro in the SQL has no value; otherwise the
            // script compiles directly in the else branch.
            if (CompileUtil.hasNoneValueMacroKeys(macrosmap)) {
                SubmitExtraInfoPanel extraInfoPanel = new SubmitExtraInfoPanel(null, macrosmap);
                final DialogBuilder extraInfoBuilder = new DialogBuilder()
                        .title(StudioBundle.msg("odps.sql.runConfiguration.extraInfo.title"))
                        .centerPanel(extraInfoPanel);
                // With invalid input the handler returns without closing, so the dialog stays open
                // for correction. On valid input it merges the values into the command and saves
                // them on the file as JSON. It then closes the dialog and compiles a copy of the
                // SQL with the macros substituted.
                extraInfoBuilder.setOkOperation(() -> {
                    if (!extraInfoPanel.isUserInputValid())
                        return;
                    for (Map.Entry<String, String> e : extraInfoPanel.getParams().entrySet()) {
                        currentCompileCommand.getMacros().put(e.getKey(), e.getValue());
                    }
                    String macro = new Gson().toJson(extraInfoPanel.getParams());
                    CompilerSettingUtil.bindMacroToVirtualFile(virtualFile, macro);
                    extraInfoBuilder.getDialogWrapper().close(DialogWrapper.OK_EXIT_CODE);

                    String actualScript = CompileUtil.replaceMacros(sql, currentCompileCommand.getMacros());
                    currentCompileCommand.setInput(virtualFile.getName(), actualScript);
                    // The progress dialog is synchronous and not cancellable (the false argument),
                    // so selectNotify returns only after compileForGraph finishes.
                    ProgressManager.getInstance().runProcessWithProgressSynchronously( ()->{
                                compileForGraph(currentCompileCommand, logger);
                            },
                            StudioBundle.msg("compileResultView.graph.compile"),
                            false, project );
                });
                extraInfoBuilder.setHelpId(StudioHelpManagerImpl.HelpID.SUBMIT_SCRIPT.getHelpId());
                // Any close other than OK clears the cache, so reselecting the tab asks for the
                // macro values again.
                if (extraInfoBuilder.show() != DialogWrapper.OK_EXIT_CODE) {
                    lastCompileCommand = null;
                }
            }else {
                // No macro is missing a value, so the raw SQL set earlier is compiled, with the
                // macros kept on the command.
                ProgressManager.getInstance().runProcessWithProgressSynchronously( ()->{
                            compileForGraph(currentCompileCommand, logger);
                        },
                        StudioBundle.msg("compileResultView.graph.compile"),
                        false, project );
            }
        }

        /**
         * Runs on the progress thread, so every view update is posted with invokeLater. Exactly
         * one message or graph is shown per call: compile error, no output, a lone DDL task, a
         * drawable stage, or no plan found. Any Throwable is caught and reported the same way as a
         * compile failure.
         */
        private void compileForGraph(StudioCompileCommand compileParameters,
                                     CompileInformationWindowLogger logger) {
            try {
                StudioOdpsCompileResult compileResult = new StudioOdpsCompiler(compileParameters.getTargetProject().getMeta(),
                        compileParameters.getCompilerSettings(), logger)
                        .compile(compileParameters);

                if(!compileResult.isCompiledSuccess()) {
                    String msg = StudioBundle.msg( "compileResultView.graph.fail", compileResult.getErrorMsg() );
                    ApplicationManager.getApplication().invokeLater(()->{
                        view.showMsg(msg);
                    });
                } else if (compileResult.getCodeOutput() == null) {
                    ApplicationManager.getApplication().invokeLater(()->{
                        view.showMsg(StudioBundle.msg("compileResultView.graph.noSql"));
                    });
                } else {
                    Datatask.DataTask dataTask = InstanceUtil.loadDataTask(compileResult.getCodeOutput());
                    // A script that compiles to a single DDL task has no job graph, so only an
                    // explanatory message is shown.
                    if ( dataTask.getTasksCount() == 1 && dataTask.getTasks(0).hasDdlTask() ) {
                        ApplicationManager.getApplication().invokeLater(()->{
                            view.showMsg(StudioBundle.msg("compileResultView.job.graph.ddlTask.message"));
                        });
                    }
                    else {
                        final PotParser potParser = new PotParser(dataTask, false);
                        final Stage jobStage = potParser.getStage();
                        // A null stage or an empty job list means there is nothing to draw and
                        // falls through to the not-found message.
                        if (jobStage != null && !CollectionsUtil.isEmpty(jobStage.getJobList())) {
                            PotGraphs potGraphs = new PotGraphs(jobStage.getJobList());
                            JobGraphData jobGraphData = new JobGraphData();
                            // The graph comes from a compile, not a run, so the status is WAIT,
                            // both times are zero and the data is flagged local.
                            jobGraphData.setStatus("WAIT");
                            jobGraphData.setInstanceStartTime(0L);
                            jobGraphData.setInstanceEndTime(0L);
                            jobGraphData.setFuxiJobGraphDatas(potGraphs.getJobGraphDataList());
                            jobGraphData.setFuxiJobEdges(potGraphs.getFuxiJobEdges());
                            jobGraphData.setLocal(true);
                            ApplicationManager.getApplication().invokeLater(()->{
                                view.showGraph(jobGraphData);
                            });
                        } else {
                            ApplicationManager.getApplication().invokeLater(()->{
                                view.showMsg(StudioBundle.msg("odps.jobExplorer.pot.potNotFind"));
                            });
                        }
                    }
                }
            }
            catch (Throwable t) {
                // The full stack trace goes to the compile information window, while the view
                // shows only getMessage, which can be null.
                logger.log(LogLevel.ERROR.getSeverity(), null,
                        StringUtil.getThrowableText(t));
                String msg = StudioBundle.msg( "compileResultView.graph.fail", t.getMessage() );
                ApplicationManager.getApplication().invokeLater(()->{
                    view.showMsg(msg);
                });
            }
        }

        @NotNull
        @Override
        public JComponent getComponent() {
            // The view is the entire content of the tab.
            return view;
        }

        @Nullable
        @Override
        public JComponent getPreferredFocusedComponent() {
            return null;
        }

        @NotNull
        @Override
        public String getName() {
            return "graph";
        }

        @NotNull
        @Override
        public FileEditorState getState(@NotNull FileEditorStateLevel fileEditorStateLevel) {
            return FileEditorState.INSTANCE;
        }

        @Override
        public void setState(@NotNull FileEditorState fileEditorState) {
        }

        @Override
        public boolean isModified() {
            // The graph is read-only, so there is never anything to save.
            return false;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public void deselectNotify() {
        }

        @Override
        public void addPropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {
        }

        @Override
        public void removePropertyChangeListener(@NotNull PropertyChangeListener propertyChangeListener) {
        }

        @Nullable
        @Override
        public BackgroundEditorHighlighter getBackgroundHighlighter() {
            return null;
        }

        @Nullable
        @Override
        public FileEditorLocation getCurrentLocation() {
            return null;
        }

        @Nullable
        @Override
        public StructureViewBuilder getStructureViewBuilder() {
            return null;
        }

        @Override
        public void dispose() {
            // The view is the only resource this editor owns.
            view.dispose();
        }

        @Nullable
        @Override
        public <T> T getUserData(@NotNull Key<T> key) {
            return null;
        }

        @Override
        public <T> void putUserData(@NotNull Key<T> key, @Nullable T t) {

        }
    }
}
