package com.aliyun.odps.studio.intellij;

import com.aliyun.odps.Column;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.studio.intellij.compiler.highlighter.OdpsqlHighlightColors;
import com.aliyun.odps.studio.intellij.development.OdpsJavaConfigurationType;
import com.aliyun.odps.studio.intellij.development.OdpsJavaRunConfiguration;
import com.aliyun.odps.studio.intellij.job.ui.list.JobExplorerWindow;
import com.aliyun.odps.studio.intellij.job.ui.result.RunningWindowSession;
import com.aliyun.odps.studio.intellij.project.ui.ProjectExplorerWindow;
import com.aliyun.odps.studio.intellij.script.OdpsQlTextEditorProvider;
import com.aliyun.odps.studio.option.StudioSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.udf.UDF;
import com.intellij.codeInsight.completion.CodeCompletionHandlerBase;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.ProgramRunnerUtil;
import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.ide.actions.ShowSettingsUtilImpl;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import intellijhost.Host;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in's jobs in the host stand-in: it loads plugin.xml, starts StudioMain and the components, and opens
 * a project folder bound to project p1 of the service stand-in (odps_config.ini); each test then does what the
 * user does in the IDE.
 */
public class PluginJobsTest {
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    private static Host host;
    private static Project project;

    @BeforeClass
    public static void openProject() throws Exception {
        System.setProperty("odps.local.warehouse", TMP.newFolder("service").getPath());
        Odps odps = new Odps(new AliyunAccount("id", "key"));
        odps.setEndpoint("http://localhost/api");
        odps.setDefaultProject("p1");
        // words: a table of p1, whose rows the Java UDF run finds in the project's local warehouse
        odps.tables().create("words", schema());

        File folder = TMP.newFolder("project");
        write(new File(folder, "odps_config.ini"),
                "project_name=p1\naccess_id=id\naccess_key=key\nend_point=http://localhost/api\n");
        host = new Host();
        host.loadPlugin(Host.class.getResource("/META-INF/plugin.xml"));
        host.startComponents();
        project = host.openProject(folder);
    }

    @AfterClass
    public static void close() {
        host.close();
    }

    private static TableSchema schema() {
        TableSchema schema = new TableSchema();
        schema.addColumn(new Column("word", OdpsType.STRING));
        return schema;
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static VirtualFile script(String name, String text) throws Exception {
        File file = new File(project.getBasePath(), name);
        write(file, text);
        return LocalFileSystem.getInstance().findFileByIoFile(file);
    }

    private static EditorImpl openEditor(VirtualFile file) throws Exception {
        FileEditor[] editors = new FileEditor[1];
        SwingUtilities.invokeAndWait(() -> editors[0] = FileEditorManager.getInstance(project).openFile(file, true)[0]);
        assertTrue(editors[0] instanceof OdpsQlTextEditorProvider.OdpsQlTextEditor);
        return (EditorImpl) ((OdpsQlTextEditorProvider.OdpsQlTextEditor) editors[0]).getEditor();
    }

    private static List<Component> components(Component component) {
        List<Component> all = new ArrayList<>();
        all.add(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                all.addAll(components(child));
            }
        }
        return all;
    }

    @Test(timeout = 60000)
    public void projectAndJobExplorersOpen() throws Exception {
        for (String id : new String[]{"Project Explorer", "Job Explorer"}) {
            ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(id);
            SwingUtilities.invokeAndWait(() -> window.show(null));
            JComponent content = window.getContentManager().getContents()[0].getComponent();
            assertTrue(id, content instanceof ProjectExplorerWindow || content instanceof JobExplorerWindow);
            assertEquals(id, !GraphicsEnvironment.isHeadless(), content.isShowing());
        }
    }

    @Test(timeout = 60000)
    public void scriptOpensHighlighted() throws Exception {
        EditorImpl editor = openEditor(script("highlight.odpsql", "select word from words;\n"));
        assertEquals(!GraphicsEnvironment.isHeadless(), editor.getComponent().isShowing());
        assertEquals(OdpsqlHighlightColors.KEYWORD, editor.getHighlightAt(0));
        assertEquals(OdpsqlHighlightColors.IDENTIFIER, editor.getHighlightAt(7));
    }

