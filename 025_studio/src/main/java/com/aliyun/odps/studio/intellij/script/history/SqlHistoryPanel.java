/*
 * Shows past SQL runs as a paged, filterable table above a preview editor, and lets the user open
 * a run's job details, copy its SQL into an editor, or diff two runs. The constructor builds the
 * center splitter before the top bar because both toolbars target it, then calls refreshTable,
 * which loads the page described by the shared filter on a background task and installs it as a
 * new table model on the event thread. Find, previous and next all change that filter and then
 * call refreshTable again. getData turns the selected rows into ProjectInstance values for the
 * toolbar actions.
 */
package com.aliyun.odps.studio.intellij.script.history;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Odps;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ResourceEditorUtil;
import com.aliyun.odps.studio.intellij.ide.StudioDataKeys;
import com.aliyun.odps.studio.intellij.job.action.JobDetailsOpenAction;
import com.aliyun.odps.studio.intellij.job.manager.InstanceService;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.aliyun.odps.studio.job.info.InstanceDetailClickSource;
import com.aliyun.odps.studio.job.info.ProjectInstance;
import com.aliyun.odps.studio.job.odps.server.SdkInstance;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.Splitter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.table.TableView;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements DataProvider so that actions whose target component is the splitter, which sits
 * inside this panel, can read the selected run or runs through getData.
 */
public class SqlHistoryPanel extends JPanel implements DataProvider {
    private static final String FETCH_DATA_TEXT = StudioBundle.msg("sqlHistory.fetching.text");
    private static final String SELECT_ONE_TEXT = StudioBundle.msg("sqlHistory.warn.selectOne");

    private Project project;
    private Splitter splitter;
    /**
     * Holds the search criteria and the current page. The find, previous and next actions change
     * it, and the background task in refreshTable reads it.
     */
    private SqlHistoryFilter filter;
    private ComboBox odpsProjectCombo;
    private JBTextField fileNameField;
    private JBTextField sqlSnippetField;
    private JBLabel curPageNo;
    private TableView<SqlHistory> sqlTable;
    /**
     * Editor shown in the lower half of the splitter. It stays null until a row is first selected.
     */
    private TextEditor textEditor;
    /**
     * Status line that shows the fetching text, the select-one warning, or nothing.
     */
    private JBLabel info;

    public SqlHistoryPanel(Project project) {
        super(new BorderLayout());
        this.project = project;
        filter = new SqlHistoryFilter();
        JComponent centerPanel = createCenterPanel();
        JComponent topPanel = createTopPanel(centerPanel);
        add(topPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);
        // Must exist before refreshTable runs, because refreshTable writes the fetching text to it
        // at once.
        info = new JBLabel();
        add(info, BorderLayout.SOUTH);
        refreshTable();
    }

    /**
     * PROJECT_INSTANCE yields the single selected run, or null when nothing resolves. JOB_DIFF
     * yields a pair only when both runs resolve. Every other key gets null.
     */
    @Nullable
    @Override
    public Object getData(@NotNull String dataId) {
        if(StudioDataKeys.PROJECT_INSTANCE.is(dataId)) {
            SqlHistory sqlHistory = sqlTable.getSelectedObject();
            return buildProjectInstance(sqlHistory);
        }
        if(StudioDataKeys.JOB_DIFF.is(dataId)) {
            List<SqlHistory> sqlHistories = sqlTable.getSelectedObjects();
            // Diffing needs exactly two rows: with one or three selected, the method falls through
            // to null.
            if (sqlHistories != null && sqlHistories.size() == 2) {
                ProjectInstance leftInstance = buildProjectInstance(sqlHistories.get(0));
                ProjectInstance rightInstance = buildProjectInstance(sqlHistories.get(1));
                // If either row's project is not registered, no pair is offered and the diff
                // actions receive null.
                if (leftInstance != null && rightInstance != null) {
                    return new ProjectInstance[]{leftInstance, rightInstance};
                }
            }
        }
        return null;
    }

