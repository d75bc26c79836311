package com.aliyun.odps.studio.intellij.script.action;

import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.component.util.OdpsqlPsiUtil;
import com.aliyun.odps.studio.intellij.script.OdpsRunConfiguration;
import com.aliyun.odps.studio.job.submit.StudioCompileCommand;
import com.intellij.execution.Executor;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.Properties;

import javax.swing.Icon;

/**
 * Base of the actions that run an OdpsQL script file, or a part of it, through the file's SQL run
 * configuration: the action puts the text to run, its extra properties and whether to submit into
 * the configuration, then runs it with {@link #executor}.
 */
public abstract class AbstractOdpsQLScriptAction extends AnAction {

    /**
     * The executor of the runs these actions start. The run state keeps the text and settings the
     * action gave for such runs; runs started any other way read the editor and always submit.
     */
    public static final Executor executor = new DefaultRunExecutor();

    public AbstractOdpsQLScriptAction(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    /**
     * The menu text of the action for the given script file.
     */
    public abstract String getMenuText(String filename);

    /**
     * True to submit the compiled script to the server, false to compile only.
     */
    public abstract boolean submitToServer();

    /**
     * The text to run: the selection of the file's editor, or null (no selection) to run the whole
     * file.
     */
    public String getSelectedText(Project project, VirtualFile virtualFile) {
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        // The selection counts only when the selected editor shows this very file. Otherwise null
        // is returned and the whole file runs, even if another file's editor has text selected.
        if (editor == null || !virtualFile.equals(FileDocumentManager.getInstance().getFile(editor.getDocument()))) {
            return null;
        }
        // Null as well when the editor has no selection.
        return editor.getSelectionModel().getSelectedText();
    }

    /**
     * The selection of the file's editor, or else the statement at its caret as the gutter's run icon takes it
     * (an EXPLAIN, else the statement); null when the caret is in none.
     */
    public String getStatementAtCaret(Project project, VirtualFile virtualFile) {
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (editor == null || !virtualFile.equals(FileDocumentManager.getInstance().getFile(editor.getDocument()))) {
            return null;
        }
        // A selection wins over the statement at the caret.
        if (editor.getSelectionModel().hasSelection()) {
            return editor.getSelectionModel().getSelectedText();
        }
        // The statement is found from the leaf at the caret's offset.
        PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        PsiElement element = file == null ? null : file.findElementAt(editor.getCaretModel().getOffset());
        // EXPLAIN is looked for first, so a caret inside an explained statement runs the EXPLAIN,
        // not only the statement inside it.
        PsiElement stmt = OdpsqlPsiUtil.getFirstParentOfType(element, OdpsParser.ExplainStatementContext.class);
        if (stmt == null) {
            // Otherwise the nearest statement that runs or sets the project.
            stmt = OdpsqlPsiUtil.getFirstParentOfType(element, OdpsParser.ExecStatementContext.class,
                    OdpsParser.SetProjectStatementContext.class);
        }
        return stmt == null ? null : stmt.getText();
    }

    /**
     * Extra properties of the run, or null for none.
     */
    public Properties getAdditionalProperties() {
        // No extra properties unless a subclass gives them.
        return null;
    }

    @Override
    public void update(AnActionEvent e) {
        Project project = e.getProject();
        VirtualFile vf = e.getData(CommonDataKeys.VIRTUAL_FILE);
        // Shown only for source script files of an open project; otherwise it is hidden as well as
        // disabled.
        boolean enabled = project != null && vf != null && ConfigUtil.isSourceOdpsScriptFile(project, vf);
        e.getPresentation().setEnabledAndVisible(enabled);
        if (enabled) {
            // The menu text names the file.
            e.getPresentation().setText(getMenuText(vf.getName()));
        }
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        Project project = e.getProject();
        VirtualFile vf = e.getData(CommonDataKeys.VIRTUAL_FILE);
        if (project == null || vf == null) {
            return;
        }
        Document document = FileDocumentManager.getInstance().getDocument(vf);
        if (document == null) {
            return;
        }
        // Saved first, so the file on disk holds the text that runs.
        FileDocumentManager.getInstance().saveDocument(document);

        // The selection in this file's own editor, else the whole document.
        String text = getSelectedText(project, vf);
        if (text == null) {
            text = document.getText();
        }

        // The file's own configuration is used, so the settings saved with it (job name, output
        // directory, ...) apply; a file without one gets a default one.
        RunnerAndConfigurationSettings settings = ConfigUtil.getRunSettings(project, vf);
        if (settings == null) {
            settings = ConfigUtil.buildDefaultConfigurations(project, vf);
        }
        // The action's values go into the configuration's parameters before the run, so the run
        // reads what this action chose.
        StudioCompileCommand command = ((OdpsRunConfiguration) settings.getConfiguration()).getParameters();
        // The input is named after the file.
        command.setInput(vf.getName(), text);
        command.setSubmitToServer(submitToServer());
        command.setAdditionalProperties(getAdditionalProperties());
        ConfigUtil.initCompileParameters(project, command);

        // The shared executor marks the run as started by one of these actions, so the run uses
        // the text and settings given here.
        ProgramRunnerUtil.executeConfiguration(settings, executor);
    }
}
