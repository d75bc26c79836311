package com.aliyun.odps.studio.development;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.Table;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.project.explorer.localrun.LocalTable;
import com.aliyun.odps.studio.project.explorer.localrun.SdkTable;
import com.aliyun.odps.studio.project.explorer.localrun.TableEx;

import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks what of a table to truncate: the whole table (the first, empty choice) or one partition,
 * chosen from the table's partitions or typed as "key=value/...".
 */
public class TruncateTablePanel extends JPanel {
    private final TableEx table;
    private final JComboBox<String> partitionCombo;

    /**
     * A LocalTable is already a TableEx; a service Table is wrapped in SdkTable instead.
     */
    public TruncateTablePanel(LocalTable table) {
        this((TableEx) table);
    }

    public TruncateTablePanel(Table table) {
        this(new SdkTable(table));
    }

    private TruncateTablePanel(TableEx table) {
        this.table = table;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        Vector<String> partitions = new Vector<>();
        // The empty first entry stands for the whole table and is the one selected at start.
        partitions.add("");
        partitions.addAll(table.getPartitionStrList());
        partitionCombo = new JComboBox<>(partitions);
        // Editable so a partition not in the list can be typed; the typed text comes back as the
        // selected item.
        partitionCombo.setEditable(true);
        add(new JLabel(StudioBundle.msg("odps.table.io.partition")));
        add(partitionCombo);
    }

    private String getPartitionText() {
        Object item = partitionCombo.getSelectedItem();
        // No selection counts as the whole table, like the empty entry.
        return item == null ? "" : item.toString().trim();
    }

    /**
     * Null when the choice can be truncated, else why not: a typed partition that doesn't read as
     * one.
     */
    public String validateInput() {
        // Builds the spec only to see whether PartitionSpec rejects the text with
        // IllegalArgumentException.
        try {
            getPartitionSpec();
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /**
     * The chosen partition, or null for the whole table.
     */
    public PartitionSpec getPartitionSpec() {
        String partition = getPartitionText();
        // The list and the typed text separate keys with "/", PartitionSpec with ","; for example
        // "ds=1/hr=2" becomes "ds=1,hr=2".
        return StringUtil.isBlank(partition) ? null : new PartitionSpec(partition.replace('/', ','));
    }

    /**
     * What is truncated, as "project.table" with the partition after it.
     */
    public String getTruncateDesc() {
        String desc = table.getProject() + "." + table.getName();
        PartitionSpec spec = getPartitionSpec();
        return spec == null ? desc : desc + " " + spec;
    }
}
