/*
 * Shows a chosen user's privileges and label grants in one project as a panel of tabs. The
 * constructor builds the top, tab and status areas, then calls init to pick the project, user and
 * starting tab. fetchPrivilege fetches the privilege and label-grant JSON for the typed user and
 * hands it to showPrivilege, which refills the JSON editor, the five privilege tables and the
 * label table. Changing the combo selection calls showUser, which resets the user and owner fields
 * and clears every tab until the next search. Double-clicking a table, function or resource row
 * opens that object's detail view in the project explorer.
 */
package com.aliyun.odps.studio.intellij.project.ui;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.integration.base.service.MetaService;
import com.aliyun.odps.studio.intellij.component.util.ConfigUtil;
import com.aliyun.odps.studio.intellij.ide.Icons;
import com.aliyun.odps.studio.option.StudioSettingsManager;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.privilege.LabelItem;
import com.aliyun.odps.studio.project.privilege.PrivilegeItem;
import com.aliyun.odps.studio.project.privilege.PrivilegeObject;
import com.aliyun.odps.studio.project.privilege.SecurityManagerUtils;
import com.aliyun.odps.studio.project.privilege.UserPrivilegeInfo;
import com.intellij.icons.AllIcons;
import com.intellij.ide.BrowserUtil;
import com.intellij.json.JsonLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.TabbedPaneWrapper;
import com.intellij.ui.TableSpeedSearch;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.ui.table.TableView;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.intellij.util.ui.PlatformColors;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.table.IconTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.TableCellRenderer;

import org.jetbrains.annotations.NotNull;

public class ShowPrivilegePanel extends JPanel {

    /**
     * IDE project passed to the tab wrapper, the JSON editor factory and the explorer lookup.
     */
    private Project project;

    /**
     * Source of truth for the current project; getOdpsProject reads its selection on every fetch
     * and on every row double-click.
     */
    private ComboBox projectCombo;
    /**
     * Editable account to query; fetchPrivilege reads its text when the search runs, not when it
     * is typed.
     */
    private JBTextField user;
    /**
     * Read-only display of the selected project's owner, filled by showUser.
     */
    private JBTextField owner;

    /**
     * Tab order fixes the indexes init selects: 0 JSON, 1 project, 2 table, 3 function, 4
     * resource, 5 package, 6 label.
     */
    private TabbedPaneWrapper myTabs;
    private TableView<PrivilegeItem> projectPrivilege;
    private TableView<PrivilegeItem> tablePrivilege;
    private TableView<PrivilegeItem> functionPrivilege;
    private TableView<PrivilegeItem> resourcePrivilege;
    private TableView<PrivilegeItem> packagePrivilege;
    private TableView<LabelItem> labelPrivilege;
    /**
     * Header above the label table, holding the user's own label after a fetch.
     */
    private JBLabel userLabel;
    /**
     * Shows the raw privilege JSON; showPrivilege replaces the whole document text on each
     * refresh.
     */
    private TextEditor jsonEditor;

    /**
     * Status line: a search hint after a reset, a fetch message during a search, then empty or a
     * failure message.
     */
    private JBLabel info;

    /**
     * The three create methods must run before init, because init and the methods it calls write
     * to the combo, text fields, tabs and tables they create.
     */
    public ShowPrivilegePanel(Project project, StudioOdpsProject odpsProject,
                              PrivilegeObject privilegeObject, String account, boolean focusLabel) {
        this.project = project;
        setLayout(new BorderLayout());
        add(createTopPanel(), BorderLayout.NORTH);
        add(createPrivilegePanel(), BorderLayout.CENTER);
        add(createInfoPanel(), BorderLayout.SOUTH);

        init(odpsProject, privilegeObject, account, focusLabel);
    }

