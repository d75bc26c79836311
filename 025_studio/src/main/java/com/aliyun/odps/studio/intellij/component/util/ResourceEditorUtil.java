/*
 * Connects ODPS script work to IntelliJ editors: it opens UDF classes found in jars or on disk,
 * syncs table metadata referenced by a script, collects table names from DDL statements via the
 * PSI tree, and places SQL into an editor. openJarFiles resolves top class paths against the SDK
 * jars from getSdkLocalPath and hands each hit to openFile. openFile defers navigation to the UI
 * thread. copySqlToEditor reuses the selected writable script editor bound to the same project, or
 * falls back to newSqlEditor, which creates a scratch file.
 */
package com.aliyun.odps.studio.intellij.component.util;

import com.aliyun.odps.compiler.parser.OdpsParser;
import com.aliyun.odps.studio.compiler.StudioCompilerContext;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.manager.StudioUIManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.debugger.JavaDecompileUtil;
import com.aliyun.odps.studio.development.OdpsJavaUtil;
import com.aliyun.odps.studio.intellij.compiler.lang.OdpsQL;
import com.aliyun.odps.studio.intellij.compiler.psi.tree.OdpsqlPsiElement;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.aliyun.odps.studio.option.CompilerSettings;
import com.aliyun.odps.studio.project.meta.MetaSyncType;
import com.aliyun.odps.studio.project.meta.MetaSyncUtil;
import com.aliyun.odps.studio.project.odps.EmptyStudioTable;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.udf.UDAF;
import com.aliyun.odps.udf.UDTF;
import com.aliyun.odps.udf.generic.GenericUDF;
import com.google.common.collect.Maps;
import com.intellij.ide.scratch.ScratchFileService;
import com.intellij.ide.scratch.ScratchRootType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.FileContentUtilCore;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

public class ResourceEditorUtil {
    /**
     * Caps the editors openJarFiles opens; when the next resolvable class would exceed it, an info
     * message is shown and the loop stops.
     */
    private static final int MAX_OPEN_JAR_FILE_NUM = 5;

    /**
     * Returns true once at least one file has been scheduled for opening. Lookup failures are
     * logged, and whatever was opened so far is reported. Example: with 7 resolvable classes, 5
     * open, the sixth triggers the message, and the result is true.
     */
    public static boolean openJarFiles(Project project, List<String> localJarFiles, String classPath) {
        boolean opened = false;
        List<String> sdkLocalPaths = getSdkLocalPath();
        Set<String> javaDevDependencyClasses = OdpsJavaUtil.getJavaDevDependencyClass();
        try {
            List<String> udfSourceFiles =
                JavaDecompileUtil.getTopClassPaths(localJarFiles, sdkLocalPaths, javaDevDependencyClasses,
                    classPath);
            //limit the number of opened udf files
            int num = 0;
            for (String source : udfSourceFiles) {
                String path = "jar://" + source;
                VirtualFile vf = VirtualFileManager.getInstance().findFileByUrl(path);
                if (vf != null) {
                    num++;
                    // num counts only resolved files, while the message reports
                    // udfSourceFiles.size(), which also includes unresolved entries.
                    if (num > MAX_OPEN_JAR_FILE_NUM) {
                        String title = IntelliJStudioBundle.get("resources.open.tooManyUDF.title");
                        String msg = IntelliJStudioBundle
                            .get("resources.open.tooManyUDF.message", udfSourceFiles.size(), MAX_OPEN_JAR_FILE_NUM);
                        StudioUIManager.getInstance().getUI().showInfoMessage(msg, title);
                        return opened;
                    } else {
                        openFile(project, vf);
                        opened = true;
                    }
                } else {
                    StudioManager.getInstance().getStudioLogger()
                        .warn(ResourceEditorUtil.class, "virtual file is null:" + source);
                }
            }
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(ResourceEditorUtil.class, "openJarFiles exception", e);
        }
        return opened;
    }

    /**
     * A null path is ignored without logging. The refresh makes files just written to disk visible
     * to the VFS.
     */
    public static void openFile(Project project, String localFilePath) {
        if (localFilePath != null) {
            VirtualFile vf = LocalFileSystem.getInstance().refreshAndFindFileByPath(localFilePath);
            if (vf != null) {
                openFile(project, vf);
            } else {
                StudioManager.getInstance().getStudioLogger()
                    .warn(ResourceEditorUtil.class, "virtual file is null:" + localFilePath);
            }
        }
    }

