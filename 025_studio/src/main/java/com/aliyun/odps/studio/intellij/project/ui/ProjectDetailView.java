/*
 * Shows an ODPS project's metadata as a two-column key/value table. The table starts with seven
 * fixed rows, followed by the project's properties and then its extended properties; extended
 * values whose key ends in "size" are shown in readable bytes. A button row is added on top when
 * the project is an internal production project or its service version is unknown. The fetch
 * button starts an asynchronous task and writes into the service version cell, first the value the
 * start call returns and later the task's result.
 */
package com.aliyun.odps.studio.intellij.project.ui;

import com.aliyun.odps.Project;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.ui.ByteNumRenderer;
import com.aliyun.odps.studio.component.ui.JTableEx;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.ide.BrowserUtil;
import com.intellij.ui.TableSpeedSearch;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class ProjectDetailView extends JPanel {

    private StudioOdpsProject odpsProject;
    private String fetchServiceVersionLogView;
    private TableModel tableModel;

    public ProjectDetailView(StudioOdpsProject odpsProject) {
        super(new BorderLayout());
        this.odpsProject = odpsProject;
        showDetails();
    }

    public void showDetails() {
        // The top panel is created only when at least one of its two buttons applies.
        if (odpsProject.isInternalProdProject() || (odpsProject.getServiceVersion() == null)) {
            JPanel topPanel = new JPanel();
            topPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            if (odpsProject.isInternalProdProject()) {
                JButton teslaOverviewBtn = new JButton("tesla project overview");
                teslaOverviewBtn.addActionListener(e -> BrowserUtil.browse(odpsProject.calcTeslaProjectOverviewUrl()));
                topPanel.add(teslaOverviewBtn);
            }
            if (odpsProject.getServiceVersion() == null) {
                JButton fetchVersionBtn = new JButton("fetch service version");
                fetchVersionBtn.addActionListener(e -> {
                    // The field is non-null after the first click, so the task is started at most
                    // once per view.
                    if (fetchServiceVersionLogView == null) {
                        // The returned value is shown in the version cell at once; the callback
                        // replaces it with the result, moved onto the AWT event thread before the
                        // table is touched.
                        fetchServiceVersionLogView = odpsProject.startServiceVersionTask(result -> EventQueue.invokeLater(() -> setServiceVersion(result)));
                        setServiceVersion(fetchServiceVersionLogView);
                        // The button is removed after the first click because the guard above
                        // would ignore later clicks anyway.
                        topPanel.remove(fetchVersionBtn);
                    }
                });
                topPanel.add(fetchVersionBtn);
            }
            add(topPanel, BorderLayout.NORTH);
        }
        com.aliyun.odps.Project project = odpsProject.getSdkProject();
        // The model is kept in a field so setServiceVersion can update the version cell after the
        // table is built.
        tableModel = createInfoModel(project);
        JTableEx grid = new JTableEx(tableModel);
        new TableSpeedSearch(grid);
        add(grid, BorderLayout.CENTER);
    }

    private TableModel createInfoModel(com.aliyun.odps.Project project) {
        // The fixed rows come first in this order, so "Service version:" is row 6 and the property
        // rows start at row 7.
        Vector<Vector> data = new Vector();
        {
            Vector name = new Vector();
            name.add("Name:");
            name.add(project.getName());
            data.add(name);
        }
        {
            Vector description = new Vector();
            description.add("Description:");
            description.add(project.getComment());
            data.add(description);
        }
        {
            Vector owner = new Vector();
            owner.add("Owner:");
            owner.add(project.getOwner());
            data.add(owner);
        }
        {
            Vector createdTime = new Vector();
            createdTime.add("Created time:");
            createdTime.add(TimeUtil.date2formattedDate(project.getCreatedTime()));
            data.add(createdTime);
        }
        {
            Vector modifiedTime = new Vector();
            modifiedTime.add("Modified time:");
            modifiedTime.add(TimeUtil.date2formattedDate(project.getLastModifiedTime()));
            data.add(modifiedTime);
        }
        {
            Vector tunnelEndpoint = new Vector();
            tunnelEndpoint.add("Tunnel endpoint:");
            tunnelEndpoint.add(getTunnelEndpoint(project));
            data.add(tunnelEndpoint);
        }
        {
            Vector serviceVersion = new Vector();
            serviceVersion.add("Service version:");
            serviceVersion.add(odpsProject.getServiceVersion());
            data.add(serviceVersion);
        }
        {
            // Regular properties are added as given, with no conversion.
            for (Map.Entry<String, String> entry : project.getProperties().entrySet()) {
                Vector row = new Vector();
                row.add(entry.getKey());
                row.add(entry.getValue());
                data.add(row);
            }
        }

        // Reading extended properties may throw; the failure is logged as a warning and the table
        // keeps the rows added so far.
        try {
            Map<String, String> extendProperties = project.getExtendedProperties();
            for (Map.Entry<String, String> entry : extendProperties.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // The key check ignores case. For example, a key "StorageSize" with the value
                // "2048" is passed through getReadableBytes, while a non-numeric value under the
                // same key is shown unchanged.
                if (key.toLowerCase().endsWith("size") && StringUtil.isNumeric(value)) {
                    value = ByteNumRenderer.getReadableBytes(Long.parseLong(value), true);
                }
                Vector row = new Vector();
                row.add(key);
                row.add(value);
                data.add(row);
            }
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().warn(ProjectDetailView.class, "getExtendedProperties fail", e);
        }

        // Header and column order match the rows: column 0 is the key and column 1 is the value.
        Vector<String> header = new Vector();
        header.add("key");
        header.add("value");

        return new DefaultTableModel(data, header);
    }

    /**
     * Any exception is logged and turned into an empty cell, so the rest of the table is still
     * built.
     */
    private String getTunnelEndpoint(com.aliyun.odps.Project project) {
        try {
            return project.getTunnelEndpoint();
        } catch (Exception e) {
            StudioManager.getInstance().getStudioLogger().error(ProjectDetailView.class, "getTunnelEndpoint fail", e);
            return "";
        }
    }

    // row 6 holds the "Service version:" entry
    private void setServiceVersion(String value) {
        // Column 1 is the value column. Adding a fixed row before the version row shifts this
        // index.
        tableModel.setValueAt(value, 6, 1);
    }

}
