/*
 * Holds a data set's ordered column list and keeps lookup indexes over it: each column's position
 * in the full list, a packed per-type position, and per-name lists of both. rebuildIndex clears
 * every index and counter, then re-adds the columns one by one through addColumnMeta, so the maps
 * stay current only when the list is changed through these methods. Static helpers convert to and
 * from TableMeta, splitting columns into normal and partition groups, and concatenate several
 * metas. Name lookups return the first match and log a warning when a name repeats.
 */
package com.aliyun.odps.sqltask.dependency.localrun.model;

import com.aliyun.odps.Column;
import com.aliyun.odps.local.common.TableMeta;
import com.aliyun.odps.sqltask.dependency.localrun.model.ColumnMeta.ColumnType;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class DataSetMeta {
    static private Logger logger = ConsoleLogger.createLogger();

    // meta
    public List<ColumnMeta> columnMeta;
    public Date metaCreateTime;
    public Date metaModificationTime;

    // data statics
    public Date dataCreateTime;
    public Date dataModificationTime;
    public long dataSize;
    public long dataPhysicalSize;
    /**
     * One counter per ColumnType ordinal, counting the columns of each type added so far; the
     * current count becomes the low 16 bits of the next column's data index.
     */
    public int[] colTypeCount = new int[ColumnMeta.ColumnType.values().length];

    /**
     * Position of each column in columnMeta, which is also its position in a select * record.
     */
    private Map<ColumnMeta, Integer> metaIdxMap = new HashMap<>();
    /**
     * The data index of a column is a 32bit int value whose high 16 bit is the column type and low 16 bit is the real index for this
     * type of column.
     */
    private Map<ColumnMeta, Integer> dataIdxMap = new HashMap<>();

    /**
     * Column name to every matching meta index, in the order added; duplicate names keep all their
     * entries.
     */
    private Map<String, List<Integer>> nameMetaIdxMap = new HashMap<>();
    private Map<String, List<Integer>> nameDataIdxMap = new HashMap<>();

    /**
     * Leaves columnMeta null until rebuildIndex is called.
     */
    @Deprecated
    public DataSetMeta() {
    }

    public DataSetMeta(List<ColumnMeta> columnMeta) {
        this.rebuildIndex(columnMeta);
    }

    /**
     * Sets from on the existing ColumnMeta objects in place, then reindexes. Passing
     * this.columnMeta back in works because rebuildIndex installs a fresh list before it iterates
     * the argument.
     */
    public void setFrom(String from) {
        this.columnMeta.forEach(meta -> meta.from = from);
        this.rebuildIndex(this.columnMeta);
    }

    public void rebuildIndex(List<ColumnMeta> newMeta) {
        // The caller's list is copied element by element into this new list and is not kept.
        this.columnMeta = new ArrayList<>();
        this.metaIdxMap.clear();
        this.dataIdxMap.clear();
        this.nameMetaIdxMap.clear();
        this.nameDataIdxMap.clear();

        // Restarts every per-type counter at zero, so data indices begin again at 0 for each type.
        IntStream.range(0, this.colTypeCount.length).forEach(i -> this.colTypeCount[i] = 0);

        newMeta.forEach(meta -> this.addColumnMeta(meta));
    }

    public void addColumnMeta(ColumnMeta meta) {
        this.columnMeta.add(meta);
        int metaIdx = this.columnMeta.size() - 1;
        // Type ordinal in the high 16 bits, per-type position in the low 16. For example, the
        // third column of ordinal 1 gets (1 << 16) | 2 = 65538. This holds only while a type has
        // fewer than 65536 columns.
        int dataIdx = (meta.colType.ordinal()) << 16 | this.colTypeCount[meta.colType.ordinal()];
        ++this.colTypeCount[meta.colType.ordinal()];

        // If an equal ColumnMeta is added twice, the later index replaces the earlier one here,
        // while the name lists below keep both.
        this.metaIdxMap.put(meta, metaIdx);
        this.dataIdxMap.put(meta, dataIdx);

        List<Integer> metaIndices = this.nameMetaIdxMap.get(meta.colName);
        if (metaIndices == null) {
            metaIndices = new ArrayList<>();
            this.nameMetaIdxMap.put(meta.colName, metaIndices);
        }
        metaIndices.add(metaIdx);

        List<Integer> dataIndices = this.nameDataIdxMap.get(meta.colName);
        if (dataIndices == null) {
            dataIndices = new ArrayList<>();
            this.nameDataIdxMap.put(meta.colName, dataIndices);
        }
        dataIndices.add(dataIdx);
    }

    /**
     * Inserts the given columns after the leading run of Normal columns and before the first
     * non-Normal one, then reindexes. For example, [a, b, p] plus [c] becomes [a, b, c, p], with
     * p's meta index moving from 2 to 3.
     */
    public void addNormalColumnMeta(List<ColumnMeta> metas) {
        int i = 0;
        for (; i < this.columnMeta.size(); ++i) {
            if (this.columnMeta.get(i).colType != ColumnMeta.ColumnType.Normal) {
                break;
            }
        }
        int firstPartIdx = i;
        // These are views of the current list; they are copied into newMeta before rebuildIndex
        // replaces columnMeta.
        List<ColumnMeta> normalCols = this.columnMeta.subList(0, firstPartIdx);
        List<ColumnMeta> partCols = this.columnMeta.subList(firstPartIdx, this.columnMeta.size());
        List<ColumnMeta> newMeta = new ArrayList<>();
        newMeta.addAll(normalCols);
        // metas should all be normal
        newMeta.addAll(metas);
        newMeta.addAll(partCols);

        this.rebuildIndex(newMeta);
    }

    /**
     * get the index of a specified ColumnMeta in the all fields include normal fields and partition fields from definition, with select * it is also the order of the detail fields in the record
     *
     * @param columnMeta
     * @return the index of column in "select *", -1 if it is not existed
     */
    public int getColumnMetaIndex(ColumnMeta columnMeta) {
        Integer ret = this.metaIdxMap.get(columnMeta);
        if (ret == null) {
            return -1;
        }
        return ret.intValue();
    }

    /**
     * get the index in separate normal fields(including ordinary fields from definition and non partition fields from virtual field, but reordered) and partition fields from definition list, with select col and part it is also the order in the record
     *
     * @param columnMeta
     * @return the index of a column in separate normal field list or partition field list, -1 if it is not existed
     */
    public int getColumnDataIndex(ColumnMeta columnMeta) {
        Integer ret = this.dataIdxMap.get(columnMeta);
        if (ret == null) {
            return -1;
        }
        return ret.intValue();
    }

    /**
     * With duplicate names, returns the first column added under that name.
     */
    public int getColumnMetaIndex(String colName) {
        List<Integer> indices = this.nameMetaIdxMap.get(colName);
        if (indices == null) {
            return -1;
        }
        if (indices.size() > 1) {
            logger.logWarning("There are " + indices.size() + " columns with name: " + colName);
        }
        return indices.get(0).intValue();
    }

    /**
     * Returns the packed value; the type is in the high 16 bits and the position in the low 16.
     */
    public int getColumnDataIndex(String colName) {
        List<Integer> indices = this.nameDataIdxMap.get(colName);
        if (indices == null) {
            return -1;
        }
        if (indices.size() > 1) {
            logger.logWarning("There are " + indices.size() + " columns with name: " + colName);
        }
        return indices.get(0).intValue();
    }

    /**
     * Only Normal and Partition columns are exported; columns of any other type are dropped. Each
     * group keeps its relative order.
     */
    public static TableMeta toTableMeta(String projName, String tableName, DataSetMeta dataSetMeta) {
        List<ColumnMeta> colsMeta =
                dataSetMeta.columnMeta
                        .stream()
                        .filter(col -> col.colType == ColumnType.Normal)
                        .collect(Collectors.toList());

        List<ColumnMeta> partColsMeta =
                dataSetMeta.columnMeta
                        .stream()
                        .filter(col -> col.colType == ColumnType.Partition)
                        .collect(Collectors.toList());

        Column[] columns = new Column[colsMeta.size()];
        Column[] partColumns = new Column[partColsMeta.size()];

        // toArray fills the array sized to match the stream, so columns keeps its length.
        columns = colsMeta.stream().map(col -> ColumnMeta.toColumn(col)).collect(Collectors.toList()).toArray(columns);
        partColumns =
                partColsMeta.stream().map(col -> ColumnMeta.toColumn(col)).collect(Collectors.toList()).toArray(partColumns);
        return new TableMeta(projName, tableName, columns, partColumns);
    }

    /**
     * Regular columns come first, then partitions. index continues across both, so two columns and
     * one partition get indices 0, 1 and 2. A null array is treated as empty.
     */
    public static DataSetMeta fromTableMeta(TableMeta tableMeta) {
        List<ColumnMeta> metaList = new ArrayList<>();
        if (tableMeta.getCols() != null) {
            for (int i = 0; i < tableMeta.getCols().length; ++i) {
                ColumnMeta meta = ColumnMeta.fromColumn(tableMeta.getCols()[i]);
                meta.index = metaList.size();
                meta.colType = ColumnType.Normal;
                metaList.add(meta);
            }
        }
        if (tableMeta.getPartitions() != null) {
            for (int i = 0; i < tableMeta.getPartitions().length; ++i) {
                ColumnMeta meta = ColumnMeta.fromColumn(tableMeta.getPartitions()[i]);
                meta.index = metaList.size();
                meta.colType = ColumnType.Partition;
                metaList.add(meta);
            }
        }

        return new DataSetMeta(metaList);
    }

    /**
     * The number of columns of that type indexed by the last rebuild or add.
     */
    public int getColumnCount(ColumnType colType) {
        return this.colTypeCount[colType.ordinal()];
    }

    /**
     * Concatenates in argument order and skips inputs whose columnMeta is null. The same
     * ColumnMeta objects are shared, but all indexes are recomputed for the combined order.
     */
    public static DataSetMeta combineMeta(DataSetMeta... meta) {
        List<ColumnMeta> newCols = new ArrayList<>();
        for (int i = 0; i < meta.length; ++i) {
            if (meta[i].columnMeta != null) {
                newCols.addAll(meta[i].columnMeta);
            }
        }
        return new DataSetMeta(newCols);
    }

    @Override
    public String toString() {
        // Comma-separated column names with no spaces; an empty list gives an empty string.
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < this.columnMeta.size(); ++i) {
            ret.append(this.columnMeta.get(i).colName);
            if (i != this.columnMeta.size() - 1) {
                ret.append(',');
            }
        }
        return ret.toString();
    }
}
