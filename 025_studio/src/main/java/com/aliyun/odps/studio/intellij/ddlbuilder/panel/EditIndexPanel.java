/*
 * Lays out a horizontal editor for a clustering clause: hash/range radio buttons, a cluster-column
 * table, a sort-column table, and a bucket-count field. Both tables are built from the same
 * IndexEntity and then linked so column adds and renames reach the sort table. The getters read
 * the live widgets and table lists rather than the entity, so they reflect what the user has
 * edited; the entity is only used to seed initial values.
 */
package com.aliyun.odps.studio.intellij.ddlbuilder.panel;

import com.aliyun.odps.studio.intellij.ddlbuilder.entity.ColumnNameEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.IndexEntity;
import com.aliyun.odps.studio.intellij.ddlbuilder.entity.SortColumnEntity;

import java.awt.Dimension;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class EditIndexPanel extends JPanel {
    private ButtonGroup buttonGroup = new ButtonGroup();
    private JRadioButton button1;
    private JRadioButton button2;

    private ClusterColumnPanel columnPanel;
    private ClusterSortColumnPanel sortColumnPanel;

    private JTextField bucketsInput;

    private IndexEntity entity;

    /**
     * A null entity gives empty tables, hash clustering selected and an empty bucket field.
     */
    public EditIndexPanel(IndexEntity entity) {
        this.entity = entity;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setAlignmentX(0.0f);

        createUI();
    }

    private void createUI() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        // Hash is preselected so a choice exists even without an entity; setDefaultValue may
        // override it.
        button1 = new JRadioButton("Hash Cluster", true);
        button2 = new JRadioButton("Range Cluster");
        buttonGroup.add(button1);
        buttonGroup.add(button2);
        p.add(button1);
        p.add(button2);
        add(p);

        JPanel jp2 = new JPanel();
        jp2.setLayout(new BoxLayout(jp2, BoxLayout.Y_AXIS));
        jp2.setAlignmentX(0.0f);

        //第一列
        JPanel jp3 = new JPanel();
        jp3.setLayout(new BoxLayout(jp3, BoxLayout.X_AXIS));


        JPanel panel1 = new JPanel();
        panel1.setLayout(new BoxLayout(panel1, BoxLayout.Y_AXIS));
        columnPanel = new ClusterColumnPanel(entity);
        columnPanel.setPreferredSize(new Dimension(80, 200));

        panel1.add(new JLabel("clustered by"));
        panel1.add(columnPanel);
        add(panel1);

        //第二列
        JPanel panel2 = new JPanel();
        panel2.setLayout(new BoxLayout(panel2, BoxLayout.Y_AXIS));
        sortColumnPanel = new ClusterSortColumnPanel(entity);
        sortColumnPanel.setPreferredSize(new Dimension(120, 200));
        // The link can only be made once both tables exist; column edits reach the sort table from
        // here on.
        columnPanel.setSortColumnPanel(sortColumnPanel);

        panel2.add(new JLabel("sorted by"));
        panel2.add(sortColumnPanel);
        add(panel2);

        //第三列
        JPanel jp5 = new JPanel();
        jp5.setLayout(new BoxLayout(jp5, BoxLayout.Y_AXIS));
        jp5.setPreferredSize(new Dimension(150, jp5.getPreferredSize().height));
        jp5.setAlignmentX(0.0f);

        JPanel lineInner1 = new JPanel();
        lineInner1.setLayout(new BoxLayout(lineInner1, BoxLayout.X_AXIS));
        lineInner1.setAlignmentX(0.0f);
        JLabel label1 = new JLabel("Into ");
        lineInner1.add(label1);

        bucketsInput = new JTextField();
        bucketsInput.setMaximumSize(new Dimension(80, 25));
        bucketsInput.setMinimumSize(new Dimension(80, 25));
        lineInner1.add(bucketsInput);
        JLabel label2 = new JLabel("Buckets");
        lineInner1.add(label2);

        jp5.add(lineInner1);
        add(jp5);


        // Runs last because it writes into the radio buttons and bucket field created above.
        setDefaultValue();
    }


    private void setDefaultValue() {
        if (entity != null) {
            // Any cluster other than HashCluster, including null, selects range.
            if (entity.getCluster() == IndexEntity.Cluster.HashCluster) {
                button1.setSelected(true);
            } else {
                button2.setSelected(true);
            }

            bucketsInput.setText(String.valueOf(entity.getBuckets()));

        }
    }

    /**
     * Only the first button is checked; whenever it is not selected the result is range.
     */
    public IndexEntity.Cluster getCluster() {
        return button1.isSelected() ? IndexEntity.Cluster.HashCluster : IndexEntity.Cluster.RangeCluster;
    }

    /**
     * Raw field text; it may be empty or non-numeric, so callers must parse and validate it.
     */
    public String getBuckets() {
        return bucketsInput.getText();
    }

    /**
     * Returns the table's live list, so later edits in the table show up through this same list.
     */
    public List<ColumnNameEntity> getColumns() {
        return columnPanel.getDisplayEntities();
    }

    public List<SortColumnEntity> getSortColumns() {
        return sortColumnPanel.getDisplayEntities();
    }

}
