/*
 * Drives the plug-in end to end inside an embedded IDE host. A class-wide setup points the home,
 * config and database folders into a temporary folder, creates three tables, a resource and a
 * function in project p1 through the SDK client, and writes odps_config.ini into a project folder.
 * It then loads plugin.xml, starts the components and opens that folder. Each test finds Swing
 * components by walking component trees, actions by id and tool windows by id, and does most UI
 * work on the event thread. Tests that need a visible dialog are skipped when the graphics
 * environment is headless.
 */
package com.aliyun.odps.studio.intellij;

import com.aliyun.odps.Column;
import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.TableSchema;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.compiler.highlighter.OdpsqlHighlightColors;
import com.aliyun.odps.studio.intellij.compiler.inspect.OdpsQlDateFormatInspection;
import com.aliyun.odps.studio.intellij.compiler.intentions.ExpandColumnList;
import com.aliyun.odps.studio.intellij.ddlbuilder.DdlCreatePanel;
import com.aliyun.odps.studio.intellij.ddlbuilder.tab.SelectTab;
import com.aliyun.odps.studio.intellij.development.OdpsJavaConfigurationType;
import com.aliyun.odps.studio.intellij.development.OdpsJavaRunConfiguration;
import com.aliyun.odps.studio.intellij.job.ui.list.JobExplorerWindow;
import com.aliyun.odps.studio.intellij.job.ui.list.JobFilter;
import com.aliyun.odps.studio.intellij.job.ui.list.TimeRangeSliderPanel;
import com.aliyun.odps.studio.intellij.job.ui.result.RunningWindowSession;
import com.aliyun.odps.studio.intellij.project.ui.ProjectExplorerWindow;
import com.aliyun.odps.studio.intellij.project.ui.ShowPrivilegePanel;
import com.aliyun.odps.studio.intellij.script.OdpsQlTextEditorProvider;
import com.aliyun.odps.studio.intellij.script.OdpsRunConfiguration;
import com.aliyun.odps.studio.intellij.script.OdpsRunConfigurationType;
import com.aliyun.odps.studio.intellij.script.history.SqlHistory;
import com.aliyun.odps.studio.intellij.script.history.SqlHistoryTableView;
import com.aliyun.odps.studio.intellij.settings.JobConfigurableProvider;
import com.aliyun.odps.studio.job.info.InstanceInfo;
import com.aliyun.odps.studio.option.GeneralSettings;
import com.aliyun.odps.studio.option.StudioSettings;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.task.SQLTask;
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
import com.intellij.ide.IdeView;
import com.intellij.ide.actions.ShowSettingsUtilImpl;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.ex.ComboBoxAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import intellijhost.Host;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import static org.junit.Assert.assertEquals;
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

    /**
     * Created once in openProject and closed in close, so every test shares the same host and
     * opened project.
     */
    private static Host host;
    private static Project project;
    /**
     * The SDK client used for setup and, later, to submit the job that the Job Explorer test looks
     * for.
     */
    private static Odps odps;

    @BeforeClass
    public static void openProject() throws Exception {
        // a clean home of this test class for the studio's folders (user.home) and the host's settings and database
        System.setProperty("user.home", TMP.newFolder("home").getPath());
        // Every folder property is set before the client or the host is created further down in
        // this method.
        System.setProperty("idea.config.path", TMP.newFolder("config").getPath());
        // The database home is the temporary root itself, not a subfolder.
        System.setProperty("derby.system.home", TMP.getRoot().getPath());
        // Gives the service its own folder, separate from the project folder whose warehouse the
        // UDF test writes to.
        System.setProperty("odps.local.warehouse", TMP.newFolder("service").getPath());
        // The id, key, endpoint and project p1 match what odps_config.ini is given below, so the
        // opened project and this client address the same project.
        odps = new Odps(new AliyunAccount("id", "key"));
        odps.setEndpoint("http://localhost/api");
        odps.setDefaultProject("p1");
        // words: a table of p1, whose rows the Java UDF run finds in the project's local warehouse
        odps.tables().create("words", schema());
        // Both extra tables reuse the one-column schema; projectExplorerListsTheTables expects all
        // three table names in the tree.
        odps.tables().create("sales", schema());
        odps.tables().create("people", schema());
        // The resource is created before the function, because the function lists it by name as
        // one of its resources.
        com.aliyun.odps.Resource dict = new com.aliyun.odps.Resource();
        dict.setName("dict.txt");
        odps.resources().create("p1", dict, new java.io.ByteArrayInputStream("a\n".getBytes(StandardCharsets.UTF_8)));
        com.aliyun.odps.Function upper = new com.aliyun.odps.Function();
        upper.setName("my_upper");
        // The function's class is the nested Upper UDF of this test class, named by its binary
        // name.
        upper.setClassPath(Upper.class.getName());
        upper.setResources(java.util.Collections.singletonList("dict.txt"));
        odps.functions().create(upper);

        File folder = TMP.newFolder("project");
        // The key names project_name, access_id, access_key and end_point are the ones the studio
        // reads from a project folder's config.
        write(new File(folder, "odps_config.ini"),
                "project_name=p1\naccess_id=id\naccess_key=key\nend_point=http://localhost/api\n");
        host = new Host();
        // Plug-in descriptor, then components, then the project folder, in this order.
        host.loadPlugin(Host.class.getResource("/META-INF/plugin.xml"));
        host.startComponents();
        project = host.openProject(folder);
    }

    @AfterClass
    public static void close() {
        // Closes the host shared by all tests once the last one has ended.
        host.close();
    }

    /** A dialog a test leaves open (an error box, a modal dialog it would wait on) fails the test and is closed. */
    @After
    public void noDialogLeftOpen() throws Exception {
        // Titles are collected and each dialog is disposed on the event thread. Disposal comes
        // before the assertion, so a failing test still leaves no window behind for the next test.
        List<String> open = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof java.awt.Dialog && window.isShowing()) {
                    open.add(((java.awt.Dialog) window).getTitle());
                    window.dispose();
                }
            }
        });
        // Comparing with an empty list makes the failure message show the titles of the dialogs
        // that were left open.
        assertEquals("dialogs left open", new ArrayList<>(), open);
    }

    /**
     * A single STRING column named word, used by all three tables and by the expected outputs of
     * the column-expansion and UDF tests.
     */
    private static TableSchema schema() {
        TableSchema schema = new TableSchema();
        schema.addColumn(new Column("word", OdpsType.STRING));
        return schema;
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent folders, which nested paths such as
        // warehouse/p1/tables/words/data need.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static VirtualFile script(String name, String text) throws Exception {
        // Scripts are written under the opened project's base folder, then looked up as
        // VirtualFiles so the IDE can open them.
        File file = new File(project.getBasePath(), name);
        write(file, text);
        return LocalFileSystem.getInstance().findFileByIoFile(file);
    }

    private static EditorImpl openEditor(VirtualFile file) throws Exception {
        FileEditor[] editors = new FileEditor[1];
        // The one-element array carries the result out of the lambda; the first editor that
        // openFile returns is used.
        SwingUtilities.invokeAndWait(() -> editors[0] = FileEditorManager.getInstance(project).openFile(file, true)[0]);
        // Checks that the file opened in the plug-in's own SQL editor rather than a generic one.
        assertTrue(editors[0] instanceof OdpsQlTextEditorProvider.OdpsQlTextEditor);
        return (EditorImpl) ((OdpsQlTextEditorProvider.OdpsQlTextEditor) editors[0]).getEditor();
    }

    /**
     * Pre-order walk that includes the root itself. Every "first match" lookup in this class
     * depends on this order.
     */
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

    /** The plug-in's classes an element of plugin.xml names, in its attributes or text. */
    private static List<String> classesNamed(Element element) {
        // Keeps attribute values and the trimmed text of this element only when they start with
        // com.aliyun.odps., then adds the children's names recursively. For example, an element
        // with class="com.aliyun.odps.X" and text "Run" gives just com.aliyun.odps.X.
        List<String> names = new ArrayList<>();
        element.getAttributes().forEach(attribute -> names.add(attribute.getValue()));
        names.add(element.getTextTrim());
        names.removeIf(name -> !name.startsWith("com.aliyun.odps."));
        element.getChildren().forEach(child -> names.addAll(classesNamed(child)));
        return names;
    }

    @Test
    public void pluginXmlNamesBuiltClasses() throws Exception {
        // the IDE loads each extension and action class of plugin.xml
        Element plugin = new SAXBuilder().build(Host.class.getResource("/META-INF/plugin.xml")).getRootElement();
        for (String name : classesNamed(plugin)) {
            // Loads each class without initializing it, so static initializers do not run. A name
            // with no built class fails the test with ClassNotFoundException.
            Class.forName(name, false, Host.class.getClassLoader());
        }
    }

    @Test(timeout = 60000)
    public void projectAndJobExplorersOpen() throws Exception {
        // Tool windows are looked up by their ids.
        for (String id : new String[]{"Project Explorer", "Job Explorer"}) {
            ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(id);
            // show runs on the event thread and waits for it; the content is read only after that.
            SwingUtilities.invokeAndWait(() -> window.show(null));
            JComponent content = window.getContentManager().getContents()[0].getComponent();
            assertTrue(id, content instanceof ProjectExplorerWindow || content instanceof JobExplorerWindow);
            // The content counts as showing exactly when a display is available; headless, it is
            // expected not to be showing.
            assertEquals(id, !GraphicsEnvironment.isHeadless(), content.isShowing());
        }
    }

    /** Waits until the condition, read on the event thread, holds; fails with what it last saw otherwise. */
    private static void waitFor(String what, java.util.function.Supplier<Object> seen,
                                java.util.function.Predicate<Object> condition) throws Exception {
        // Polls every 100 ms for up to 30 seconds, reading the value on the event thread and
        // testing it on the calling thread. The last reading is kept so the failure message can
        // show it.
        Object[] last = new Object[1];
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            SwingUtilities.invokeAndWait(() -> last[0] = seen.get());
            if (condition.test(last[0])) {
                return;
            }
        }
        throw new AssertionError(what + ": " + last[0]);
    }

    /** The texts of a tree's nodes, depth first. */
    private static List<String> nodes(javax.swing.tree.TreeNode node) {
        // String.valueOf of a DefaultMutableTreeNode gives its user object's text, or "null" for a
        // null user object.
        List<String> all = new ArrayList<>();
        all.add(String.valueOf(node));
        for (int i = 0; i < node.getChildCount(); i++) {
            all.addAll(nodes(node.getChildAt(i)));
        }
        return all;
    }

    @Test(timeout = 60000)
    public void projectExplorerListsTheTables() throws Exception {
        ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow("Project Explorer");
        SwingUtilities.invokeAndWait(() -> window.show(null));
        javax.swing.JTree tree = ((ProjectExplorerWindow) window.getContentManager().getContents()[0].getComponent())
                .getProjectExplorer().getView().getTree();
        // Table names sit beside the resource and the function: all five names must appear
        // somewhere in the tree, in any order and at any depth.
        waitFor("tables of p1", () -> nodes((javax.swing.tree.TreeNode) tree.getModel().getRoot()),
                seen -> ((List<?>) seen).containsAll(Arrays.asList("people", "sales", "words", "dict.txt", "my_upper")));
    }

    /** Picks the item of that text in the first of the component's combo boxes that offers it. */
    private static void choose(Component component, String item) {
        // Opens a popup for every combo button in the component tree, in tree order, and clicks
        // the first menu item whose text equals the item exactly. If no item matches, get() throws
        // NoSuchElementException. The callers run this on the event thread.
        components(component).stream().filter(c -> c instanceof ComboBoxAction.ComboBoxButton)
                .flatMap(c -> components(((ComboBoxAction.ComboBoxButton) c).createPopup()).stream())
                .filter(c -> c instanceof JMenuItem && item.equals(((JMenuItem) c).getText()))
                .map(c -> (JMenuItem) c).findFirst().get().doClick();
    }

    /** Clicks the toolbar button of the action. */
    private static void click(Component component, String actionId) {
        // Matches toolbar buttons by tool tip against the action's template text, so the action's
        // text and its button's tool tip must be equal.
        String text = ActionManager.getInstance().getAction(actionId).getTemplatePresentation().getText();
        components(component).stream()
                .filter(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getToolTipText()))
                .map(c -> (AbstractButton) c).findFirst().get().doClick();
    }

    /** The Project Explorer, shown, with the project's node chosen. */
    private static ProjectExplorerWindow explorerOnTheProject() throws Exception {
        // Used by the tests that act on the project's node through the explorer.
        ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow("Project Explorer");
        SwingUtilities.invokeAndWait(() -> window.show(null));
        ProjectExplorerWindow explorer =
                (ProjectExplorerWindow) window.getContentManager().getContents()[0].getComponent();
        SwingUtilities.invokeAndWait(() -> {
            javax.swing.JTree tree = explorer.getProjectExplorer().getView().getTree();
            java.util.Enumeration<?> nodes =
                    ((DefaultMutableTreeNode) tree.getModel().getRoot()).breadthFirstEnumeration();
            while (nodes.hasMoreElements()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
                if (node.getUserObject() instanceof StudioOdpsProject) {
                    // Each matching node replaces the previous selection, so if several project
                    // nodes exist, the last one met breadth first stays selected.
                    tree.setSelectionPath(new javax.swing.tree.TreePath(node.getPath()));
                }
            }
        });
        return explorer;
    }

    @Test(timeout = 60000)
    public void ddlBuilderOpensOnTheProject() throws Exception {
        // Skipped headless, since dialog() waits for a showing window.
        Assume.assumeFalse("the builder is a dialog", GraphicsEnvironment.isHeadless());
        // the project's node chosen in the explorer, then its menu's Create Table
        ProjectExplorer explorer = explorerOnTheProject().getProjectExplorer();
        // invokeLater rather than invokeAndWait, so the test thread stays free to find and close
        // the dialog even if the action blocks while it is open.
        SwingUtilities.invokeLater(() -> explorer.getCreateTableAction().actionPerformed(null));
        // The title is the bundle message filled in with the project name p1.
        JDialog dialog = dialog(StudioBundle.msg("table.builder.title.create", "p1"));
        assertTrue(components(dialog).stream().anyMatch(c -> c instanceof DdlCreatePanel));
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    @Test(timeout = 60000)
    public void ddlBuilderWritesTheLifecycleBeforeTheQuery() throws Exception {
        Assume.assumeFalse("the builder is a dialog", GraphicsEnvironment.isHeadless());
        ProjectExplorer explorer = explorerOnTheProject().getProjectExplorer();
        SwingUtilities.invokeLater(() -> explorer.getCreateTableAction().actionPerformed(null));
        JDialog dialog = dialog(StudioBundle.msg("table.builder.title.create", "p1"));
        // The Select tab is found first, so its own text pane can be told apart from the DDL
        // preview pane later.
        Component selectTab = components(dialog).stream().filter(c -> c instanceof SelectTab).findFirst().get();
        SwingUtilities.invokeAndWait(() -> {
            // a lifecycle of 30 days, then the query typed on the Select tab
            Container line = components(dialog).stream().filter(c -> c instanceof JLabel
                    && StudioBundle.msg("table.builder.label.lifecycle").equals(((JLabel) c).getText()))
                    .findFirst().get().getParent();
            // Ticks the row's check box before the text field is set to 30.
            firstCheckBox(line).doClick();
            ((JTextField) components(line).stream().filter(c -> c instanceof JTextField).findFirst().get()).setText("30");
            ((JTextPane) components(selectTab).stream().filter(c -> c instanceof JTextPane).findFirst().get())
                    .setText("select word from words");
        });
        // Lets event-thread updates queued by these edits run, so the preview holds the new DDL
        // when it is read.
        SwingUtilities.invokeAndWait(() -> { });
        // the DDL script shown below the tabs
        String ddl = components(dialog).stream()
                .filter(c -> c instanceof JTextPane && !SwingUtilities.isDescendingFrom(c, selectTab))
                .map(c -> ((JTextPane) c).getText()).findFirst().get();
        // Disposed before asserting, so a failed assertion leaves no dialog open.
        SwingUtilities.invokeAndWait(dialog::dispose);
        // Expects the LIFECYCLE clause to come immediately before the AS query.
        assertTrue(ddl, ddl.endsWith("LIFECYCLE 30\n AS select word from words;"));
    }

    @Test(timeout = 60000)
    public void privilegesOfTheProjectShow() throws Exception {
        Assume.assumeFalse("the privileges show in a dialog", GraphicsEnvironment.isHeadless());
        ProjectExplorerWindow explorer = explorerOnTheProject();
        // Clicks the toolbar button of the ShowOdpsPrivilege action while the project node is
        // selected.
        SwingUtilities.invokeAndWait(() -> click(explorer, "ShowOdpsPrivilege"));
        JDialog dialog = dialog(StudioBundle.msg("privilege.action.description"));
        assertTrue(components(dialog).stream().anyMatch(c -> c instanceof ShowPrivilegePanel));
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    @Test(timeout = 60000)
    public void jobExplorerListsTheProjectsJobs() throws Exception {
        // The job is run to completion first, so it is already a historical job when the explorer
        // lists them.
        Instance job = SQLTask.run(odps, "select 'listed' as word;");
        job.waitForSuccess();
        ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow("Job Explorer");
        SwingUtilities.invokeAndWait(() -> window.show(null));
        JobExplorerWindow explorer = (JobExplorerWindow) window.getContentManager().getContents()[0].getComponent();
        SwingUtilities.invokeAndWait(() -> {
            // Chooses the first registered project's service project, then the all-historical
            // status, then refreshes, all in one event-thread task.
            choose(explorer, StudioManager.getInstance().getStudioOdpsProjects().getProjects().iterator().next()
                    .getServiceProject().toString());
            choose(explorer, JobFilter.Status.ALL_HISTORICAL.getText());
            click(explorer, "Job.Refresh");
        });
        // Passes once the listed instance ids include the submitted job's id.
        waitFor("jobs of p1", () -> explorer.getJobListTableView().getItems().stream().map(InstanceInfo::getId)
                .collect(Collectors.toList()), seen -> ((List<?>) seen).contains(job.getId()));
    }

    @Test(timeout = 60000)
    public void submitTimeFilterOpensAtItsRange() throws Exception {
        // the Job Explorer's submit time popup opens at the filter's range, and Apply reads the range back from it
        JobFilter.SubmitTime filter = new JobFilter.SubmitTime();
        // A lower bound four days back at 03:00. Setting the popup from the filter and reading it
        // back must return the same date-time exactly.
        filter.setLowerDateTime(LocalDate.now().minusDays(4).atTime(3, 0));
        LocalDateTime[] applied = new LocalDateTime[1];
        SwingUtilities.invokeAndWait(() -> {
            TimeRangeSliderPanel popup = new TimeRangeSliderPanel();
            popup.setRange(filter);
            applied[0] = popup.getLowerDateTime();
        });
        assertEquals(filter.getLowerDateTime(), applied[0]);
    }

    @Test(timeout = 60000)
    public void scriptOpensHighlighted() throws Exception {
        // The editor is expected to be showing only when a display exists.
        EditorImpl editor = openEditor(script("highlight.odpsql", "select word from words;\n"));
        assertEquals(!GraphicsEnvironment.isHeadless(), editor.getComponent().isShowing());
        // Offset 0 is the start of "select" and offset 7 the start of "word", after "select ".
        assertEquals(OdpsqlHighlightColors.KEYWORD, editor.getHighlightAt(0));
        assertEquals(OdpsqlHighlightColors.IDENTIFIER, editor.getHighlightAt(7));
    }

    @Test(timeout = 60000)
    public void annotatorMarksUnknownTable() throws Exception {
        String text = "select a from no_such_table;\n";
        EditorImpl editor = openEditor(script("error.odpsql", text));
        // Only ERROR annotations are counted; warnings and weaker ones are ignored.
        List<Annotation> errors = editor.getAnnotations().stream()
                .filter(annotation -> annotation.getSeverity() == HighlightSeverity.ERROR).collect(Collectors.toList());
        assertEquals(1, errors.size());
        // The error starts at the table name's offset: "select a from " is 14 characters, so
        // offset 14.
        assertEquals(text.indexOf("no_such_table"), errors.get(0).getStartOffset());
        assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().contains("no_such_table"));
    }

    @Test(timeout = 60000)
    public void starExpandsToTheTablesColumns() throws Exception {
        String text = "select 'x' as tag, * from words;\n";
        VirtualFile file = script("expand.odpsql", text);
        EditorImpl editor = openEditor(file);
        SwingUtilities.invokeAndWait(() -> {
            // The PSI element at the '*' offset, 19 in this text, is what the intention acts on.
            PsiElement star = PsiManager.getInstance(project).findFile(file).findElementAt(text.indexOf('*'));
            assertTrue(new ExpandColumnList().isAvailable(project, editor, star));
            // as the IDE runs an intention: in a command and a write action
            CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication()
                    .runWriteAction(() -> new ExpandColumnList().invoke(project, editor, star)), null, null);
        });
        // The star becomes words.word: the table name qualifies each column of schema(), which has
        // the single column word.
        assertEquals("select 'x' as tag, words.word from words;\n", editor.getDocument().getText());
    }

    @Test
    public void dateOnlyFormatIsValid() {
        // The quotes are part of the string passed to isFormatValid.
        assertTrue(OdpsQlDateFormatInspection.isFormatValid("'yyyy-mm-dd'"));
    }

    @Test(timeout = 60000)
    public void keywordCompletionAtCaret() throws Exception {
        String text = "select a fr";
        EditorImpl editor = openEditor(script("complete.odpsql", text));
        List<String> items = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // The caret goes to the end of the text, just after "fr". Basic completion then runs
            // with invocation count 1.
            editor.getCaretModel().moveToOffset(text.length());
            for (LookupElement item : new CodeCompletionHandlerBase(CompletionType.BASIC).complete(project, editor, 1)) {
                items.add(item.getLookupString().trim());
            }
        });
        // FROM must be offered, and every offered string, once trimmed, must start with "F".
        assertTrue(items.toString(), items.contains("FROM"));
        assertTrue(items.toString(), items.stream().allMatch(item -> item.startsWith("F")));
    }

    @Test(timeout = 60000)
    public void newScriptComesFromItsTemplate() throws Exception {
        Assume.assumeFalse("the action asks in a dialog", GraphicsEnvironment.isHeadless());
        // New > MaxCompute > script on the project's folder in the project view
        PsiDirectory folder = PsiManager.getInstance(project).findDirectory(project.getBaseDir());
        // An IDE view whose only directory is the project's base folder; selecting an element does
        // nothing.
        IdeView view = new IdeView() {
            @Override
            public PsiDirectory[] getDirectories() {
                return new PsiDirectory[]{folder};
            }

            @Override
            public PsiDirectory getOrChooseDirectory() {
                return folder;
            }

            @Override
            public void selectElement(PsiElement element) {
            }
        };
        // The data context answers only PROJECT and IDE_VIEW and returns null for every other key.
        AnActionEvent event = AnActionEvent.createFromDataContext("ProjectViewPopup", null, dataId ->
                CommonDataKeys.PROJECT.is(dataId) ? project : LangDataKeys.IDE_VIEW.is(dataId) ? view : null);
        // invokeLater, because the action asks for the name in a dialog that the test then fills
        // in from this thread.
        SwingUtilities.invokeLater(() -> ActionManager.getInstance().getAction("CreateOdpsFile").actionPerformed(event));
        JDialog dialog = dialog(StudioBundle.msg("odps.sql.project.createFile.dialogTitle"));
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) components(dialog).stream().filter(c -> c instanceof JTextField).findFirst().get())
                    .setText("fresh");
            components(dialog).stream().filter(c -> c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText()))
                    .map(c -> (AbstractButton) c).findFirst().get().doClick();
        });
        File file = new File(project.getBasePath(), "fresh.osql");
        // The file appears asynchronously, so the test polls for it instead of checking once.
        waitFor("the new script", file::isFile, Boolean.TRUE::equals);
        // The new file must start with the template's header line naming the script.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .startsWith("-- MaxCompute SQL script fresh\n"));
        VirtualFile created = LocalFileSystem.getInstance().findFileByIoFile(file);
        waitFor("its editor", () -> FileEditorManager.getInstance(project).isFileOpen(created), Boolean.TRUE::equals);
    }

    /** Runs the script file as the editor toolbar's run action does, and waits for its run to end. */
    private static RunContentDescriptor runScript(VirtualFile file) throws Exception {
        // The data context gives only the project and the file, no editor, so the run must work
        // from the file alone.
        AnAction run = ActionManager.getInstance().getAction("RunOdpsQLScript");
        AnActionEvent event = AnActionEvent.createFromDataContext("EditorToolbar", null, dataId ->
                CommonDataKeys.PROJECT.is(dataId) ? project : CommonDataKeys.VIRTUAL_FILE.is(dataId) ? file : null);
        SwingUtilities.invokeAndWait(() -> run.actionPerformed(event));
        // lastRun is read right after actionPerformed returns, so the run's descriptor must be
        // registered by then. Otherwise the size assertion in lastRun fails.
        RunContentDescriptor descriptor = lastRun();
        // waitFor returns false if the process has not ended within 60 seconds, which fails the
        // test.
        assertTrue(descriptor.getProcessHandler().waitFor(60000));
        return descriptor;
    }

    @Test(timeout = 120000)
    public void statementAtTheCaretRuns() throws Exception {
        String text = "select 'first' as word;\nselect 'second' as word;\n";
        VirtualFile file = script("statements.odpsql", text);
        EditorImpl editor = openEditor(file);
        // The caret sits inside the second statement, so only that statement's output is expected.
        SwingUtilities.invokeAndWait(() -> editor.getCaretModel().moveToOffset(text.indexOf("second")));
        // the editor's popup menu item
        AnAction run = ActionManager.getInstance().getAction("RunOdpsQLStatement");
        AnActionEvent event = AnActionEvent.createFromDataContext("EditorPopup", null, dataId ->
                CommonDataKeys.PROJECT.is(dataId) ? project : CommonDataKeys.VIRTUAL_FILE.is(dataId) ? file : null);
        SwingUtilities.invokeAndWait(() -> run.actionPerformed(event));
        RunContentDescriptor descriptor = lastRun();
        assertTrue(descriptor.getProcessHandler().waitFor(60000));
        // An exit code of 0 is expected once the process has ended.
        assertEquals(Integer.valueOf(0), descriptor.getProcessHandler().getExitCode());
        String shown = shownText(descriptor);
        assertTrue(shown, shown.contains("second") && !shown.contains("first"));
    }

    /** The texts the run window shows for a run. */
    private static String shownText(RunContentDescriptor descriptor) throws Exception {
        // Flushes pending event-thread updates, then joins the text of every text component in the
        // run's view, one per line.
        SwingUtilities.invokeAndWait(() -> { });
        return components(descriptor.getComponent()).stream()
                .filter(component -> component instanceof javax.swing.text.JTextComponent)
                .map(component -> ((javax.swing.text.JTextComponent) component).getText())
                .collect(Collectors.joining("\n"));
    }

    @Test(timeout = 120000)
    public void sqlScriptRunSubmitsAndShowsTheJob() throws Exception {
        RunContentDescriptor descriptor = runScript(script("run.odpsql", "select 'hello' as greeting;\n"));
        assertEquals(Integer.valueOf(0), descriptor.getProcessHandler().getExitCode());
        // The run's console must be the studio's running-window session, and the Run tool window
        // must be visible.
        assertTrue(descriptor.getExecutionConsole() instanceof RunningWindowSession);
        assertTrue(ToolWindowManager.getInstance(project).getToolWindow("Run").isVisible());
        String shown = shownText(descriptor);
        assertTrue(shown, shown.contains("SUCCESS"));
        // The job status and the query's value must both appear among the shown texts.
        assertTrue(shown, shown.contains("hello"));
    }

    @Test(timeout = 120000)
    public void scriptRunFromTheProjectViewRunsThatFile() throws Exception {
        // another script's editor is the selected one, its text selected
        EditorImpl focused = openEditor(script("focused.odpsql", "select 'in_the_focused_editor' as word;\n"));
        // Selects the whole text of the other editor, so the test can prove that the run ignores
        // the focused editor and its selection.
        SwingUtilities.invokeAndWait(() -> focused.getSelectionModel().setSelection(0, focused.getDocument().getTextLength()));
        RunContentDescriptor descriptor = runScript(script("viewed.odpsql", "select 'in_the_viewed_file' as word;\n"));
        assertEquals(Integer.valueOf(0), descriptor.getProcessHandler().getExitCode());
        String shown = shownText(descriptor);
        // Output must come from the file in the data context, not from the focused editor.
        assertTrue(shown, shown.contains("in_the_viewed_file") && !shown.contains("in_the_focused_editor"));
    }

    @Test(timeout = 120000)
    public void sqlHistoryListsTheRuns() throws Exception {
        Assume.assumeFalse("the history shows in a dialog", GraphicsEnvironment.isHeadless());
        String sql = "select 'remembered' as word;";
        // A script runs first, so the history has an entry when its dialog opens.
        assertEquals(Integer.valueOf(0), runScript(script("history.odpsql", sql + "\n")).getProcessHandler().getExitCode());
        SwingUtilities.invokeAndWait(() -> ActionManager.getInstance().getAction("SqlHistory").actionPerformed(
                AnActionEvent.createFromDataContext("EditorPopup", null, dataId -> CommonDataKeys.PROJECT.is(dataId) ? project : null)));
        JDialog dialog = dialog(StudioBundle.msg("sqlHistory.dialog.title"));
        SqlHistoryTableView table = (SqlHistoryTableView) components(dialog).stream()
                .filter(c -> c instanceof SqlHistoryTableView).findFirst().get();
        // Matched by containment, since a stored entry may hold more text than the statement
        // itself.
        waitFor("SQL history", () -> table.getItems().stream().map(SqlHistory::getSql).collect(Collectors.toList()),
                seen -> ((List<?>) seen).stream().anyMatch(text -> String.valueOf(text).contains(sql)));
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    private static RunContentDescriptor lastRun() {
        // The newest descriptor is taken to be the last in the list; an empty list fails the
        // assertion.
        List<RunContentDescriptor> runs = ExecutionManager.getInstance(project).getRunningDescriptors();
        assertNotEquals(0, runs.size());
        return runs.get(runs.size() - 1);
    }

    /** A UDF for the local run. */
    public static class Upper extends UDF {
        /**
         * Null input gives null; otherwise the text is upper-cased in the default locale, for
         * example "hello" becomes "HELLO".
         */
        public String evaluate(String s) {
            return s == null ? null : s.toUpperCase();
        }
    }

    @Test(timeout = 120000)
    public void javaUdfRunsOnLocalWarehouse() throws Exception {
        // Builds a table folder under the project's warehouse: a schema file whose lines are
        // project, table and name:TYPE columns, and a data file with one row per line.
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
        // The UDF runs over table words of p1, reading column word, so each row passes through
        // evaluate.
        configuration.setOdpsJavaType("UDF");
        configuration.setOdpsProjectName("p1");
        configuration.setTableName("words");
        configuration.setTableColumns("word");
        // Adds the settings as a non-shared configuration before it is executed.
        RunManager.getInstance(project).addConfiguration(settings, false);
        // an invalid configuration would open the modal Run/Debug Configurations dialog: fail on it instead
        configuration.checkConfiguration();
        SwingUtilities.invokeAndWait(() -> ProgramRunnerUtil.executeConfiguration(settings, new DefaultRunExecutor()));

        RunContentDescriptor descriptor = lastRun();
        assertTrue(descriptor.getProcessHandler().waitFor(60000));
        // The console is cast to ConsoleViewImpl to read its text. That text also serves as the
        // message of both assertions below.
        String output = ((ConsoleViewImpl) descriptor.getExecutionConsole()).getText();
        assertEquals(output, Integer.valueOf(0), descriptor.getProcessHandler().getExitCode());
        // The two rows hello and world must come out upper-cased, each on its own line.
        assertTrue(output, output.contains("HELLO\nWORLD\n"));
    }

    @Test(timeout = 60000)
    public void copiedSqlRunConfigurationKeepsTheOriginalsSettings() throws Exception {
        OdpsRunConfiguration original = (OdpsRunConfiguration) RunManager.getInstance(project)
                .createRunConfiguration("original", OdpsRunConfigurationType.getInstance().getFactory()).getConfiguration();
        original.getParameters().setJobName("original_job");
        // the IDE's copy of the configuration, whose job name and macros the user then edits
        OdpsRunConfiguration copy = original.clone();
        copy.getParameters().setJobName("copied_job");
        copy.getParameters().getMacros().put("day", "1");
        assertEquals("original_job", original.getParameters().getJobName());
        assertTrue(original.getParameters().getMacros().isEmpty());
    }

    @Test(timeout = 120000)
    public void settingsLinksOpenTheirPages() throws Exception {
        // the ids and the name by which the plug-in's own links open its pages
        for (String link : new String[]{"studioMain", "studioAccounts", "studioSdk", JobConfigurableProvider.DISPLAY_NAME}) {
            // Cancel, so none of these pages applies anything.
            openAndClose(link, false, "Cancel");
        }
    }

    @Test(timeout = 120000)
    public void generalPageSavesOnACleanHome() throws Exception {
        StudioSettings settings = StudioSettingsManager.getInstance().getStudioSettings();
        // The current job folder is saved so the finally block can restore it.
        String jobs = settings.generalSettings.jobPathDirector;
        try {
            // the default job folder, which nothing has made in the clean home
            settings.generalSettings.jobPathDirector = new GeneralSettings().jobPathDirector;
            openAndConfirm("studioMain", false);
            assertTrue(new File(settings.generalSettings.jobPathDirector).isDirectory());
        } finally {
            settings.generalSettings.jobPathDirector = jobs;
        }
    }

    @Test(timeout = 120000)
    public void settingsPagesOpenAndSave() throws Exception {
        StudioSettings settings = StudioSettingsManager.getInstance().getStudioSettings();
        // Points the job folder at a new temporary folder before the pages are confirmed; unlike
        // the other settings here, it is not restored afterwards.
        settings.generalSettings.jobPathDirector = TMP.newFolder("jobs").getPath();
        boolean coloring = settings.syntaxColorSettings.enableSyntaxColoring;
        try {
            for (String id : new String[]{"studioMain", "studioAccounts", "MaxComputeStudio.Projects",
                    "MaxComputeStudio.SqlLanguage", "MaxComputeStudio.CodeCompletion", "MaxComputeStudio.Job",
                    "studioSdk", "MaxComputeStudio.Debugger", "MaxComputeStudio.UsageStatistics"}) {
                // the SQL page's first check box turns syntax colouring on or off
                openAndConfirm(id, id.endsWith("SqlLanguage"));
            }
            assertEquals(!coloring, settings.syntaxColorSettings.enableSyntaxColoring);
        } finally {
            settings.syntaxColorSettings.enableSyntaxColoring = coloring;
        }
    }

    /** The dialog of that title once it shows. */
    private static JDialog dialog(String title) throws Exception {
        // Polls every 50 ms for up to 20 seconds and returns the first showing JDialog with that
        // exact title. The window list is read on the calling thread.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    return (JDialog) window;
                }
            }
        }
        throw new AssertionError("no dialog " + title);
    }

    /** Opens the settings page as the IDE's settings dialog does, toggles its first check box if asked, and confirms. */
    private static void openAndConfirm(String id, boolean toggle) throws Exception {
        openAndClose(id, toggle, "OK");
    }

    /** Opens the settings page by its id or name, toggles its first check box if asked, and closes it with the button. */
    private static void openAndClose(String id, boolean toggle, String button) throws Exception {
        // Headless, the page is used without a dialog. reset loads the settings into the new
        // component, the check box is toggled if asked, and apply runs only for "OK"; any other
        // button applies nothing.
        if (GraphicsEnvironment.isHeadless()) {
            Configurable page = ShowSettingsUtilImpl.findConfigurable(id);
            JComponent component = page.createComponent();
            page.reset();
            if (toggle) {
                firstCheckBox(component).doClick();
            }
            if ("OK".equals(button)) {
                page.apply();
            }
            return;
        }
        // The page's display name is used as the title to look for.
        String title = ShowSettingsUtilImpl.findConfigurable(id).getDisplayName();
        // invokeLater, so the test thread stays free to find and operate the settings dialog while
        // it is open.
        SwingUtilities.invokeLater(() -> ShowSettingsUtilImpl.showSettingsDialog(project, id, ""));
        JDialog shown = dialog(title);
        SwingUtilities.invokeAndWait(() -> {
            if (toggle) {
                firstCheckBox(shown).doClick();
            }
            // Clicks the first button whose text equals the given one.
            components(shown).stream().filter(c -> c instanceof AbstractButton && button.equals(((AbstractButton) c).getText()))
                    .map(c -> (AbstractButton) c).findFirst().get().doClick();
        });
        // an error of the page would show in a message box of the same title
        SwingUtilities.invokeAndWait(() -> { });
        // No showing dialog with the page's title may remain, which covers both a dialog that did
        // not close and an error box of that title.
        for (Window window : Window.getWindows()) {
            assertTrue(id, !(window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())));
        }
    }

    private static JCheckBox firstCheckBox(Component component) {
        // The first check box in pre-order; the cast cannot fail because of the filter, but get()
        // throws if there is none.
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
