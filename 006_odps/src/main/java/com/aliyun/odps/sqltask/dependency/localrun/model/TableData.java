/*
 * Keeps the rows of a table or partition in a list and stores them with Kryo in a file named data.
 * writeBinaryData writes the row count first and then each row's value list, and readBinaryData
 * reads the count and that many lists back, wrapping each list in a DataRow with the given meta.
 */
package com.aliyun.odps.sqltask.dependency.localrun.model;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.operation.util.KryoReader;
import com.aliyun.odps.sqltask.localrun.operation.util.KryoWriter;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

@Deprecated
public class TableData {
    public static Logger logger = ConsoleLogger.createLogger();

    private List<DataRow> data = new ArrayList<>();
    private String projectName;
    private String tableName;
    List<ImmutablePair<String, Object>> partitionData;

    public TableData(String projectName, String tableName) {
        this(projectName, tableName, null);
    }

    public TableData(String projectName, String tableName, List<ImmutablePair<String, Object>> partitionData) {
        this.projectName = projectName;
        this.tableName = tableName;
        this.partitionData = partitionData;
    }

    public void addRow(DataRow row) {
        data.add(row);
    }

    public List<DataRow> getRowList() {
        return data;
    }

    public String getDataPath() {
        // A null or empty partition list selects the table's own data file; otherwise the file
        // sits under the partition's path.
        if (partitionData != null && partitionData.size() > 0) {
            return Paths.get(LocalRunConfigs.getPartitionPath(projectName, tableName, partitionData), "data").toString();
        }
        else {
            return Paths.get(LocalRunConfigs.getTablePath(projectName, tableName), "data").toString();
        }
    }

    public void writeBinaryData() {
        String dataPath = getDataPath();
        int rowSize = data.size();
        try (KryoWriter writer = new KryoWriter(dataPath)) {
            // The count goes first so the reader knows how many rows follow.
            writer.write(rowSize, Integer.class);
            for (DataRow row: data) {
                writer.write(row.getData(), ArrayList.class);
            }
        } catch (IOException e) {
            // Write failures are printed and not rethrown.
            e.printStackTrace();
        }
    }

    public void readBinaryData(DataSetMeta meta) {
        String dataPath = getDataPath();
        // File.length is 0 for both an empty and a missing file, so either case leaves the list
        // unchanged.
        if (new File(dataPath).length() == 0)
            return;
        try (KryoReader reader = new KryoReader(dataPath)) {
            int rowSize = reader.read(Integer.class);
            for (int i = 0; i < rowSize; i++) {
                ArrayList<Object> row = reader.read(ArrayList.class);
                // Rows are appended, so any rows already in the list are kept.
                data.add(new DataRow(meta, row));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void clearData() {
        if (data != null) {
            data.clear();
        }
    }
}
