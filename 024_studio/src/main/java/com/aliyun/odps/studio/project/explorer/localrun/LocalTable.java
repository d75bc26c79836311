/*
 * Wraps one table of the local-run store for the project explorer, giving the shared TableEx view
 * plus read, write and truncate operations on its data and partitions. On construction it scans
 * the DDL files under the local-run root to learn whether the name is a virtual view. Only
 * non-views get a backing LocalRunTable, and every data and metadata method goes through it.
 * Column metadata is converted once from the backing table's DataSetMeta and cached for both
 * column getters. Writes persist after each row or truncate, and reads reload from storage first.
 */
package com.aliyun.odps.studio.project.explorer.localrun;

import com.aliyun.odps.Column;
import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.compiler.localrun.LocalRunDdlScanner;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.provider.ddl.DdlOdps;
import com.aliyun.odps.compiler.meta.provider.ddl.DdlTable;
import com.aliyun.odps.local.common.TableMeta;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataRow;
import com.aliyun.odps.sqltask.dependency.localrun.model.DataSetMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunPartition;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunReadIterator;
import com.aliyun.odps.sqltask.dependency.localrun.model.LocalRunTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class LocalTable implements TableEx {
    /**
     * Set by checkVirtualView during construction; when true, table stays null and viewText holds
     * the view definition.
     */
    private boolean isVirtualView = false;
    private String project;
    private String name;
    private String comment;
    private String viewText;
    /**
     * Filled from the backing table's metadata by the first call to getColumns or
     * getPartitionColumns, then reused by both.
     */
    private TableMeta tableMeta;
    private LocalRunTable table;

    public LocalTable(String project, String name) {
        this.project = project;
        this.name = name;
        checkVirtualView();
        if (!isVirtualView) {
            table = new LocalRunTable(project, name);
        }
    }

    /**
     * Builds a DDL-backed metadata view over the local-run root and looks up project and name in
     * it, switching the shared Context into local-run mode as a side effect. An IOException from
     * the scan is only printed, so the table is then treated as an ordinary local table.
     */
    private void checkVirtualView() {
        try {
            String rootPath = LocalRunConfigs.getRootPath();
            LocalRunDdlScanner scanner = new LocalRunDdlScanner(rootPath);
            scanner.scan();

            Context.getInstance().setLocalRun(true);
            DdlOdps odps = new DdlOdps(null, scanner.getDdlList(), rootPath, new Properties());
            // A missing project or table in the scanned DDL just leaves the view flag false.
            Project ddlProject = (Project) odps.getProjects().get(project);
            DdlTable table = ddlProject == null ? null : (DdlTable) ddlProject.getTables().get(name);
            if (table != null && table.getCategory() == Table.Category.VIRTUAL_VIEW) {
                isVirtualView = true;
                viewText = table.getViewText();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every row of the unpartitioned data and saves the table straight away.
     */
    public void truncate() {
        table.getTableData().clearData();
        table.saveTable();
    }

    public void truncatePartition(PartitionSpec spec) {
        LocalRunPartition partition = getPartition(spec);
        partition.getData().clearData();
        partition.writeData();
    }

    public List<String> listPartitions() {
        List<String> specList = new ArrayList<>();

        for (LocalRunPartition partition : getPartitions()) {
            specList.add(partition.getPartitionSpec().toString());
        }

        return specList;
    }

    /**
     * Appends one row whose values are the Vector's elements in order. With a null spec it goes to
     * the table's own data, otherwise to the matching partition, built against that target's
     * metadata and written out before returning.
     */
    public void writeTableData(PartitionSpec spec, Vector data) {
        List<Object> values = new ArrayList<>();
        for (Object obj : data) {
            values.add(obj);
        }

        if (spec == null) {
            DataRow row = new DataRow(table.getTableMeta(), values);
            table.addRow(row);
            table.saveTable();
        } else {
            LocalRunPartition partition = getPartition(spec);
            DataRow row = new DataRow(partition.getMeta(), values);
            partition.addRow(row);
            partition.writeData();
        }
    }

    /**
     * Reloads data from storage and returns at most limit rows, each as a Vector of its values. A
     * row is added before the limit check, so with limit 3 the loop stops after the third row (i
     * is 2). A limit of zero or below never matches, and every row is returned.
     */
    public Vector<Vector> readTableData(PartitionSpec spec, long limit) {
        Vector<Vector> tableData = new Vector<>();

        LocalRunReadIterator rowIter;

        if (spec == null) {
            table.loadTable();
            rowIter = table.getTableData().getReadIterator();
        } else {
            LocalRunPartition partition = getPartition(spec);
            partition.readData();
            rowIter = partition.getData().getReadIterator();
        }

        int i = 0;
        while(rowIter.hasNext()) {
            DataRow row = rowIter.next();
            Vector vector = new Vector();
            row.getData().forEach(value -> {
                vector.add(value);
            });

            tableData.add(vector);

            if (i == limit - 1) {
                break;
            }

            i ++;
        }

        return tableData;
    }

    public String getViewText() {
        return viewText;
    }

    /**
     * Turns the spec into (key, value) pairs in the order spec.keys() yields them and asks the
     * backing table for that partition.
     */
    public LocalRunPartition getPartition(PartitionSpec spec) {
        List<ImmutablePair<String, Object>> partitionValues = new ArrayList();

        for (String key : spec.keys()) {
            ImmutablePair<String, Object> pair = new ImmutablePair<>(key, spec.get(key));
            partitionValues.add(pair);
        }

        return table.getPartition(partitionValues);
    }

    public List<LocalRunPartition> getPartitions() {
        return table.getAllPartitions();
    }

    @Override
    public boolean isPartitioned() {
        List partitions = getPartitionColumns();

        return partitions != null && partitions.size() > 0;
    }

    /**
     * True when there is at least one regular or partition column.
     */
    public boolean hasSchema() {
        return getColumns().size() > 0 || getPartitionColumns().size() > 0;
    }

    @Override
    public List<Column> getColumns() {
        if (tableMeta == null) {
            DataSetMeta dMata = table.getTableMeta();
            tableMeta = DataSetMeta.toTableMeta(project, name, dMata);
        }
        return Arrays.asList(tableMeta.getCols());
    }

    @Override
    public List<Column> getPartitionColumns() {
        if (tableMeta == null) {
            DataSetMeta dMata = table.getTableMeta();
            tableMeta = DataSetMeta.toTableMeta(project, name, dMata);
        }

        List<Column> partitons = new ArrayList<>();

        Column[] columns = tableMeta.getPartitions();

        // A fresh empty list is returned when the metadata has no partition columns, so callers
        // can test size without a null check.
        if (columns == null || columns.length == 0) {
            return partitons;
        }

        return Arrays.asList(tableMeta.getPartitions());
    }

    @Override
    public List<String> getPartitionStrList() {
        List<String> parts = new ArrayList<>();
        for (LocalRunPartition partition : table.getAllPartitions()) {
            parts.add(partition.getPartitionSpec().toString());
        }

        return parts;
    }

    @Override
    public String getProject() {
        return project;
    }

    @Override
    public Object getRawTable() {
        return this;
    }

    @Override
    public String getTitleName() {
        return name + "[local]";
    }

    public void setProject(String project) {
        this.project = project;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isVirtualView() {
        return isVirtualView;
    }

    public void setVirtualView(boolean virtualView) {
        isVirtualView = virtualView;
    }

    public DataSetMeta getDataSetMeta() {
        return table.getTableMeta();
    }
}