    /**
     * Holds one entry per SDK class; the list can contain the same jar path more than once if
     * these classes share a jar.
     */
    public static List<String> getSdkLocalPath() {
        List<String> sdkLocalPaths = new ArrayList<>();
        sdkLocalPaths.add(PathManager.getJarPathForClass(UDTF.class));
        sdkLocalPaths.add(PathManager.getJarPathForClass(GenericUDF.class));
        sdkLocalPaths.add(PathManager.getJarPathForClass(UDAF.class));
        return sdkLocalPaths;
    }

    public static void openFile(Project project, final VirtualFile vf) {
        // Running through invokeLater puts navigation on the UI thread, so background callers such
        // as openJarFiles can use this; the editor also requests focus.
        ApplicationManager.getApplication().invokeLater(() -> {
            new OpenFileDescriptor(project, vf).navigateInEditor(project, true);
        });
    }

    /**
     * Does nothing unless the file is a source script with a bound project. It blocks until every
     * sync future finishes, then invalidates the compiler cache and reparses the file so analysis
     * sees the fresh metadata.
     */
    public static void syncMetaInScriptFile(ProgressIndicator progressIndicator, Project project, VirtualFile file,
        String script) {
        if (!ConfigUtil.isSourceOdpsScriptFile(project, file)) {
            return;
        }
        StudioOdpsProject odpsProject = ConfigUtil.getFileOdpsProject(project, file);
        if (odpsProject == null) {
            return;
        }
        progressIndicator
            .setText(StudioBundle.msg("odps.scriptFile.meta.sync", new Object[] {file.getCanonicalPath()}));
        try {
            if (script == null) {
                // A null script means the text is read from disk, so unsaved editor changes are
                // not seen.
                try (FileReader reader = new FileReader(file.getPath())) {
                    script = IOUtils.toString(reader);
                }
            }
            CompilerSettings settings = CompilerSettingUtil.readCompilerSettingsFromVirtualFile(project, file);
            List<Future> futureList = MetaSyncUtil
                .syncMetaInScript(odpsProject.getMeta(), odpsProject.getProjectName(), script, settings,
                    MetaSyncType.ASYNC);
            if (futureList != null && !futureList.isEmpty()) {
                // Each future is awaited in turn. A failed or interrupted one is logged and does
                // not stop the rest, and cancelled ones are skipped.
                for (Future future : futureList) {
                    try {
                        if (future != null && !future.isCancelled()) {
                            future.get();
                        }
                    } catch (Exception e) {
                        StudioManager.getInstance().getStudioLogger()
                            .warn(ResourceEditorUtil.class, "get meta result exception", e);
                    }
                }
                // Invalidation happens only after all futures settle, so the rebuilt cache
                // reflects every completed sync; it is skipped when no futures were returned.
                StudioCompilerContext.invalidateCache(odpsProject.getMeta());
                ApplicationManager.getApplication().invokeLater(() -> {
                    // Reparsing touches PSI and editors, so it is queued on the UI thread.
                    FileContentUtilCore.reparseFiles(new VirtualFile[] {file});
                });
            }
        } catch (Exception e) {
            // Any other failure, such as reading the file, is printed rather than propagated, so
            // callers always return normally.
            e.printStackTrace();
        }
    }

