/*
 * Represents one partition of a local run table, holding its ordered key/value pairs, column
 * metadata, row data and a string property map. Construction reads attributes of the partition's
 * "data" file into the metadata, then loads rows and properties.json. It also forces the loaded
 * data's partition values to equal the ones passed in. Rows are added through the data's write
 * iterator, and writeData persists them with the properties. Static loaders find partitions by
 * walking the table directory for folders holding a "data" file and decode key/value pairs from
 * the folder names.
 */
package com.aliyun.odps.sqltask.dependency.localrun.model;

import com.aliyun.odps.PartitionSpec;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalRunUtils;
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
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 本地跑数的分区类。
 * 在此类中维护了该分区的数据、字段信息及一些文件元信息，可进行分区数据的读写。
 *
 */

public class LocalRunPartition {
    public static Logger logger = ConsoleLogger.createLogger();
    private String projectName;
    private String tableName;
    /**
     * Ordered (column name, value) pairs; order matters for matching, the abstract string and path
     * lookup.
     */
    private List<ImmutablePair<String, Object>> partitionSpec = new ArrayList<>();
    private List<Object> partitionValues;

    private LocalRunData partitionData;
    private DataSetMeta metaData;
    // the abstract string of partition values
    private String partitionAbstract;

    private Map<String, String> properties = new HashMap<>();

    /**
     * readMeta must run before readData, because readData hands the same metaData object to the
     * row data.
     */
    public LocalRunPartition(String projectName, String tableName, List<ColumnMeta> columnMetaList,
                             List<ImmutablePair<String, Object>> partitionSpec) {
        this.projectName = projectName;
        this.tableName = tableName;
        this.metaData = new DataSetMeta(columnMetaList);
        this.partitionSpec = partitionSpec;
        partitionValues = new ArrayList<>();
        partitionSpec.forEach(pair -> partitionValues.add(pair.getValue()));
        readMeta();
        readData();
        // If the loaded data carried other partition values, they are replaced in place, so the
        // pairs given here always win.
        if(!partitionValues.equals(partitionData.getPartitionData())) {
            partitionData.getPartitionData().clear();
            partitionData.getPartitionData().addAll(partitionValues);
        }
    }

    /**
     * Computed once and cached; changing partitionSpec afterwards would not refresh it.
     */
    public String getPartitionAbstract() {
        if(this.partitionAbstract == null) {
            this.partitionAbstract = partitionValueAbstract(this.partitionSpec);
        }
        return this.partitionAbstract;
    }

