/*
 * Represents one table of the local-run warehouse and moves it between disk and memory. The
 * constructor calls loadTable, which reads the table metadata, an optional properties.json map,
 * and then either every partition or a single LocalRunData for the table. Rows added afterwards
 * are buffered through write iterators, inside the partition they belong to when the table is
 * partitioned. saveTable writes metadata, properties and buffered data back under the table path,
 * while flushData only pushes buffered rows out.
 */
package com.aliyun.odps.sqltask.dependency.localrun.model;

import com.aliyun.odps.local.common.WareHouse;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class LocalRunTable {
    private static Logger logger = ConsoleLogger.createLogger();

    private WareHouse wh = WareHouse.getInstance(LocalRunConfigs.getWarehousePath());

    private String projectName;
    private String tableName;

    /**
     * Holds rows for non-partitioned tables; loadTable assigns it only when the table has no
     * partition columns.
     */
    private LocalRunData tableData;

    private DataSetMeta tableMeta;
    /**
     * Free-form key/value pairs that loadTable reads from properties.json and saveTable writes
     * back only when the map is non-empty.
     */
    private Map<String, String> properties = new HashMap<>();

    public LocalRunData getTableData() {
        return tableData;
    }

    public void setTableData(LocalRunData tableData) {
        this.tableData = tableData;
    }

    public DataSetMeta getTableMeta() {
        return tableMeta;
    }

    public void setTableMeta(DataSetMeta tableMeta) {
        this.tableMeta = tableMeta;
    }

    /**
     * Partitions grouped by the abstract string that LocalRunPartition computes; each list holds
     * every partition sharing one abstract, and getPartition does the exact lookup within a list.
     */
    private Map<String, List<LocalRunPartition>> partitions = new HashMap<>();

    public LocalRunTable(String projectName, String tableName) {
        this.projectName = projectName;
        this.tableName = tableName;
        // Loading is eager, so constructing the object already reads the table from disk.
        loadTable();
    }

    /**
     * True when at least one column is typed Partition; it reads tableMeta, so it depends on
     * loadTable having found the table.
     */
    public boolean isPartitionTable() {
        return this.tableMeta.columnMeta
                .stream().anyMatch(col -> col.colType == ColumnMeta.ColumnType.Partition);
    }

    /**
     * Finds the abstract's bucket first, then scans it for the partition whose values match
     * exactly; returns null when either step finds nothing.
     */
    public LocalRunPartition getPartition(List<ImmutablePair<String, Object>> partitionValues) {
        List<LocalRunPartition> candidate = partitions.get(LocalRunPartition.partitionValueAbstract(partitionValues));
        if (candidate == null)
            return null;
        for (LocalRunPartition part : candidate) {
            if (part.isPartitionValueMatch(partitionValues)) {
                return part;
            }
        }
        return null;
    }

    /**
     * Flattens every bucket into a newly collected list.
     */
    public List<LocalRunPartition> getAllPartitions() {
        return partitions.values().stream()
                .flatMap(parts -> parts.stream())
                .collect(Collectors.toList());
    }

    /**
     * For non-partitioned tables: the row is buffered by tableData's write iterator and reaches
     * disk on flush or save.
     */
    public void addRow(DataRow row) {
        tableData.getWriteIterator().next(row);
    }

    /**
     * Partitions sharing the same abstract are kept together in the list stored under that
     * abstract.
     */
    public void addPartition(LocalRunPartition partition) {
        List<LocalRunPartition> partList = partitions.computeIfAbsent(partition.getPartitionAbstract(), k -> new ArrayList<>());
        partList.add(partition);
    }

    /**
     * Creates the partition on first use, so the first row for a new set of partition values both
     * registers the partition and stores the row.
     */
    public void addRow(List<ImmutablePair<String, Object>> partitionValues, DataRow row) {
        LocalRunPartition part = getPartition(partitionValues);
        if (part == null) {
            part = new LocalRunPartition(projectName, tableName, tableMeta.columnMeta, partitionValues);
            addPartition(part);
        }
        part.addRow(row);
    }

    public void saveWareHouseMeta() {
        String metaPath = LocalRunConfigs.getTablePath(projectName, tableName);
        LocalRunData.saveMetaData(metaPath, tableMeta);
    }

    public void saveTable() {
        // save data and metadata to disk
        saveWareHouseMeta();

        // An empty map writes no properties.json, and a write failure is only printed, so the data
        // below is still saved.
        if (!properties.isEmpty()) {
            String dataPath = LocalRunConfigs.getTablePath(projectName, tableName);
            try (PrintWriter writer = new PrintWriter(new File(dataPath, "properties.json"))) {
                String json = new Gson().toJson(properties);
                writer.print(json);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (this.isPartitionTable()) {
            // Each partition writes its own data.
            partitions.values().stream().flatMap(list -> list.stream()).forEach(part -> part.writeData());
        } else {
            // Flushing first hands the last, partly filled buffer to tableData before it is saved.
            tableData.getWriteIterator().flush();
            tableData.saveLocalRunData(false);
        }
    }

    /**
     * Static, so callers can read metadata without building a table. Loads the stored meta, then
     * stamps it with the creation and modification times of the meta file and, if it exists, of
     * the data file; an IOException is printed and the partly filled meta is still returned.
     */
    public static DataSetMeta loadTableMeta(String projectName, String tableName) {
        DataSetMeta tableMeta = LocalRunData.loadMetaData(LocalRunConfigs.getTablePath(projectName, tableName));
        Path metaPath = Paths.get(new File(LocalRunConfigs.getTableMetaPath(projectName, tableName)).getAbsolutePath());
        Path dataPath = Paths.get(new File(LocalRunConfigs.getTablePath(projectName, tableName), "data")
                .getAbsolutePath());
        try {
            // set metadata time
            {
                BasicFileAttributes attr = Files.readAttributes(metaPath, BasicFileAttributes.class);
                tableMeta.metaCreateTime = new Date(attr.creationTime().to(TimeUnit.MILLISECONDS));
                tableMeta.metaModificationTime = new Date(attr.lastModifiedTime().to(TimeUnit.MILLISECONDS));
            }
            if (new File(dataPath.toString()).exists()) {
                BasicFileAttributes attr = Files.readAttributes(dataPath, BasicFileAttributes.class);
                tableMeta.dataCreateTime = new Date(attr.creationTime().to(TimeUnit.MILLISECONDS));
                tableMeta.dataModificationTime = new Date(attr.lastModifiedTime().to(TimeUnit.MILLISECONDS));

                // set dataSize
                File data = new File(dataPath.toString());
                // The logical size is the data file's byte length.
                tableMeta.dataSize = data.length();
                // The physical size is taken from the data file's own length.
                tableMeta.dataPhysicalSize = data.length();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tableMeta;
    }

    public void loadTable() {
        String tableSchemaPath = LocalRunConfigs.getTableMetaPath(projectName, tableName);
        // When the schema file is missing, the method logs and returns with tableMeta, tableData
        // and partitions left as they were.
        if(!(new File(tableSchemaPath)).exists()) {
            logger.logError("Table does not exist when loading meta and data: proj = " + projectName + " ,table = " + tableName);
            return;
        }
        tableMeta = loadTableMeta(projectName, tableName);
        try {
            String tableDataPath = LocalRunConfigs.getTablePath(projectName, tableName);
            Path propPath = Paths.get(tableDataPath, "properties.json");
            if (new File(propPath.toString()).exists()) {
                String json = new String(Files.readAllBytes(propPath));
                // Gson decodes the JSON object into a HashMap that replaces the empty default map.
                properties = new Gson().fromJson(json, HashMap.class);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (this.isPartitionTable()) {
            // Each partition loaded from disk is indexed by its abstract, the same way addRow
            // registers new ones.
            List<LocalRunPartition> rawParts = LocalRunPartition.loadPartitions(this);
            rawParts.forEach(part -> addPartition(part));
        } else {
            // The single data set gets the table's meta and path before it loads its rows.
            tableData = new LocalRunData(projectName, tableName);
            tableData.setMetaData(tableMeta);
            tableData.setDataPath(LocalRunConfigs.getTablePath(projectName, tableName));
            tableData.loadLocalRunData(false);
        }
    }

    /**
     * Pushes buffered rows of every partition, or of the table, through their write iterators
     * without touching metadata or properties.
     */
    public void flushData() {
        if (isPartitionTable()) {
            partitions.values().stream().flatMap(list -> list.stream())
                    .forEach(part -> part.getData().getWriteIterator().flush());
        }
        else {
            tableData.getWriteIterator().flush();
        }
    }

    public String getProjectName() {
        return projectName;
    }

    public String getTableName() {
        return tableName;
    }
}