    private JComponent createTopPanel() {
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));
        topPanel.add(createProjectPanel());
        topPanel.add(createOwnerPanel());
        return topPanel;
    }

    private JComponent createProjectPanel() {
        JPanel projectPanel = new JPanel();
        projectPanel.setLayout(new BoxLayout(projectPanel, BoxLayout.X_AXIS));
        projectPanel.add(new JBLabel(StudioBundle.msg("privilege.project.label")));
        // The project list is read once here; projects added later do not appear until a new panel
        // is built.
        projectCombo = new ComboBox(
                new DefaultComboBoxModel(StudioManager.getInstance().getStudioOdpsProjects().getServiceProjects().toArray()));
        // Runs for selection changes only, so re-selecting the current item or the deselect event
        // of the old item does not reset anything.
        projectCombo.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                /* another project selected, reset the user to the project's default user */
                showUser(null);
            }
        });
        projectPanel.add(projectCombo);
        projectPanel.add(Box.createHorizontalStrut(5));
        projectPanel.add(new JBLabel(StudioBundle.msg("privilege.user.label")));
        user = new JBTextField(20);
        projectPanel.add(user);
        projectPanel.add(Box.createHorizontalStrut(5));
        // The button passes a null object, so a manual search selects no rows.
        JButton find = new JButton("search");
        find.setIcon(AllIcons.Actions.Find);
        find.setToolTipText(StudioBundle.msg("privilege.action.show.description"));
        find.addActionListener(e -> fetchPrivilege(null));
        projectPanel.add(find);
        return projectPanel;
    }

    private JComponent createOwnerPanel() {
        JPanel ownerPanel = new JPanel();
        ownerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        ownerPanel.add(new JBLabel(StudioBundle.msg("privilege.owner.label")));
        owner = new JBTextField(20);
        // Read-only because the owner comes from the project, not from the user.
        owner.setEditable(false);
        ownerPanel.add(owner);
        // The two help links below are added only when the internal option is set in the general
        // settings; each opens its page in the system browser.
        if (StudioSettingsManager.getInstance().getStudioSettings().generalSettings.isInternal()) {
            HyperlinkLabel guardLabel = new HyperlinkLabel(StudioBundle.msg("diagnosis.applyPrivilege.guard"),
                    PlatformColors.BLUE, UIUtil.getToolTipBackground(), PlatformColors.BLUE);
            guardLabel.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                protected void hyperlinkActivated(HyperlinkEvent e) {
                    BrowserUtil.browse("http://access-portal.example");
                }
            });
            ownerPanel.add(guardLabel);

            HyperlinkLabel adcLabel = new HyperlinkLabel(StudioBundle.msg("diagnosis.applyPrivilege.alipay"),
                    PlatformColors.BLUE, UIUtil.getToolTipBackground(), PlatformColors.BLUE);
            adcLabel.addHyperlinkListener(new HyperlinkAdapter() {
                @Override
                protected void hyperlinkActivated(HyperlinkEvent e) {
                    BrowserUtil.browse("https://data-portal.example/index.htm");
                }
            });
            ownerPanel.add(adcLabel);
        }
        return ownerPanel;
    }

    private JComponent createPrivilegePanel() {
        myTabs = new TabbedPaneWrapper(project);
        // Keeps the current preferred width but fixes the preferred height at 400 pixels, so the
        // tables get room without growing the panel sideways.
        myTabs.getComponent().setPreferredSize(
                new Dimension(myTabs.getComponent().getPreferredSize().width, 400));

        // An in-memory JSON file with text "{}" gives the editor JSON highlighting; the editor is
        // created from the file's virtual file and showPrivilege later overwrites its document.
        PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText(JsonLanguage.INSTANCE, "{}");
        jsonEditor = (TextEditor) new PsiAwareTextEditorProvider()
                .createEditor(project, psiFile.getVirtualFile());
        myTabs.addTab(StudioBundle.msg("privilege.tab.json"), AllIcons.FileTypes.Json,
                jsonEditor.getComponent(), StudioBundle.msg("privilege.tab.json.desc"));

        // Each privilege tab gets its own table with the same columns; its tooltip is an HTML list
        // of actions built by getPrivilegeTip.
        projectPrivilege = buildPrivilegeTable();
        myTabs.addTab(StudioBundle.msg("privilege.tab.project"), Icons.PROJECT,
                ScrollPaneFactory.createScrollPane(projectPrivilege),
                getPrivilegeTip(SecurityManagerUtils.PROJECT_ACTION_DESC_MAP));

        tablePrivilege = buildPrivilegeTable();
        myTabs.addTab(StudioBundle.msg("privilege.tab.table"), Icons.TABLE,
                ScrollPaneFactory.createScrollPane(tablePrivilege),
                getPrivilegeTip(SecurityManagerUtils.TABLE_ACTION_DESC_MAP));

        functionPrivilege = buildPrivilegeTable();
        myTabs.addTab(StudioBundle.msg("privilege.tab.function"), Icons.FUNCTION,
                ScrollPaneFactory.createScrollPane(functionPrivilege),
                getPrivilegeTip(SecurityManagerUtils.FUNCTION_ACTION_DESC_MAP));

        resourcePrivilege = buildPrivilegeTable();
        myTabs.addTab(StudioBundle.msg("privilege.tab.resource"), Icons.RESOURCE,
                ScrollPaneFactory.createScrollPane(resourcePrivilege),
                getPrivilegeTip(SecurityManagerUtils.RESOURCE_ACTION_DESC_MAP));

        packagePrivilege = buildPrivilegeTable();
        myTabs.addTab(StudioBundle.msg("privilege.tab.package"), Icons.PACKAGE,
                ScrollPaneFactory.createScrollPane(packagePrivilege),
                getPrivilegeTip(SecurityManagerUtils.PACKAGE_ACTION_DESC_MAP));

        // The label tab wraps its table in a panel so the user's label can sit above it.
        myTabs.addTab(StudioBundle.msg("privilege.tab.label"), Icons.LABEL,
                buildLabelPanel(), StudioBundle.msg("privilege.tab.label.desc"));
        return myTabs.getComponent();
    }

    private JComponent createInfoPanel() {
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        info = new JBLabel();
        infoPanel.add(info);
        return infoPanel;
    }

    /**
     * A null odpsProject keeps the combo's default first entry, fills in the user and owner fields
     * but fetches nothing, and leaves the table tab showing.
     */
    private void init(StudioOdpsProject odpsProject, PrivilegeObject privilegeObject, String account, boolean focusLabel) {
        if (odpsProject != null) {
            // If this differs from the current selection the item listener fires showUser(null)
            // here; the next line then sets the requested account.
            projectCombo.setSelectedItem(odpsProject.getServiceProject());
        }
        showUser(account);
        // The table tab is the default; it stays chosen when focusLabel is false and the object is
        // null or of any type not listed below.
        myTabs.setSelectedIndex(2);
        if (odpsProject != null) {
            fetchPrivilege(privilegeObject);
            if (focusLabel) {
                // Index 6 is the label tab, the last one added in createPrivilegePanel.
                myTabs.setSelectedIndex(6);
            } else if (privilegeObject != null) {
                // Maps the object's type to its tab: TABLE to 2, FUNCTION to 3, RESOURCE to 4;
                // PROJECT, PACKAGE and other types keep the table tab.
                com.aliyun.odps.compiler.PrivilegeObject.ObjectType objectType = privilegeObject.getObjectType();
                switch (objectType) {
                    case TABLE:
                        myTabs.setSelectedIndex(2);
                        break;
                    case FUNCTION:
                        myTabs.setSelectedIndex(3);
                        break;
                    case RESOURCE:
                        myTabs.setSelectedIndex(4);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * With a null account the user field takes the project's default user; a non-null account
     * overrides it even if no project is resolved. The tables are cleared and the hint shown only
     * when a project is resolved.
     */
    private void showUser(String account) {
        StudioOdpsProject odpsProject = getOdpsProject();
        if (odpsProject != null) {
            if (account == null) {
                updateUser(user, odpsProject.getUser());
            }
            updateUser(owner, odpsProject.getOwner());
            info.setText(StudioBundle.msg("privilege.info.search"));
            showPrivilege(null, null);
        }
        if (account != null) {
            updateUser(user, account);
        }
    }

    /**
     * Does nothing when no project is resolved or it has no SDK project, so a failed lookup leaves
     * the old tables in place.
     */
    private void fetchPrivilege(PrivilegeObject privilegeObject) {
        StudioOdpsProject odpsProject = getOdpsProject();
        if (odpsProject != null) {
            com.aliyun.odps.Project sdkProject = odpsProject.getSdkProject();
            if (sdkProject != null) {
                // Counts the search for usage statistics before contacting the service.
                ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_SHOW_PRIVILEGE);
                String account = user.getText();
                info.setText(StudioBundle.msg("privilege.info.fetch", odpsProject.getServiceProject(), account));
                // Two separate remote queries; either may return null, and both results, null or
                // not, go into UserPrivilegeInfo so that whatever did load is still shown.
                String privilegeJson = SecurityManagerUtils.showUserPrivilege(sdkProject, account);
                String labelJson = SecurityManagerUtils.showLabelGrants(sdkProject, account);
                UserPrivilegeInfo privilegeInfo = new UserPrivilegeInfo(privilegeJson, labelJson);
                showPrivilege(privilegeInfo, privilegeObject);
                // The fetch message is replaced afterwards: a privilege failure wins over a label
                // failure, and success clears the line. For example, privilege JSON present but
                // label JSON null shows the label-grants failure.
                if (privilegeJson == null) {
                    info.setText("show user privilege failed");
                } else if (labelJson == null) {
                    info.setText("show label grants failed");
                } else {
                    info.setText("");
                }
            }
        }
    }

    /**
     * A null privilegeInfo empties all six tables and resets the editor to "{}", which is how
     * showUser clears the panel.
     */
    private void showPrivilege(UserPrivilegeInfo privilegeInfo, PrivilegeObject privilegeObject) {
        updatePrivilegeTable(projectPrivilege, privilegeInfo == null ? null :
                privilegeInfo.getPrivileges(com.aliyun.odps.compiler.PrivilegeObject.ObjectType.PROJECT), privilegeObject);
        updatePrivilegeTable(tablePrivilege, privilegeInfo == null ? null :
                privilegeInfo.getPrivileges(com.aliyun.odps.compiler.PrivilegeObject.ObjectType.TABLE), privilegeObject);
        updatePrivilegeTable(functionPrivilege, privilegeInfo == null ? null :
                privilegeInfo.getPrivileges(com.aliyun.odps.compiler.PrivilegeObject.ObjectType.FUNCTION), privilegeObject);
        updatePrivilegeTable(resourcePrivilege, privilegeInfo == null ? null :
                privilegeInfo.getPrivileges(com.aliyun.odps.compiler.PrivilegeObject.ObjectType.RESOURCE), privilegeObject);
        updatePrivilegeTable(packagePrivilege, privilegeInfo == null ? null :
                privilegeInfo.getPrivileges(com.aliyun.odps.compiler.PrivilegeObject.ObjectType.PACKAGE), privilegeObject);
        updateLabelPanel(privilegeInfo, privilegeObject);

        // Falls back to "{}" when the privilege query failed, so the editor never shows stale JSON
        // from an earlier user.
        String privilegeJson = privilegeInfo != null && privilegeInfo.getPrivilegeJson() != null ?
                privilegeInfo.getPrivilegeJson() : "{}";
        // The IDE platform only allows document edits inside a write action; setting the text
        // outside one is rejected.
        ApplicationManager.getApplication().runWriteAction(
                () -> jsonEditor.getEditor().getDocument().setText(privilegeJson));
    }

    /**
     * Starts with an empty model; updatePrivilegeTable later swaps in a fresh model each time data
     * arrives.
     */
    private TableView<PrivilegeItem> buildPrivilegeTable() {
        TableView<PrivilegeItem> tableView = new TableView<>(
                new ListTableModel<>(PRIVILEGE_COLUMNS, Collections.emptyList(), 0));
        tableView.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double click opens the detail view; single clicks just select
                // rows.
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    showPrivilegeItem(tableView.getSelectedObject());
                }
            }
        });
        // Enables typing to jump to matching rows; the instance installs itself on the table, so
        // it need not be kept.
        new TableSpeedSearch(tableView);
        return tableView;
    }

    /**
     * Replaces the model instead of editing rows, and treats null data as an empty list so the
     * table is cleared.
     */
    private void updatePrivilegeTable(TableView<PrivilegeItem> tableView, List<PrivilegeItem> data, PrivilegeObject privilegeObject) {
        tableView.setModelAndUpdateColumns(new ListTableModel<>(PRIVILEGE_COLUMNS,
                data == null ? Collections.emptyList() : data, 0));
        // Rows whose object includes the target are preselected; for example, a target table named
        // orders selects each row whose object include check accepts orders. With no match the
        // selection is left as it is.
        if (privilegeObject != null && data != null && !data.isEmpty()) {
            List<PrivilegeItem> selection = data.stream()
                    .filter(privilegeItem -> privilegeItem.getPrivilegeObject().include(privilegeObject))
                    .collect(Collectors.toList());
            if (!selection.isEmpty()) {
                tableView.setSelection(selection);
            }
        }
    }

    /**
     * Builds the label tab once; updateLabelPanel refills userLabel and the table.
     */
    private JComponent buildLabelPanel() {
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BorderLayout());
        userLabel = new JBLabel();
        labelPanel.add(userLabel, BorderLayout.NORTH);
        labelPrivilege = new TableView<>(
                new ListTableModel<>(LABEL_COLUMNS, Collections.emptyList(), 0));
        new TableSpeedSearch(labelPrivilege);
        labelPanel.add(ScrollPaneFactory.createScrollPane(labelPrivilege), BorderLayout.CENTER);
        return labelPanel;
    }

    private void updateLabelPanel(UserPrivilegeInfo privilegeInfo, PrivilegeObject privilegeObject) {
        // With no data the header shows only its caption and the table is emptied.
        if (privilegeInfo == null) {
            userLabel.setText(StudioBundle.msg("label.table.userLabel"));
            labelPrivilege.setModelAndUpdateColumns(new ListTableModel<>(LABEL_COLUMNS, Collections.EMPTY_LIST, 0));
        } else {
            // The user's label is appended straight after the caption text.
            userLabel.setText(StudioBundle.msg("label.table.userLabel") + privilegeInfo.getUserLabel());
            List<LabelItem> labelItems = privilegeInfo.getLabelItems();
            labelPrivilege.setModelAndUpdateColumns(new ListTableModel<>(LABEL_COLUMNS, labelItems, 0));

            // Label rows are selected only for a TABLE target, by name ignoring case; for example,
            // a target named Orders selects the rows whose table name is ORDERS or orders.
            if (privilegeObject != null)
                if (com.aliyun.odps.compiler.PrivilegeObject.ObjectType.TABLE.equals(privilegeObject.getObjectType())
                        && !labelItems.isEmpty()) {
                    List<LabelItem> selection = labelItems.stream()
                            .filter(labelItem -> labelItem.getTableName().equalsIgnoreCase(privilegeObject.getObjectName()))
                            .collect(Collectors.toList());
                    if (!selection.isEmpty()) {
                        labelPrivilege.setSelection(selection);
                    }
                }
        }
    }

    /**
     * Used for both the user and owner fields; the tooltip shows the full name that the meta
     * service returns for the account.
     */
    private void updateUser(JBTextField user, String account) {
        user.setText(account);
        /* display user full name when hover mouse */
        user.setToolTipText(MetaService.getInstance().getUserName(account));
    }

    /**
     * Needs both a selected row and a project explorer; only table, function and resource objects
     * open a detail view, using the project currently in the combo.
     */
    private void showPrivilegeItem(PrivilegeItem privilegeItem) {
        ProjectExplorer projectExplorer = ConfigUtil.getProjectExplorer(project);
        if (privilegeItem != null && projectExplorer != null) {
            PrivilegeObject po = privilegeItem.getPrivilegeObject();
            StudioOdpsProject odpsProject = getOdpsProject();
            switch (po.getObjectType()) {
                case TABLE:
                    projectExplorer.showTableDetail(odpsProject, odpsProject.getProjectName(), po.getObjectName());
                    break;
                case FUNCTION:
                    projectExplorer.showFunctionDetail(odpsProject, odpsProject.getProjectName(), po.getObjectName());
                    break;
                case RESOURCE:
                    projectExplorer.showResourceDetail(odpsProject, odpsProject.getProjectName(), po.getObjectName());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resolves the combo's selected service project to its studio project; the lookup may yield
     * null, which every caller checks except showPrivilegeItem.
     */
    private StudioOdpsProject getOdpsProject() {
        ServiceProject serviceProject = (ServiceProject) projectCombo.getSelectedItem();
        return StudioManager.getInstance().getStudioOdpsProjects().get(serviceProject);
    }

    /**
     * Builds an HTML table with one row per action in the map's iteration order. For a map holding
     * Select to read, the result is a header row of action and description, then a row with Select
     * and read.
     */
    private String getPrivilegeTip(Map<String, String> actionDescriptionMap) {
        StringBuilder sb = new StringBuilder();
        sb.append("<table align=\"center\">");
        sb.append("<tr>").append("<th>").append("action").append("</th>");
        sb.append("<th>").append("description").append("</th>").append("</tr>");
        actionDescriptionMap.forEach((key, value) -> {
            sb.append("<tr>");
            sb.append("<td>").append(key).append("</td>");
            sb.append("<td>").append(value).append("</td>");
            sb.append("</tr>");
        });
        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Column values are read from each PrivilegeItem; the four privilege columns appear in the
     * order listed in PRIVILEGE_COLUMNS.
     */
    private static final ColumnInfo<PrivilegeItem, String> NAME_COLUMN =
            new ColumnInfo<PrivilegeItem, String>(StudioBundle.msg("privilege.table.name")) {
                @Override
                public String valueOf(PrivilegeItem privilegeItem) {
                    return privilegeItem.getPrivilegeObject().getObjectName();
                }
            };

    /**
     * Several actions are shown comma-joined in one cell.
     */
    private static final ColumnInfo<PrivilegeItem, String> ACTION_COLUMN =
            new ColumnInfo<PrivilegeItem, String>(StudioBundle.msg("privilege.table.action")) {
                @Override
                public String valueOf(PrivilegeItem privilegeItem) {
                    return StringUtil.join(",", privilegeItem.getActions());
                }
            };

    private static final ColumnInfo<PrivilegeItem, String> SOURCE_COLUMN =
            new ColumnInfo<PrivilegeItem, String>(StudioBundle.msg("privilege.table.source")) {
                @Override
                public String valueOf(PrivilegeItem privilegeItem) {
                    return StringUtil.join(",", privilegeItem.getSources());
                }
            };

    /**
     * Header is empty and the width is fixed at 25 pixels, since the cell shows only an icon.
     */
    private static final ColumnInfo<PrivilegeItem, String> EFFECT_COLUMN =
            new ColumnInfo<PrivilegeItem, String>("") {
                @Override
                public String valueOf(PrivilegeItem privilegeItem) {
                    return privilegeItem.getEffect();
                }

                @Override
                public TableCellRenderer getRenderer(PrivilegeItem item) {
                    // Refers to EFFECT_ICON_RENDERER, declared further down; this works because
                    // the field is read when the method runs, after all static fields are set.
                    return EFFECT_ICON_RENDERER;
                }

                @Override
                public int getWidth(JTable table) {
                    return 25;
                }
            };

    private static final TableCellRenderer EFFECT_ICON_RENDERER = new IconTableCellRenderer<String>() {

        @Override
        protected Icon getIcon(@NotNull String value, JTable table, int row) {
            // Only the value Deny, in any letter case, shows the failed icon; every other effect
            // shows the succeeded icon.
            if ("Deny".equalsIgnoreCase(value)) {
                return StudioManager.icons().STATUS_FAILED();
            }
            return StudioManager.icons().STATUS_SUCCEEDED();
        }

        @Override
        protected void setValue(Object value) {
            super.setValue(value);
            setText("");
            if (value != null) {
                setToolTipText(value.toString());
            }
        }
    };


    /**
     * Label table columns read the table name, granted label and expiry time from each LabelItem.
     */
    private static final ColumnInfo<LabelItem, String> TABLE_COLUMN =
            new ColumnInfo<LabelItem, String>(StudioBundle.msg("label.table.tableName")) {
                @Override
                public String valueOf(LabelItem labelItem) {
                    return labelItem.getTableName();
                }
            };

    private static final ColumnInfo<LabelItem, String> LABEL_COLUMN =
            new ColumnInfo<LabelItem, String>(StudioBundle.msg("label.table.grantedLabel")) {
                @Override
                public String valueOf(LabelItem labelItem) {
                    return labelItem.getGrantedLabel();
                }
            };

    private static final ColumnInfo<LabelItem, String> EXPIRE_COLUMN =
            new ColumnInfo<LabelItem, String>(StudioBundle.msg("label.table.expireTime")) {
                @Override
                public String valueOf(LabelItem labelItem) {
                    return labelItem.getExpireTime();
                }
            };

    /**
     * These arrays must stay below the column constants, because static fields are set in the
     * order written and earlier arrays would hold nulls.
     */
    private static final ColumnInfo[] PRIVILEGE_COLUMNS = new ColumnInfo[]{
            NAME_COLUMN, ACTION_COLUMN, SOURCE_COLUMN, EFFECT_COLUMN
    };

    private static final ColumnInfo[] LABEL_COLUMNS = new ColumnInfo[]{
            TABLE_COLUMN, LABEL_COLUMN, EXPIRE_COLUMN
    };

}
