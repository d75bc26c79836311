/*
 * Builds and runs a MaxCompute grant statement from form selections. The user picks a service
 * project, a principal type and name, an object type and name, and one or more actions. Each
 * change rewrites a "grant ... on ... to ...;" statement into an embedded SQL editor. Picking a
 * project reloads the principal and object lists and recreates the editor; picking an object type
 * only swaps the object and action lists. The grant button checks the fields, runs the editor's
 * current text through SecurityManagerUtils and shows the result or error in the info label.
 */
package com.aliyun.odps.studio.intellij.project.ui;

import com.aliyun.odps.studio.component.manager.ModuleStatisticsManager;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.model.ModuleType;
import com.aliyun.odps.studio.component.ui.LabelAndList;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.intellij.component.util.ResourceEditorUtil;
import com.aliyun.odps.studio.intellij.script.OdpsScriptVirtualFile;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.aliyun.odps.studio.project.privilege.SecurityManagerUtils;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.components.JBLabel;

import java.awt.event.ItemEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JPanel;

public class GrantPrivilegePanel extends JPanel {

    /**
     * Filled once at construction with ServiceProject items; getOdpsProject casts the selection
     * back to ServiceProject, and every other list is loaded from that selection.
     */
    private ComboBox projectCombo = new ComboBox(new DefaultComboBoxModel(StudioManager.getInstance().getStudioOdpsProjects().getServiceProjects().toArray()));
    private ComboBox principalTypeCombo = new ComboBox(new DefaultComboBoxModel(SecurityManagerUtils.PRIVILEGE_PRINCIPAL_TYPES));
    private ComboBox principalCombo = new ComboBox();
    private ComboBox objectTypeCombo = new ComboBox(new DefaultComboBoxModel(SecurityManagerUtils.PRIVILEGE_OBJECT_TYPES));
    private ComboBox objectCombo = new ComboBox();
    /**
     * Multi-select list of actions; getActions joins its selected values with commas.
     */
    private LabelAndList actionList = new LabelAndList(StudioBundle.msg("privilege.actions.label"), BoxLayout.class);

    private Project project;
    private JPanel sqlPanel = new JPanel();

    private PsiAwareTextEditorProvider provider = new PsiAwareTextEditorProvider();
    /**
     * Stays null until initSqlEditor runs, and updateSql does nothing while it is null; a new
     * editor replaces it on each project change.
     */
    private TextEditor textEditor;
    private JBLabel info = new JBLabel();

    /**
     * odpsProject may be null, in which case the project combo keeps its default first selection.
     */
    public GrantPrivilegePanel(Project project, StudioOdpsProject odpsProject) {
        this.project = project;
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(JPanel.LEFT_ALIGNMENT);
        initForm(odpsProject);
    }

