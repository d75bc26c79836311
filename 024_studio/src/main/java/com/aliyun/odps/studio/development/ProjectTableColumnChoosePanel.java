/*
 * Swing panel for choosing a data source: an endpoint, a project under it and, optionally, a table
 * with a partition spec, columns and a record limit. The endpoint combo starts with a "local"
 * entry when the warehouse holds projects not already known as service projects, followed by the
 * service endpoints. Selection cascades: endpoint fills projects, project fills tables, and the
 * chosen table decides whether the partition row is shown and resets the columns. Tables come from
 * the service project registered for the endpoint and project when one exists, otherwise from the
 * local warehouse. Getters read the current widget state directly.
 */
package com.aliyun.odps.studio.development;

import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.local.common.TableMeta;
import com.aliyun.odps.local.common.WareHouse;
import com.aliyun.odps.studio.component.control.AsyncFinishListener;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.ui.LabelAndCombo;
import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.ide.Environment;
import com.aliyun.odps.studio.project.explorer.ProjectExplorer;
import com.aliyun.odps.studio.project.odps.ServiceProject;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ProjectTableColumnChoosePanel extends JPanel {
    private JLabel projectLabel = new JLabel(StudioBundle.msg("project.name.label"));
    private JComboBox endpointCombo = new JComboBox();
    private JComboBox projectCombo = new JComboBox();
    private JButton addProjectBtn = new JButton();
    private LabelAndCombo odpsTableCombo = new LabelAndCombo(StudioBundle.msg("table.name.label"), null, BoxLayout.class);
    private JPanel tablePartitionPanel = new JPanel();
    private JTextField tablePartitionField = new JTextField();
    private JPanel tableColumnPanel = new JPanel();
    private JTextField tableColumnField = new JTextField();
    /**
     * Record limit text, defaulting to "100" at four columns wide; getRecordLimit returns it
     * unparsed.
     */
    private JTextField recordLimitFiled = new JTextField("100", 4);
    /**
     * Endpoint to project names, refreshed by initEndpointCombo from the registered service
     * projects.
     */
    private Map<String, List<String>> serviceProjectMap;
    /**
     * Warehouse projects that are not also service projects; these are listed under the local
     * endpoint.
     */
    private List<String> localProjectNames = new ArrayList<>();
    /**
     * Set on the first showTableColumnLimit call so rows and listeners are never added twice.
     */
    private boolean tableAndColumnFlag = false;
    private WareHouse warehouse;


    public ProjectTableColumnChoosePanel(ProjectExplorer projectExplorer,
        boolean showTableAndColumn,
        String warehouseDir) {
        // Vertical box layout, so rows appear in the order they are added: the project row first,
        // then the table rows and the record limit.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        warehouse = WareHouse.getInstance(warehouseDir);
        // The project row is built first and already fills the project and table combos; the table
        // listeners are attached later by showTableColumnLimit.
        showProject(projectExplorer);
        if (showTableAndColumn) {
            showTableColumnLimit(true);
        }
    }

    /**
     * Passing false still adds the record-limit row and the project and table listeners, but not
     * the table, partition and column rows.
     */
    public void showTableColumnLimit(boolean showTableColumn) {
        if (tableAndColumnFlag) {
            return;
        }
        // The flag is set before anything is built, so a call with false also blocks a later call
        // with true.
        tableAndColumnFlag = true;
        if (showTableColumn) {
            odpsTableCombo.setLabelPreferredSize(getLabelPreferredSize());
            // Editable, so the user can type a table name that is not in the list; getTable then
            // returns the typed text.
            odpsTableCombo.getCombo().setEditable(true);
            add(odpsTableCombo);

            //table-partition
            tablePartitionPanel.setLayout(new BoxLayout(tablePartitionPanel, BoxLayout.X_AXIS));
            JLabel partitionLabel = new JLabel(StudioBundle.msg("table.partition.label"));
            partitionLabel.setPreferredSize(getLabelPreferredSize());
            tablePartitionPanel.add(partitionLabel);

            tablePartitionField.setEditable(true);
            tablePartitionPanel.add(tablePartitionField);
            tablePartitionPanel.add(new JLabel("ie:p1=1,p2=2"));
            add(tablePartitionPanel);

            //table-column
            tableColumnPanel.setLayout(new BoxLayout(tableColumnPanel, BoxLayout.X_AXIS));
            JLabel columnLabel = new JLabel(StudioBundle.msg("table.column.label"));
            columnLabel.setPreferredSize(getLabelPreferredSize());
            tableColumnPanel.add(columnLabel);

            tableColumnField.setEditable(true);
            tableColumnPanel.add(tableColumnField);
            tableColumnPanel.add(new JLabel("ie:c1,c2"));
            add(tableColumnPanel);
        }

        //download infos put here.
        showDownloadLimit();
        // Listeners are attached after the combos were first filled, so that first fill came from
        // the direct initTableByProject call in initProjectByEndpoint, not from these listeners.
        initTableColumn();
    }

    private void showProject(ProjectExplorer projectExplorer) {
        JPanel projectPanel = new JPanel();
        projectPanel.setLayout(new BoxLayout(projectPanel, BoxLayout.X_AXIS));
        projectPanel.add(projectLabel);
        endpointCombo.setEditable(false);
        projectCombo.setEditable(false);
        projectPanel.add(endpointCombo);
        projectPanel.add(projectCombo);
        // Reacts only to SELECTED, since changing a combo also fires a DESELECTED event for the
        // old item.
        endpointCombo.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                initProjectByEndpoint();
            }
        });
        // initProjectByEndpoint is then called directly so the project and table combos match the
        // endpoint selected after the fill.
        initEndpointCombo();
        initProjectByEndpoint();

        addProjectBtn.setIcon(StudioManager.icons().ACTION_ADD());
        addProjectBtn.setToolTipText(StudioBundle.msg("odps.sql.project.addButton.tooltip"));
        addProjectBtn.addActionListener(event -> {
            // After a project is added, the endpoint list is rebuilt so a new endpoint appears,
            // then the new project is selected.
            projectExplorer.addNewProject(new AsyncFinishListener<StudioOdpsProject>() {
                @Override
                public void taskFinished(StudioOdpsProject result) {
                    // invokeLater runs these combo updates on the Swing event thread.
                    EventQueue.invokeLater(() -> {
                        initEndpointCombo();
                        setOdpsProject(result.getServiceProject());
                    });
                }

                @Override
                public void taskError(Exception e) {

                }
            });
        });
        projectPanel.add(addProjectBtn);
        add(projectPanel);
    }

    private void showDownloadLimit() {
        JPanel recordLimitPanel = new JPanel();
        recordLimitPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel recordLimitLabel = new JLabel(StudioBundle.msg("table.download.recordLimit.label"));
        recordLimitPanel.add(recordLimitLabel);
        recordLimitFiled.setEditable(true);
        recordLimitPanel.add(recordLimitFiled);
        add(recordLimitPanel);
    }

    private void initTableColumn() {
        projectCombo.addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                initTableByProject();
            }
        });

        odpsTableCombo.getCombo().addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED) {
                initPartitionAndColumnByTable(event.getItem(), null, null);
            }
        });
    }

    private void initEndpointCombo() {
        // Service project names from every endpoint are gathered so that warehouse projects with
        // the same name are left out of the local list.
        serviceProjectMap = StudioManager.getInstance().getStudioOdpsProjects().getServiceProjectMap();
        Set<String> serviceProjectNames = new HashSet<>();
        serviceProjectMap.values().forEach(list -> serviceProjectNames.addAll(list));
        try {
            // Errors reading the warehouse are swallowed, and a null or empty result leaves
            // localProjectNames as it was rather than clearing it.
            List<String> projectNames = warehouse.getProjectNames();
            if (projectNames != null && !projectNames.isEmpty()) {
                localProjectNames.clear();
                for (String localProject : projectNames) {
                    if (!serviceProjectNames.contains(localProject)) { // ignore odpsproject which already exists.
                        localProjectNames.add(localProject);
                    }
                }
            }
        } catch (Exception e) {
        }
        List<String> endpoints = new LinkedList<String>();
        // "local" goes first, and only when warehouse-only projects exist; for example, warehouse
        // projects a and b, with b also a service project, give local with project a.
        if (!localProjectNames.isEmpty()) {
            endpoints.add("local");
        }

        endpoints.addAll(serviceProjectMap.keySet());
        endpointCombo.setModel(new DefaultComboBoxModel(endpoints.toArray()));
    }

    private void initProjectByEndpoint() {
        String endpoint = (String) endpointCombo.getSelectedItem();
        if (endpoint == null) {
            return;
        }
        // For a non-dummy endpoint the map result is used without a null check, so the endpoint
        // must be a key of serviceProjectMap, which holds for entries added by initEndpointCombo.
        if (Environment.isDummyEndpoint(endpoint)) {
            projectCombo.setModel(new DefaultComboBoxModel(localProjectNames.toArray()));
        } else {
            projectCombo.setModel(new DefaultComboBoxModel(serviceProjectMap.get(endpoint).toArray()));
        }
        // Tables are reloaded directly for whichever project the new model selects.
        initTableByProject();
    }

    private void initTableByProject() {
        String endpoint = (String) endpointCombo.getSelectedItem();
        String projectName = (String) projectCombo.getSelectedItem();
        if (endpoint == null || projectName == null) {
            return;
        }
        StudioOdpsProject odpsProject =
            StudioManager.getInstance().getStudioOdpsProjects().get(endpoint, projectName);
        Object[] data;
        // No registered service project for this endpoint and name means a warehouse project, so
        // tables are read from the warehouse.
        if (odpsProject == null) {
            data = WarehouseUtil.getWarehouseTables(warehouse, projectName);
        } else {
            data = odpsProject.getTableNames().toArray();
        }
        odpsTableCombo.setModel(new DefaultComboBoxModel(data));
        // Resets the partition and column fields for the newly selected table, clearing earlier
        // values.
        initPartitionAndColumnByTable(odpsTableCombo.getCombo().getSelectedItem(), null, null);
    }

    private void initPartitionAndColumnByTable(Object table, String columnStr, String partition) {
        // The partition row is hidden and cleared when there is no table or it is unpartitioned;
        // the column field is always overwritten, so null columns clear it.
        if (table == null || !isPartitionTable(table)) {
            tablePartitionPanel.setVisible(false);
            tablePartitionField.setText(null);
        } else {
            tablePartitionPanel.setVisible(true);
            tablePartitionField.setText(partition);
        }
        tableColumnField.setText(columnStr);
    }

    public ServiceProject getOdpsProject() {
        String endpoint = (String) endpointCombo.getSelectedItem();
        String projectName = (String) projectCombo.getSelectedItem();
        if (endpoint == null || projectName == null) {
            return null;
        }
        // Builds a ServiceProject even for the local endpoint, carrying the endpoint string
        // exactly as shown in the combo.
        return new ServiceProject(endpoint, projectName);
    }

    public void setOdpsProject(ServiceProject serviceProject) {
        // Each selection is followed by an explicit refresh so the project and table combos follow
        // the new endpoint and project.
        endpointCombo.setSelectedItem(serviceProject.getEndpoint());
        initProjectByEndpoint();
        projectCombo.setSelectedItem(serviceProject.getProjectName());
        initTableByProject();
    }

    public String getTable() {
        Object table = odpsTableCombo.getCombo().getSelectedItem();
        // A non-blank string selection is returned whether or not it matches an item, since a
        // match returns an equal name; other selections go through getTableName and give a
        // TableMeta's name or null.
        if (table instanceof String && StringUtil.isNotBlank((String) table)) {
            for (int i = 0; i < odpsTableCombo.getCombo().getItemCount(); i++) {
                Object item = odpsTableCombo.getCombo().getItemAt(i);
                String itemName = getTableName(item);
                if (table.equals(itemName)) {
                    return itemName;
                }
            }
        }
        return getTableName(table);
    }

    public void setTable(String tableName, String columns, String partition) {
        boolean selected = false;
        ComboBoxModel model = odpsTableCombo.getCombo().getModel();
        // Compares by name so both string and TableMeta items can match; the first match is
        // selected.
        for (int i = 0; i < model.getSize(); i++) {
            Object table = model.getElementAt(i);
            String eleName = getTableName(table);
            if (eleName != null && eleName.equals(tableName)) {
                model.setSelectedItem(table);
                selected = true;
                break;
            }
        }
        // With no match, the first table is selected as a fallback; an empty list leaves the
        // selection unchanged.
        if (!selected && odpsTableCombo.getCombo().getItemCount() != 0) {
            odpsTableCombo.getCombo().setSelectedIndex(0);
        }

        // The given columns and partition are applied to whatever table ended up selected,
        // including the fallback; the partition is shown only if that table is partitioned.
        initPartitionAndColumnByTable(odpsTableCombo.getCombo().getSelectedItem(), columns, partition);
    }

    public String getPartition() {
        return tablePartitionField.getText();
    }

    public String getColumns() {
        return tableColumnField.getText();
    }

    public String getRecordLimit() {
        return recordLimitFiled.getText();
    }

    public void setRecordLimit(String recordLimit) {
        recordLimitFiled.setText(recordLimit);
    }

    /**
     * Label size shared by the table, partition and column rows so their fields line up with the
     * project row.
     */
    public Dimension getLabelPreferredSize() {
        return projectLabel.getPreferredSize();
    }

    private boolean isPartitionTable(Object table) {
        if (table instanceof String) {
            // For a name, the selected endpoint and project decide where to look: the registered
            // service project's table schema, otherwise the warehouse TableMeta; a name found in
            // neither gives false.
            ServiceProject serviceProject = getOdpsProject();
            StudioOdpsProject odpsProject =
                StudioManager.getInstance().getStudioOdpsProjects().get(serviceProject);
            if (odpsProject != null) {
                Table odpsTable = (Table) odpsProject.getTables().get((String) table);
                if (odpsTable != null) {
                    // Partitioned when the schema lists at least one partition column.
                    return odpsTable.getSchema() != null
                        && CollectionsUtil.isNotEmpty(odpsTable.getSchema().getPartitionColumns());
                }
            } else {
                TableMeta tableMeta = WarehouseUtil.getWarehouseTable(warehouse,
                    serviceProject.getProjectName(),
                    (String) table);
                if (tableMeta != null) {
                    return tableMeta.getPartitions() != null && tableMeta.getPartitions().length > 0;
                }
            }
        } else if (table instanceof TableMeta) {
            TableMeta tableMeta = (TableMeta) table;
            return tableMeta.getPartitions() != null && tableMeta.getPartitions().length > 0;
        }
        return false;
    }

    /**
     * Maps a combo item to its name: a string as it is, a TableMeta by its table name, and
     * anything else, null included, to null.
     */
    private String getTableName(Object table) {
        if (table instanceof String) {
            return (String) table;
        }
        if (table instanceof TableMeta) {
            return ((TableMeta) table).getTableName();
        }
        return null;
    }

}
