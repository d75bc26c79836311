/*
 * Writes a plain key=value schema description of a table, stored as the __schema__ file inside the
 * table's local-run folder. Only CreateTable operations are handled. Generation emits the project
 * and table lines, then a columns line and, when there are partition columns, a partitions line,
 * relying on MetaGenerator for buffering and writing.
 */
package com.aliyun.odps.sqltask.dependency.localrun.meta.generator;

import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

public class SchemaMetaGenerator extends MetaGenerator {

    private String metaDataPath;

    public SchemaMetaGenerator(MetaOpInfo metaOpInfo) {
        super(metaOpInfo);
    }

    @Override
    public void generate() {
        if (metaOpInfo.opType == MetaOpInfo.MetaOpType.CreateTable) {
            generateCreateTable();
        } else {
            logger.logError("Failed to produce schema meta for operation type: " + metaOpInfo.opType);
        }
    }

    public void generateCreateTable() {
        metaBuffer.append("project=" + metaOpInfo.projectName + lineSeparator);
        metaBuffer.append("table=" + metaOpInfo.entityName + lineSeparator);
        metaBuffer.append("columns=");
        // The path is derived while generating, so getMetaDataPath returns null until generate has
        // handled a CreateTable operation.
        metaDataPath = Paths.get(LocalRunConfigs.getTablePath(metaOpInfo.projectName, metaOpInfo.entityName), "__schema__").toString();
        List<ColumnMeta> columns = metaOpInfo.metaData.columnMeta.stream()
                .filter(col -> col.colType != ColumnMeta.ColumnType.Partition).collect(Collectors.toList());
        // With data columns a and b the line reads columns=a:<type>,b:<type>, with no trailing
        // comma and no line separator.
        for (int i = 0; i < columns.size(); i++) {
            generateColumnDesc(columns.get(i));
            metaBuffer.append(i == columns.size() - 1 ? "" : ",");
        }
        List<ColumnMeta> partCols = metaOpInfo.metaData.columnMeta.stream()
                .filter(col -> col.colType == ColumnMeta.ColumnType.Partition).collect(Collectors.toList());
        // The partitions line starts on a new line and is left out when there are no partition
        // columns; the text never ends with a line separator.
        if (partCols != null && !partCols.isEmpty()) {
            metaBuffer.append(lineSeparator + "partitions=");
            for (int i = 0; i < partCols.size(); i++) {
                generateColumnDesc(partCols.get(i));
                metaBuffer.append(i == partCols.size() - 1 ? "" : ",");
            }
        }
    }

    /**
     * Unlike the DDL form, names are not quoted and column comments are dropped.
     */
    public void generateColumnDesc(ColumnMeta columnMeta) {
        metaBuffer.append(columnMeta.colName + ":" + columnMeta.typeInfo.toString());
    }

    @Override
    public String getMetaDataPath() {
        return metaDataPath;
    }
}