    @Test(timeout = 60000)
    public void annotatorMarksUnknownTable() throws Exception {
        String text = "select a from no_such_table;\n";
        EditorImpl editor = openEditor(script("error.odpsql", text));
        List<Annotation> errors = editor.getAnnotations().stream()
                .filter(annotation -> annotation.getSeverity() == HighlightSeverity.ERROR).collect(Collectors.toList());
        assertEquals(1, errors.size());
        assertEquals(text.indexOf("no_such_table"), errors.get(0).getStartOffset());
        assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().contains("no_such_table"));
    }

    @Test(timeout = 60000)
    public void keywordCompletionAtCaret() throws Exception {
        String text = "select a fr";
        EditorImpl editor = openEditor(script("complete.odpsql", text));
        List<String> items = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            editor.getCaretModel().moveToOffset(text.length());
            for (LookupElement item : new CodeCompletionHandlerBase(CompletionType.BASIC).complete(project, editor, 1)) {
                items.add(item.getLookupString().trim());
            }
        });
        assertTrue(items.toString(), items.contains("FROM"));
        assertTrue(items.toString(), items.stream().allMatch(item -> item.startsWith("F")));
    }

    @Test(timeout = 120000)
    public void sqlScriptRunSubmitsAndShowsTheJob() throws Exception {
        VirtualFile file = script("run.odpsql", "select 'hello' as greeting;\n");
        AnAction run = ActionManager.getInstance().getAction("RunOdpsQLScript");
        AnActionEvent event = AnActionEvent.createFromDataContext("EditorToolbar", null, dataId ->
                CommonDataKeys.PROJECT.is(dataId) ? project : CommonDataKeys.VIRTUAL_FILE.is(dataId) ? file : null);
        SwingUtilities.invokeAndWait(() -> run.actionPerformed(event));

        RunContentDescriptor descriptor = lastRun();
        assertTrue(descriptor.getProcessHandler().waitFor(60000));
        assertEquals(Integer.valueOf(0), descriptor.getProcessHandler().getExitCode());
        assertTrue(descriptor.getExecutionConsole() instanceof RunningWindowSession);
        assertTrue(ToolWindowManager.getInstance(project).getToolWindow("Run").isVisible());
        SwingUtilities.invokeAndWait(() -> { });
        String shown = components(descriptor.getComponent()).stream()
                .filter(component -> component instanceof javax.swing.text.JTextComponent)
                .map(component -> ((javax.swing.text.JTextComponent) component).getText())
                .collect(Collectors.joining("\n"));
        assertTrue(shown, shown.contains("SUCCESS"));
        assertTrue(shown, shown.contains("hello"));
    }

    private static RunContentDescriptor lastRun() {
        List<RunContentDescriptor> runs = ExecutionManager.getInstance(project).getRunningDescriptors();
        assertNotEquals(0, runs.size());
        return runs.get(runs.size() - 1);
    }

    /** A UDF for the local run. */
    public static class Upper extends UDF {
        public String evaluate(String s) {
            return s == null ? null : s.toUpperCase();
        }
    }

    @Test(timeout = 120000)
    public void javaUdfRunsOnLocalWarehouse() throws Exception {
        File table = new File(project.getBasePath(), "warehouse/p1/tables/words");
        write(new File(table, "__schema__"), "project=p1\ntable=words\ncolumns=word:STRING\n");
        write(new File(table, "data"), "hello\nworld\n");
        // as in the user's session, a script naming the table brings it into the project's meta cache
        openEditor(script("words.odpsql", "select word from words;\n"));
        OdpsJavaConfigurationType type = ConfigurationTypeUtil.findConfigurationType(OdpsJavaConfigurationType.class);
        RunnerAndConfigurationSettings settings = RunManager.getInstance(project)
                .createRunConfiguration("Upper", type.getConfigurationFactories()[0]);
        OdpsJavaRunConfiguration configuration = (OdpsJavaRunConfiguration) settings.getConfiguration();
        configuration.setMainClassName(Upper.class.getName());
        configuration.setOdpsJavaType("UDF");
        configuration.setOdpsProjectName("p1");
        configuration.setTableName("words");
        configuration.setTableColumns("word");
        RunManager.getInstance(project).addConfiguration(settings, false);
        // an invalid configuration would open the modal Run/Debug Configurations dialog: fail on it instead
        configuration.checkConfiguration();
        SwingUtilities.invokeAndWait(() -> ProgramRunnerUtil.executeConfiguration(settings, new DefaultRunExecutor()));

        RunContentDescriptor descriptor = lastRun();
        assertTrue(descriptor.getProcessHandler().waitFor(60000));
        String output = ((ConsoleViewImpl) descriptor.getExecutionConsole()).getText();
        assertEquals(output, Integer.valueOf(0), descriptor.getProcessHandler().getExitCode());
        assertTrue(output, output.contains("HELLO\nWORLD\n"));
    }

    @Test(timeout = 120000)
    public void settingsPagesOpenAndSave() throws Exception {
        StudioSettings settings = StudioSettingsManager.getInstance().getStudioSettings();
        settings.generalSettings.jobPathDirector = TMP.newFolder("jobs").getPath();
        boolean coloring = settings.syntaxColorSettings.enableSyntaxColoring;
        try {
            for (String id : new String[]{"MaxComputeStudio", "MaxComputeStudio.Account", "MaxComputeStudio.Projects",
                    "MaxComputeStudio.SqlLanguage", "MaxComputeStudio.CodeCompletion", "MaxComputeStudio.Job",
                    "MaxComputeStudio.Sdk", "MaxComputeStudio.Debugger", "MaxComputeStudio.UsageStatistics"}) {
                // the SQL page's first check box turns syntax colouring on or off
                openAndConfirm(id, id.endsWith("SqlLanguage"));
            }
            assertEquals(!coloring, settings.syntaxColorSettings.enableSyntaxColoring);
        } finally {
            settings.syntaxColorSettings.enableSyntaxColoring = coloring;
        }
    }

    /** Opens the settings page as the IDE's settings dialog does, toggles its first check box if asked, and confirms. */
    private static void openAndConfirm(String id, boolean toggle) throws Exception {
        if (GraphicsEnvironment.isHeadless()) {
            Configurable page = ShowSettingsUtilImpl.findConfigurable(id);
            JComponent component = page.createComponent();
            page.reset();
            if (toggle) {
                firstCheckBox(component).doClick();
            }
            page.apply();
            return;
        }
        String title = ShowSettingsUtilImpl.findConfigurable(id).getDisplayName();
        SwingUtilities.invokeLater(() -> ShowSettingsUtilImpl.showSettingsDialog(project, id, ""));
        JDialog dialog = null;
        for (long end = System.currentTimeMillis() + 20000; dialog == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    dialog = (JDialog) window;
                }
            }
        }
        assertNotNull(id, dialog);
        JDialog shown = dialog;
        SwingUtilities.invokeAndWait(() -> {
            if (toggle) {
                firstCheckBox(shown).doClick();
            }
            components(shown).stream().filter(c -> c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText()))
                    .map(c -> (AbstractButton) c).findFirst().get().doClick();
        });
        // an error of the page would show in a message box of the same title
        SwingUtilities.invokeAndWait(() -> { });
        for (Window window : Window.getWindows()) {
            assertTrue(id, !(window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())));
        }
    }

    private static JCheckBox firstCheckBox(Component component) {
        return (JCheckBox) components(component).stream().filter(c -> c instanceof JCheckBox).findFirst().get();
    }

    @Test(timeout = 120000)
    public void codeCompletionPageShowsAndSavesItsSetting() throws Exception {
        StudioSettings settings = StudioSettingsManager.getInstance().getStudioSettings();
        boolean enabled = settings.codeCompletionSettings.enableCodeCompletion;
        try {
            // shown unticked, ticked by the user and saved
            settings.codeCompletionSettings.enableCodeCompletion = false;
            openAndConfirm("MaxComputeStudio.CodeCompletion", true);
            assertTrue(settings.codeCompletionSettings.enableCodeCompletion);
        } finally {
            settings.codeCompletionSettings.enableCodeCompletion = enabled;
        }
    }
}