    /**
     * Looks up the registered project by the row's endpoint and project name, then gets the
     * instance by project name and instance id through the SDK. Returns null for a null row or an
     * unregistered project.
     */
    private ProjectInstance buildProjectInstance(SqlHistory sqlHistory) {
        if(sqlHistory != null) {
            StudioOdpsProject odpsProject = StudioManager.getInstance().getStudioOdpsProjects()
                    .get(sqlHistory.getEndpoint(), sqlHistory.getProjectName());
            if(odpsProject != null) {
                Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess());
                Instance inst = odps.instances().get(sqlHistory.getProjectName(), sqlHistory.getInstanceId());
                return new ProjectInstance(odpsProject, new SdkInstance(inst));
            }
        }
        return null;
    }

    private JComponent createCenterPanel(){
        // A vertical splitter: the table goes in the top half and the SQL preview in the bottom
        // half.
        splitter = new Splitter(true);
        sqlTable = new SqlHistoryTableView();
        splitter.setFirstComponent(ScrollPaneFactory.createScrollPane(sqlTable));
        sqlTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double-click opens the details, so single clicks just change
                // the selection.
                if(e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    openSqlDetail();
                }
            }
        });
        // Each selection change builds a fresh editor from the row's SQL. The earlier editor is
        // replaced in the splitter and disposed here; dispose releases the last one.
        sqlTable.getSelectionModel().addListSelectionListener((lse)->{
            try {
                SqlHistory sqlHistory = sqlTable.getSelectedObject();
                if (sqlHistory != null) {
                    info.setText("");
                    StudioOdpsProject odpsProject = StudioManager.getInstance().getStudioOdpsProjects()
                            .get(sqlHistory.getEndpoint(), sqlHistory.getProjectName());
                    // The virtual file is named after the instance id and holds the row's SQL text
                    // as its content.
                    OdpsScriptVirtualFile scriptFile = new OdpsScriptVirtualFile(odpsProject,
                            sqlHistory.getInstanceId() + "_sql_history", sqlHistory.getSql());
                    scriptFile.setWritable(true);
                    TextEditor oldEditor = textEditor;
                    textEditor = InstanceService.createEditor(project, scriptFile);
                    splitter.setSecondComponent(textEditor.getComponent());
                    if (oldEditor != null) {
                        InstanceService.disposeEditor(oldEditor);
                    }
                }
            } catch (Exception ex) {
                StudioManager.getInstance().getStudioLogger().warn(SqlHistoryPanel.class, "choose sql fail", ex);
            }
        });
        // Lets the user type in the table to jump to matching rows.
        new TableSpeedSearch(sqlTable);
        return splitter;
    }

    private JComponent createTopPanel(JComponent targetComponent) {
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        topPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIUtil.CONTRAST_BORDER_COLOR));
        ActionToolbar actionToolbar = buildActionToolbar(targetComponent);
        topPanel.add(actionToolbar.getComponent());
        // Glue pushes the filter controls and paging toolbar to the right edge, with the action
        // toolbar on the left.
        topPanel.add(Box.createHorizontalGlue());
        topPanel.add(new JBLabel(StudioBundle.msg("sqlHistory.filter.project")));
        // The project choices are read once, when the panel is built.
        odpsProjectCombo = new ComboBox(SqlHistoryFilter.getAllOdpsProjects());
        topPanel.add(odpsProjectCombo);
        topPanel.add(new JBLabel(StudioBundle.msg("sqlHistory.filter.file")));
        fileNameField = new JBTextField(5);
        topPanel.add(fileNameField);
        topPanel.add(new JBLabel(StudioBundle.msg("sqlHistory.filter.sql")));
        sqlSnippetField = new JBTextField(10);
        topPanel.add(sqlSnippetField);
        ActionToolbar searchToolbar = buildSearchToolbar(targetComponent);
        topPanel.add(searchToolbar.getComponent());
        curPageNo = new JBLabel();
        topPanel.add(curPageNo);
        return topPanel;
    }

    private ActionToolbar buildActionToolbar(JComponent targetComponent) {
        AnAction showDetailAction = new AnAction(
                StudioBundle.msg("sqlHistory.action.detail.text"),
                StudioBundle.msg("sqlHistory.action.detail.description"),
                AllIcons.Actions.Preview
        ) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                openSqlDetail();
            }
        };
        AnAction copySqlAction = new AnAction(
                StudioBundle.msg("sqlHistory.action.copy.text"),
                StudioBundle.msg("sqlHistory.action.copy.description"),
                AllIcons.Actions.Copy
        ) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                SqlHistory sqlHistory = sqlTable.getSelectedObject();
                if(sqlHistory != null) {
                    StudioOdpsProject odpsProject = StudioManager.getInstance().getStudioOdpsProjects()
                            .get(sqlHistory.getEndpoint(), sqlHistory.getProjectName());
                    ResourceEditorUtil.copySqlToEditor(project, odpsProject, sqlHistory.getSql());
                }else {
                    // With no row selected, the user is told to pick one instead of getting an
                    // error.
                    info.setText(SELECT_ONE_TEXT);
                }
            }
        };
        DefaultActionGroup group = new DefaultActionGroup();
        group.add(showDetailAction);
        group.add(copySqlAction);
        //add diff action group
        group.add(ActionManager.getInstance().getAction("Job.Diff.Group"));
        ActionToolbar actionToolBar = ActionManager.getInstance()
                .createActionToolbar("OdpsQl.SqlHistory.Toolbar", group, true);
        actionToolBar.setTargetComponent(targetComponent);
        return actionToolBar;
    }

    private ActionToolbar buildSearchToolbar(JComponent targetComponent) {
        AnAction previousAction = new AnAction(
                StudioBundle.msg("sqlHistory.action.previous.text"),
                StudioBundle.msg("sqlHistory.action.previous.description"),
                AllIcons.Diff.Arrow
        ) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                // The filter reports whether the page actually changed, and the table reloads only
                // when it did.
                if(filter.previousPage()) {
                    refreshTable();
                }
            }

            @Override
            public void update(@NotNull AnActionEvent e) {
                // Update keeps the button disabled on the first page, so actionPerformed is rarely
                // reached with no previous page.
                e.getPresentation().setEnabled(filter.hasPreviousPage());
            }
        };
        AnAction nextAction = new AnAction(
                StudioBundle.msg("sqlHistory.action.next.text"),
                StudioBundle.msg("sqlHistory.action.next.description"),
                AllIcons.Diff.ArrowRight
        ) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                if(filter.nextPage()) {
                    refreshTable();
                }
            }

            @Override
            public void update(@NotNull AnActionEvent e) {
                e.getPresentation().setEnabled(filter.hasNextPage());
            }
        };
        AnAction findAction = new AnAction(
                StudioBundle.msg("sqlHistory.action.find.text"),
                StudioBundle.msg("sqlHistory.action.find.description"),
                AllIcons.Actions.Find
        ) {
            @Override
            public void actionPerformed(@NotNull AnActionEvent e) {
                // Resets the filter before applying the new criteria, so a new search does not
                // keep the old paging state.
                filter.reset();
                // The combo is filled from SqlHistoryFilter.getAllOdpsProjects, and its items are
                // cast to ServiceProject here.
                filter.setServiceProject((ServiceProject) odpsProjectCombo.getSelectedItem());
                filter.setFileName(fileNameField.getText());
                filter.setSqlSnippet(sqlSnippetField.getText());
                refreshTable();
            }
        };
        DefaultActionGroup group = new DefaultActionGroup();
        group.add(findAction);
        group.add(previousAction);
        group.add(nextAction);
        ActionToolbar actionToolBar = ActionManager.getInstance()
                .createActionToolbar("OdpsQl.SqlHistory.Search", group, true);
        actionToolBar.setTargetComponent(targetComponent);
        return actionToolBar;
    }

    private void refreshTable() {
        info.setText(FETCH_DATA_TEXT);
        // The false argument makes the task non-cancellable. The status text stays on the fetching
        // message until the task posts its result.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, FETCH_DATA_TEXT, false) {
            @Override
            public void run(@NotNull ProgressIndicator progressIndicator) {
                // The query runs on the background thread, so the UI does not block while history
                // is read.
                List<SqlHistory> histories = SqlHistoryDao.getInstance().getSqlHistories(filter);
                // Swing components may only be changed on the event thread, so all table and label
                // updates are posted there.
                EventQueue.invokeLater(()-> {
                    info.setText("");
                    ListTableModel<SqlHistory> tableModel = new ListTableModel<>(
                            SqlHistoryTableView.COLUMNS, histories, 0
                    );
                    sqlTable.setModelAndUpdateColumns(tableModel);
                    //page no in display
                    curPageNo.setText(String.valueOf(filter.getCurPageNo()+1));
                    // Replacing the model drops the selection, so the preview from the old page is
                    // removed as well.
                    splitter.setSecondComponent(null);
                });
            }
        });
    }

    /**
     * Resolves the selected row's project and instance the same way buildProjectInstance does,
     * then opens the job details tagged with the SQL-history source.
     */
    private void openSqlDetail() {
        SqlHistory sqlHistory = sqlTable.getSelectedObject();
        if(sqlHistory != null) {
            info.setText("");
            StudioOdpsProject odpsProject = StudioManager.getInstance().getStudioOdpsProjects()
                    .get(sqlHistory.getEndpoint(), sqlHistory.getProjectName());
            // A row whose project is no longer registered opens no detail.
            if (odpsProject == null) {
                return;
            }
            Odps odps = OdpsUtil.getOdps(odpsProject.getProjectAccess());
            Instance inst = odps.instances().get(sqlHistory.getProjectName(), sqlHistory.getInstanceId());
            JobDetailsOpenAction.openJobDetail(project, odpsProject, new SdkInstance(inst),
                    InstanceDetailClickSource.SQL_HISTORY);
        }else {
            info.setText(SELECT_ONE_TEXT);
        }
    }

    /**
     * Releases the editor that is currently in the preview; the selection listener has already
     * released every earlier one.
     */
    public void dispose(){
        InstanceService.disposeEditor(textEditor);
    }
}