    private void initForm(StudioOdpsProject odpsProject) {
        // project
        JPanel projectPanel = new JPanel();
        projectPanel.setLayout(new BoxLayout(projectPanel, BoxLayout.X_AXIS));
        projectPanel.add(new JBLabel(StudioBundle.msg("privilege.project.label")));
        // Only SELECTED events are handled, so the DESELECTED event for the previous project does
        // not rebuild the form a second time.
        projectCombo.addItemListener((event) -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                init();
            }
        });
        projectPanel.add(projectCombo);
        // Set after the listener is attached, so a preselection that changes the selected item
        // already triggers init().
        if (odpsProject != null) {
            projectCombo.setSelectedItem(odpsProject.getServiceProject());
        }
        this.add(projectPanel);

        // principal
        JPanel principalPanel = new JPanel();
        principalPanel.setLayout(new BoxLayout(principalPanel, BoxLayout.X_AXIS));
        principalPanel.add(new JBLabel(StudioBundle.msg("privilege.principal.label")));
        principalTypeCombo.addItemListener((event) -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                initPrincipal();
                updateSql();
            }
        });
        principalPanel.add(principalTypeCombo);
        // Editable so a name missing from the loaded list can be typed; getPrincipal then returns
        // the typed text.
        principalCombo.setEditable(true);
        principalCombo.addItemListener((event) -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                updateSql();
            }
        });
        principalPanel.add(principalCombo);
        this.add(principalPanel);

        // object
        JPanel objectPanel = new JPanel();
        objectPanel.setLayout(new BoxLayout(objectPanel, BoxLayout.X_AXIS));
        objectPanel.add(new JBLabel(StudioBundle.msg("privilege.object.label")));
        objectPanel.add(objectTypeCombo);
        objectTypeCombo.addItemListener((event) -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                initObjectAndAction();
            }
        });
        objectPanel.add(objectCombo);
        // Editable for the same reason; for Xflow and resource types the list is empty and the
        // name must be typed.
        objectCombo.setEditable(true);
        objectCombo.addItemListener((event) -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                updateSql();
            }
        });
        this.add(objectPanel);

        // action
        actionList.getList().addListSelectionListener(e -> updateSql());
        this.add(actionList);

        // sql panel
        sqlPanel = new JPanel();
        sqlPanel.setLayout(new BoxLayout(sqlPanel, BoxLayout.X_AXIS));
        sqlPanel.setBorder(BorderFactory.createTitledBorder("SQL"));
        this.add(sqlPanel);

        // bottom panel
        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        bottomPanel.add(info);
        bottomPanel.add(Box.createHorizontalGlue());
        JButton grantBtn = new JButton(StudioBundle.msg("privilege.action.grant.execute"));
        grantBtn.addActionListener(e -> {
            executeGrantSql();
        });
        bottomPanel.add(grantBtn);
        this.add(bottomPanel);
        // Runs after every child component exists, so the editor ends up in the SQL panel added to
        // this panel.
        init();
    }

    /**
     * Principals and objects are loaded before the editor is built so the first generated
     * statement reads the new project's lists; initSqlEditor already calls updateSql, so the last
     * call repeats it.
     */
    private void init() {
        initPrincipal();
        initObjectAndAction();
        initSqlEditor();
        updateSql();
    }

    /**
     * Matching is case-insensitive; a principal type other than user or role, or no project,
     * leaves the previous principal list in place.
     */
    private void initPrincipal() {
        StudioOdpsProject odpsProject = getOdpsProject();
        if (odpsProject != null) {
            String principalType = getPrincipalType();
            if ("user".equalsIgnoreCase(principalType)) {
                principalCombo.setModel(new DefaultComboBoxModel(odpsProject.getUserNames().toArray()));
            } else if ("role".equalsIgnoreCase(principalType)) {
                principalCombo.setModel(new DefaultComboBoxModel(odpsProject.getRoleNames().toArray()));
            }
        }
    }

    /**
     * Maps the object type to a name list and an action set, for example Table gives the project's
     * table names and PRIVILEGE_TABLE_ACTIONS. Xflow shares the function actions but gets an empty
     * name list, and any unmatched type gets an empty list with the resource actions.
     */
    public void initObjectAndAction() {
        StudioOdpsProject odpsProject = getOdpsProject();
        String objectType = getObjectType();
        if ("Project".equalsIgnoreCase(objectType)) {
            if (odpsProject != null) {
                objectCombo.setModel(new DefaultComboBoxModel(new String[]{odpsProject.getName()}));
            } else {
                objectCombo.setModel(new DefaultComboBoxModel());
            }
            actionList.setModel(SecurityManagerUtils.PRIVILEGE_PROJECT_ACTIONS);
        } else if ("Table".equalsIgnoreCase(objectType)) {
            if (odpsProject != null) {
                objectCombo.setModel(new DefaultComboBoxModel(odpsProject.getTableNames().toArray()));
            } else {
                objectCombo.setModel(new DefaultComboBoxModel());
            }
            actionList.setModel(SecurityManagerUtils.PRIVILEGE_TABLE_ACTIONS);
        } else if ("Function".equalsIgnoreCase(objectType) || "Xflow".equalsIgnoreCase(objectType)) {
            if (odpsProject != null && "Function".equalsIgnoreCase(objectType)) {
                objectCombo.setModel(new DefaultComboBoxModel(odpsProject.getUdfFunctions().keySet().toArray()));
            } else {
                objectCombo.setModel(new DefaultComboBoxModel<>());
            }
            actionList.setModel(SecurityManagerUtils.PRIVILEGE_FUNCTION_ACTIONS);
        } else if ("Package".equalsIgnoreCase(objectType)) {
            if ((odpsProject != null)) {
            objectCombo.setModel(new DefaultComboBoxModel(odpsProject.getPackageNames().toArray()));
            }else {
                objectCombo.setModel(new DefaultComboBoxModel<>());
            }
            actionList.setModel(SecurityManagerUtils.PRIVILEGE_PACKAGE_ACTIONS);
        } else {
            objectCombo.setModel(new DefaultComboBoxModel<>());
            actionList.setModel(SecurityManagerUtils.PRIVILEGE_RESOURCE_ACTIONS);
        }
    }

    private void updateSql() {
        if (textEditor != null) {
            // With actions a and b, type Table, object t1, principal type user and principal u1
            // this yields "grant a,b on Table t1 to user u1;".
            String sql = "grant " + getActions() + " on " + getObjectType() + " " + getObjectName() + " to " + getPrincipalType() + " " + getPrincipal() + ";";
            // Replaces the editor content, so hand edits are lost on the next form change.
            ResourceEditorUtil.copySqlToEditor(textEditor.getEditor(), sql, false);
        }
        // Clears any earlier run result because it described a different statement.
        info.setText("");
    }

    private void initSqlEditor() {
        StudioOdpsProject odpsProject = getOdpsProject();
        // A new in-memory script with empty content is created on each call, bound to the selected
        // project, which may be null.
        OdpsScriptVirtualFile file = new OdpsScriptVirtualFile(odpsProject,"temp_grant_sql", "");
        // Must be writable so both the user and updateSql can change the editor text.
        file.setWritable(true);

        textEditor = (TextEditor) provider.createEditor(project, file);

        // Drops the previous editor so only the one for the current project is shown.
        sqlPanel.removeAll();
        sqlPanel.add(textEditor.getComponent());
        updateSql();
    }

    private StudioOdpsProject getOdpsProject() {
        ServiceProject serviceProject = (ServiceProject) projectCombo.getSelectedItem();
        // Null when nothing is selected, for example when there are no service projects.
        if (serviceProject == null) {
            return null;
        }
        return StudioManager.getInstance().getStudioOdpsProjects().get(serviceProject);
    }

    private String getPrincipalType() {
        return (String) principalTypeCombo.getSelectedItem();
    }

    private String getPrincipal() {
        String name = (String) principalCombo.getSelectedItem();
        // Null becomes an empty string so the statement never contains "null" and the blank check
        // in executeGrantSql catches it.
        return name == null ? "" : name;
    }

    private String getObjectType() {
        return (String) objectTypeCombo.getSelectedItem();
    }

    private String getObjectName() {
        String name = (String) objectCombo.getSelectedItem();
        // Same null handling as getPrincipal.
        return name == null ? "" : name;
    }

    private String getActions() {
        List action = actionList.getSelected();
        // A null selection yields an empty string, which executeGrantSql rejects as missing
        // actions.
        if (action != null) {
            return StringUtil.join(",", action);
        }
        return "";
    }

    /**
     * Checks run in order and stop at the first failure, showing one error message. They read the
     * form fields, but the text actually executed is the editor document, so manual edits made
     * after the last regeneration are what run.
     */
    private void executeGrantSql() {
        StudioOdpsProject odpsProject = getOdpsProject();
        if (odpsProject == null) {
            info.setText(StringUtil.wrapErrorHtml("MaxCompute Project not selected"));
            return;
        }
        if (StringUtil.isBlank(getPrincipal())) {
            info.setText(StringUtil.wrapErrorHtml("Principal not input"));
            return;
        }
        if (StringUtil.isBlank(getObjectName())) {
            info.setText(StringUtil.wrapErrorHtml("Object not input"));
            return;
        }
        if (StringUtil.isBlank(getActions())) {
            info.setText(StringUtil.wrapErrorHtml("Actions not input"));
            return;
        }
        info.setText("begin to run grant command");
        try {
            ModuleStatisticsManager.getInstance().triggerModuleUsed(ModuleType.PROJECT_EXPLORER_GRANT_SQL_WIZARD);
            // Reads the editor rather than rebuilding from the form.
            String sql = textEditor.getEditor().getDocument().getText();
            String result = SecurityManagerUtils.runAuthorizationCommand(
                    odpsProject.getSdkProject(), sql
            );
            info.setText(result);
        } catch (Exception e) {
            info.setText(StringUtil.wrapErrorHtml(e.getMessage()));
        }
    }

}