    /**
     * Parses the script through an in-memory virtual file bound to targetProject. Keys of the form
     * project.table collapse duplicates. A one-child name is qualified with targetProject, a
     * two-child name uses its own project, and any other shape is ignored. Example: with target
     * p1, "create table p2.t1" and "drop table t1" yield p2.t1 and p1.t1, in no fixed order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<EmptyStudioTable> findTablesInDdlStatament(Project project, String script,
        StudioOdpsProject targetProject) {
        Map<String, EmptyStudioTable> result = Maps.newHashMap();
        VirtualFile virtualFile = new OdpsScriptVirtualFile(targetProject, "mock script file", script);
        // PSI lookups must run inside a read action.
        ApplicationManager.getApplication().runReadAction(() -> {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
            List<OdpsqlPsiElement> ddlElements =
                OdpsqlPsiUtil.findChildrenOfType(psiFile, OdpsParser.DdlStatementContext.class);
            for (OdpsqlPsiElement ddl : ddlElements) {
                List<OdpsqlPsiElement> tableNames =
                    OdpsqlPsiUtil.findChildrenOfType(ddl, OdpsParser.TableNameContext.class);
                for (OdpsqlPsiElement tableName : tableNames) {
                    if (tableName.getChildren().length == 1) {
                        String tableNameStr = StringUtil.removeQuoteIfExists(tableName.getFirstChild().getText());
                        result.put(targetProject.getProjectName() + "." + tableNameStr,
                            new EmptyStudioTable(targetProject.getProjectName(), tableNameStr));
                    } else if (tableName.getChildren().length == 2) {
                        String projectNameStr = StringUtil.removeQuoteIfExists(tableName.getFirstChild().getText());
                        String tableNameStr = StringUtil.removeQuoteIfExists(tableName.getLastChild().getText());
                        result.put(projectNameStr + "." + tableNameStr,
                            new EmptyStudioTable(projectNameStr, tableNameStr));
                    }
                }
            }
        });
        return new ArrayList<>(result.values());
    }

    /**
     * Appends at the caret of a matching open editor, otherwise opens the SQL in a new scratch
     * file.
     */
    public static void copySqlToEditor(Project project, StudioOdpsProject odpsProject, String sql) {
        Editor editor = getOpenedScriptEditor(project, odpsProject);
        if (editor == null) {
            newSqlEditor(project, odpsProject, sql);
        } else {
            copySqlToEditor(editor, sql, true);
        }
    }

    /**
     * With append, the text goes in at the caret, prefixed with a newline unless the caret is at
     * offset 0. Example: caret at 10 inserts "\n" + sql at 10. Without append, the whole document
     * is replaced. The command wrapper groups the edit for undo, and the write action is required
     * to modify the document.
     */
    public static void copySqlToEditor(Editor editor, String sql, boolean append) {
        CommandProcessor.getInstance().executeCommand(editor.getProject(), () -> {
            ApplicationManager.getApplication().runWriteAction(() -> {
                if (append) {
                    int offset = editor.getCaretModel().getOffset();
                    String text = offset == 0 ? sql : "\n" + sql;
                    editor.getDocument().insertString(offset, text);
                } else {
                    editor.getDocument().setText(sql);
                }
            });
        }, "Copying sql to editor", "MaxCompute");
    }

    /**
     * Considers only the currently selected editor, and only if it is a writable source script
     * whose bound project equals odpsProject; otherwise returns null.
     */
    private static Editor getOpenedScriptEditor(Project project, StudioOdpsProject odpsProject) {
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        if (editor != null && editor instanceof EditorImpl) {
            VirtualFile vf = ((EditorImpl) editor).getVirtualFile();
            if (vf.isWritable() && ConfigUtil.isSourceOdpsScriptFile(project, vf)) {
                StudioOdpsProject fileProject = ConfigUtil.getFileOdpsProject(project, vf);
                if (fileProject != null && fileProject.equals(odpsProject)) {
                    return editor;
                }
            }
        }
        return null;
    }

    /**
     * The scratch file is named after the project, or "scratch" when none is given. The project
     * and STATEMENT submit mode are bound only when a project exists.
     */
    public static void newSqlEditor(Project project, StudioOdpsProject odpsProject, String sql) {
        String fileName = odpsProject == null ? "scratch" : odpsProject.getProjectName();
        VirtualFile virtualFile = ScratchRootType.getInstance()
            .createScratchFile(project, fileName, OdpsQL.LANGUAGE, sql, ScratchFileService.Option.create_if_missing);

        if (odpsProject != null) {
            CompilerSettingUtil.bindOdpsProjectToVirtualFile(virtualFile, odpsProject);
            CompilerSettingUtil.bindCompilerModeToVirtualFile(virtualFile, CompilerSettings.SubmitMode.STATEMENT);
        }

        new OpenFileDescriptor(project, virtualFile).navigateInEditor(project, true);
    }

    /**
     * Uses the first text editor open on the file and prefers its selection over the full
     * document. Returns null when no text editor has the file open.
     */
    public static String getEditorText(Project project, VirtualFile virtualFile) {
        FileEditor[] fileEditors = FileEditorManager.getInstance(project).getAllEditors(virtualFile);
        for (FileEditor fileEditor : fileEditors) {
            if (fileEditor instanceof TextEditor) {
                Editor editor = ((TextEditor) fileEditor).getEditor();
                String text = editor.getSelectionModel().getSelectedText();
                if (text == null) {
                    text = editor.getDocument().getText();
                }
                return text;
            }
        }
        return null;
    }
}