    /**
     * Keys must be equal and in the same order, and values are compared by toString, so the
     * Integer 1 matches the String "1".
     */
    public boolean isPartitionValueMatch(List<ImmutablePair<String, Object>> otherValues) {
        if(otherValues.size() != this.partitionSpec.size()) {
            return false;
        }
        for(int i = 0; i < partitionSpec.size(); i++) {
            ImmutablePair<String, Object> curPair = this.partitionSpec.get(i);
            ImmutablePair<String, Object> otherPair = otherValues.get(i);
            if(!curPair.getKey().equals(otherPair.getKey()) ||
                    !curPair.getValue().toString().equals(otherPair.getValue().toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each row is stamped with this partition's metadata and values before it is handed to the
     * write iterator; it reaches disk only on writeData.
     */
    public void addRow(DataRow row) {
        row.setMetaData(this.metaData);
        row.setPartitionData(this.partitionValues);
        partitionData.getWriteIterator().next(row);
    }

    public LocalRunData getData() {
        return partitionData;
    }

    public DataSetMeta getMeta() {
        return metaData;
    }

    /**
     * On an IOException, such as a missing data file, the trace is printed and the metadata fields
     * keep their previous values.
     */
    public void readMeta() {
        Path dataPath = Paths.get(new File(LocalRunConfigs.getPartitionPath(projectName, tableName, partitionSpec),
                "data").getAbsolutePath());
        try {
            BasicFileAttributes dataAttr = Files.readAttributes(dataPath, BasicFileAttributes.class);
            metaData.dataCreateTime = new Date(dataAttr.creationTime().to(TimeUnit.MILLISECONDS));
            metaData.dataModificationTime = new Date(dataAttr.lastModifiedTime().to(TimeUnit.MILLISECONDS));
            File dataFile = new File(dataPath.toString());
            metaData.dataSize = dataFile.length();
            // The file's own length is used as its physical size.
            metaData.dataPhysicalSize = dataFile.length();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always builds a fresh LocalRunData, so any unsaved rows from an earlier instance are
     * dropped. A missing directory leaves it empty with only path, metadata and partition values
     * set.
     */
    public void readData() {
        partitionData = new LocalRunData(projectName,tableName);
        String dataPath = Paths.get(LocalRunConfigs.getPartitionPath(projectName, tableName, partitionSpec)).toString();
        partitionData.setDataPath(dataPath);
        partitionData.setMetaData(metaData);
        partitionData.setPartitionData(partitionValues);
        if(!new File(dataPath).exists()) {
            logger.logWarning("No data file for partition in " + dataPath);
            return;
        }
        partitionData.loadLocalRunData(false);

        // 读入properties文件
        try {
            Path propPath = Paths.get(partitionData.getDataPath(), "properties.json");
            if (new File(propPath.toString()).exists()) {
                String json = new String(Files.readAllBytes(propPath));
                Gson gson = new Gson();
                // The parsed map replaces the current properties wholesale rather than merging
                // into them.
                properties = gson.fromJson(json, HashMap.class);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flush comes first so buffered rows are in the data before it is saved. properties.json
     * is written only when at least one property is set.
     */
    public void writeData() {
        partitionData.getWriteIterator().flush();
        partitionData.saveLocalRunData(false);
        if(!properties.isEmpty()) {
            String dataPath = partitionData.getDataPath();
            try (PrintWriter writer = new PrintWriter(new File(dataPath, "properties.json"))) {
                Gson gson = new Gson();
                String json = gson.toJson(properties);
                writer.print(json);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Values are stored as strings through toString, in the same key order.
     */
    public PartitionSpec getPartitionSpec() {
        PartitionSpec spec = new PartitionSpec();
        for(ImmutablePair<String, Object> pair : partitionSpec) {
            spec.set(pair.getKey(), pair.getValue().toString());
        }
        return spec;
    }

    /**
     * Concatenates each key and value with no separator, e.g. [("ds", 20200101), ("hr", 1)] gives
     * "ds20200101hr1".
     */
    public static String partitionValueAbstract(List<ImmutablePair<String, Object>> partitionValues) {
        StringBuffer sb = new StringBuffer();
        for(ImmutablePair<String, Object> pair : partitionValues) {
            sb.append(pair.getKey());
            sb.append(pair.getValue());
        }
        return sb.toString();
    }

    /**
     * Returns only the decoded key/value lists without building partitions; the table metadata is
     * read from disk to know the partition columns.
     */
    public static List<List<ImmutablePair<String, Object>>> loadPartitionSpecs(String projectName, String tableName) {
        List<List<ImmutablePair<String, Object>>> ret = new ArrayList<>();
        String tableDir = LocalRunConfigs.getTablePath(projectName, tableName);

        List<File> partitionFiles = traverseDir(new File(tableDir));
        // Load partition values
        DataSetMeta tableMeta = LocalRunTable.loadTableMeta(projectName, tableName);
        List<ColumnMeta> partCols = tableMeta.columnMeta.stream().filter(col ->
                col.colType == ColumnMeta.ColumnType.Partition).collect(Collectors.toList());

        for(File partFile : partitionFiles) {
            List<ImmutablePair<String, Object>> partValues = parsePartitionValue(tableDir,
                    partFile.getAbsolutePath(), partCols);
            ret.add(partValues);
        }
        return ret;
    }

    /**
     * Builds a full partition, with data loaded, for every directory found. An empty table
     * directory yields an empty list and a warning.
     */
    public static List<LocalRunPartition> loadPartitions(LocalRunTable localRunTable) {
        List<LocalRunPartition> ret = new ArrayList<>();
        String tableDir = LocalRunConfigs.getTablePath(localRunTable.getProjectName(), localRunTable.getTableName());

        List<File> partitionFiles = traverseDir(new File(tableDir));
        if(partitionFiles.isEmpty()) {
            logger.logWarning("No partition found under: " + tableDir);
            return ret;
        }

        // Load partition values
        DataSetMeta tableMeta = localRunTable.getTableMeta();
        List<ColumnMeta> partCols = tableMeta.columnMeta.stream().filter(col ->
                col.colType == ColumnMeta.ColumnType.Partition).collect(Collectors.toList());

        for(File partFile : partitionFiles) {
            List<ImmutablePair<String, Object>> partValues = parsePartitionValue(tableDir,
                    partFile.getAbsolutePath(), partCols);
            LocalRunPartition partition = new LocalRunPartition(localRunTable.getProjectName(),
                    localRunTable.getTableName(), tableMeta.columnMeta, partValues);
            ret.add(partition);
        }
        return ret;
    }

    /**
     * Recursive walk that collects the parent directory of every file named "data"; it keeps
     * descending even below such a directory.
     */
    private static List<File> traverseDir(File baseDir) {
        List<File> ret = new ArrayList<>();
        for(File subFile : baseDir.listFiles()) {
            if(subFile.isDirectory()) {
                ret.addAll(traverseDir(subFile));
            } else if (subFile.isFile()) {
                if(subFile.getName().equals("data")) {
                    ret.add(subFile.getParentFile());
                }
            }
        }
        return ret;
    }

    /**
     * Maps a data directory to pairs by stripping baseDir and reading one path segment per
     * partition column. For example, baseDir "/t" and dataDir "/t/ds20200101/hr01" with columns ds
     * and hr give tokens "ds20200101" and "hr01". These become ("ds", toNumericValue("20200101"))
     * and ("hr", toNumericValue("01")).
     */
    private static List<ImmutablePair<String, Object>> parsePartitionValue(String baseDir, String dataDir,
                                                List<ColumnMeta> partCols) {
        List<ImmutablePair<String, Object>> ret = new ArrayList<>();
        if(!dataDir.startsWith(baseDir)) {
            logger.logError("baseDir " + baseDir + " does not match dataDir " + dataDir);
            return ret;
        }
        String partStr = dataDir.substring(baseDir.length());
        String separator = System.getProperty("file.separator");

        StringTokenizer st = new StringTokenizer(partStr, separator);
        List<String> tokens = new ArrayList<>();
        while(st.hasMoreTokens()) {
            String tk = st.nextToken();
            if(!tk.isEmpty()) {
                tokens.add(tk);
            }
        }

        // A segment count different from the partition column count yields an empty list rather
        // than a partial one.
        if(partCols.size() != tokens.size()) {
            logger.logError("partition columns length " + partCols.size() +
                    " does not match token size: " + tokens.size());
            return ret;
        }

        for(int i = 0; i < partCols.size(); i++) {
            String colName = partCols.get(i).colName;
            String token = tokens.get(i);
            // The name prefix is matched case-insensitively. A segment without it is logged and
            // skipped, so the result can be shorter than partCols.
            if(!token.toLowerCase().startsWith(colName.toLowerCase())) {
                logger.logError("Partition directory " + token + " does not start with partition name " + colName);
            } else {
                String valStr = token.substring(colName.length());
                Object value = LocalRunUtils.toNumericValue(valStr, partCols.get(i).typeInfo);
                ret.add(new ImmutablePair<>(colName, value));
            }
        }

        return ret;
    }

    /**
     * Returns the list held by this partition, not a copy.
     */
    public List<ImmutablePair<String, Object>> getPartitionValuePair() {
        return partitionSpec;
    }

    public List<Object> getPartitionValues() {
        return partitionValues;
    }

    public void setProperty(String key, String value) {
        this.properties.put(key, value);
    }

    public String getProperty(String key) {
        return properties.get(key);
    }
}
