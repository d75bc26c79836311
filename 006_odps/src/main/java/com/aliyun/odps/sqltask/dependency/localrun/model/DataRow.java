/*
 * Holds one row of a local-run data set as three value lists, for normal, partition and attachment
 * columns. Reads and writes go through the row's DataSetMeta, which turns a column into an encoded
 * index. Lookups by name, by source and name, or by ColumnMeta all decode that index and pick a
 * list. Setters either overwrite a slot or register a new column on the meta and append to the
 * matching list. Static comparators order rows column by column with nulls first. The adjust and
 * combine methods rebuild rows for another meta, and rows render as delimited, optionally
 * CSV-quoted text.
 */
package com.aliyun.odps.sqltask.dependency.localrun.model;

import com.aliyun.odps.data.Struct;
import com.aliyun.odps.sqltask.dependency.localrun.LocalRunConfigs;
import com.aliyun.odps.sqltask.localrun.operation.util.LocalCsvUtil;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class DataRow {
    /**
     * One logger for all rows; used for size warnings and compare errors.
     */
    private static Logger logger = ConsoleLogger.createLogger();

    /**
     * Position of the row, or -1 when the constructor was given none.
     */
    private int index;
    private List<Object> data;
    private List<Object> partitionData;
    private List<Object> attachments;
    /**
     * Column layout that maps names and metas to encoded indices into the three lists below.
     */
    private DataSetMeta metaData;

    @Deprecated
    public DataRow() {
    }

    public DataRow(DataSetMeta metaData, List<Object> data) {
        this(metaData, data, -1);
    }

    /**
     * More values than columns is only logged, not rejected. Fewer values is allowed, and reads
     * past the end of the normal list return null. The assert is checked only when assertions are
     * enabled.
     */
    public DataRow(DataSetMeta metaData, List<Object> data, int index) {
        assert data != null;
        if (metaData.columnMeta.size() < data.size()) {
            logger.logWarning(
                "meta and data size do not match: meta size = " + metaData.columnMeta.size() + ", data size = "
                    + data.size());
        }
        this.metaData = metaData;
        this.data = data;
        this.index = index;
    }

    public DataRow(DataSetMeta metaData, List<Object> data, List<Object> partitionData) {
        this(metaData, data, partitionData, -1);
    }

    /**
     * Unlike the three-argument constructor, this one does no size check.
     */
    public DataRow(DataSetMeta metaData, List<Object> data, List<Object> partitionData, int index) {
        assert data != null;
        this.metaData = metaData;
        this.data = data;
        this.partitionData = partitionData;
        this.index = index;
    }

    public void setPartitionData(List<Object> partitionData) {
        this.partitionData = partitionData;
    }

    public List<Object> getPartitionData() {
        return partitionData;
    }

    public void setAttachments(List<Object> attachments) {
        this.attachments = attachments;
    }

    public List<Object> getAttachments() {
        return attachments;
    }

    public boolean isIndexValid() {
        return index != -1;
    }

    public List<Object> getData() {
        return data;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    // A data index encodes the list (normal, partition, attachment) as idx / INDEX_DIVIDE and the position as the remainder
    private static int INDEX_DIVIDE = (1 << 16);

    /**
     * Resolves through the meta; an unknown name gives index -1 and thus null.
     */
    public Object getData(String colName) {
        int idx = this.metaData.getColumnDataIndex(colName);
        return getData(idx);
    }

    /**
     * A single probe meta per row, overwritten on each getData(from, colName) call so the lookup
     * allocates nothing. It serves as a key because ColumnMeta equality uses only from and
     * colName.
     */
    private ColumnMeta sharedColMeta = new ColumnMeta("", "");

    public Object getData(String from, String colName) {
        sharedColMeta.from = from;
        sharedColMeta.colName = colName;
        int idx = this.metaData.getColumnDataIndex(sharedColMeta);
        return getData(idx);
    }

    public Object getData(ColumnMeta colMeta) {
        int idx = this.metaData.getColumnDataIndex(colMeta);
        return getData(idx);
    }

    /**
     * Decodes the meta index, for example 65539 gives typeIdx 1 and valIdx 3, which reads
     * partitionData.get(3). Only the normal list tolerates a short list by returning null.
     * Partition and attachment reads assume the list exists and is long enough.
     */
    private Object getData(int idx) {
        if (idx == -1) {
            return null;
        }
        int typeIdx = idx / INDEX_DIVIDE;
        int valIdx = idx % INDEX_DIVIDE;
        switch (typeIdx) {
            case 0:
                return valIdx < this.data.size() ? this.data.get(valIdx) : null;
            case 1:
                return partitionData.get(valIdx);
            case 2:
                return attachments.get(valIdx);
        }
        throw new IllegalArgumentException("Unknown typeIdx: " + typeIdx);
    }

    /**
     * Created on the first Date value and reused for the row's lifetime; its time zone is read
     * from LocalRunConfigs at creation.
     */
    private SimpleDateFormat dateFormat = null;

    /**
     * Renders maps, dates, ArrayLists and structs recursively; nested values are quoted at each
     * level when withQuote is set, and a null prints as the unquoted text null, in a map or struct
     * as in a list.
     */
    private String getCsvFormatString(Object obj, boolean withQuote) {
        if (obj == null) {
            return "null";
        } else if (obj instanceof Map) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("{");
            int idx = 0;
            Map map = (Map)obj;
            for (Object entryObj : map.entrySet()) {
                Map.Entry entry = (Map.Entry)entryObj;
                // Keys are appended with their plain toString, unformatted and unquoted.
                stringBuilder.append(entry.getKey());
                stringBuilder.append(":");
                stringBuilder.append(getCsvFormatString(entry.getValue(), withQuote));
                // The separator goes between entries only, tracked by a counter because a map has
                // no index.
                if (idx != map.size() - 1) {
                    stringBuilder.append(", ");
                }
                idx++;
            }
            stringBuilder.append("}");
            if (withQuote) {
                return LocalCsvUtil.toCSVString(stringBuilder.toString());
            } else {
                return stringBuilder.toString();
            }
        } else if (obj instanceof Date) {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(LocalRunConfigs.getTimeZone());
            }
            // Dates are never quoted, even when withQuote is set.
            return dateFormat.format((Date)obj);
        } else if (obj instanceof ArrayList) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("[");

            ArrayList arr = (ArrayList)obj;
            for (int i = 0; i < arr.size(); i++) {
                Object element = arr.get(i);
                stringBuilder.append(element == null ? "null" : getCsvFormatString(element, withQuote));
                if (i != arr.size() - 1) {
                    stringBuilder.append(", ");
                }
            }
            stringBuilder.append("]");
            if (withQuote) {
                return LocalCsvUtil.toCSVString(stringBuilder.toString());
            } else {
                return stringBuilder.toString();
            }
        } else if (obj instanceof Struct) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("{");

            Struct struct = (Struct)obj;
            for (int i = 0; i < struct.getFieldCount(); i++) {
                stringBuilder.append(struct.getFieldName(i));
                stringBuilder.append(":");
                stringBuilder.append(getCsvFormatString(struct.getFieldValue(i), withQuote));
                if (i != struct.getFieldCount() - 1) {
                    stringBuilder.append(", ");
                }
            }
            stringBuilder.append("}");
            if (withQuote) {
                return LocalCsvUtil.toCSVString(stringBuilder.toString());
            } else {
                return stringBuilder.toString();
            }
        } else if (obj instanceof BigDecimal) {
            // a decimal prints its digits, 0.000000000000000000 rather than 0E-18
            String plain = ((BigDecimal) obj).toPlainString();
            return withQuote ? LocalCsvUtil.toCSVString(plain) : plain;
        } else if (withQuote) {
            return LocalCsvUtil.toCSVString(obj.toString());
        } else {
            return obj.toString();
        }
    }

    @Override
    public String toString() {
        // Comma-delimited and CSV-quoted.
        return toString(",", true);
    }

    /**
     * Walks the meta's columns in order and fetches each through getData(ColumnMeta), so the
     * output follows the meta, not the list layout. For example, values 1, null and a with
     * delimiter | and no quoting give 1|null|a.
     */
    public String toString(String delimiter, boolean withQuote) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.metaData.columnMeta.size(); i++) {
            Object cellData = getData(this.metaData.columnMeta.get(i));
            sb.append(cellData == null ? "null" : getCsvFormatString(cellData, withQuote));
            if (i != this.metaData.columnMeta.size() - 1) {
                sb.append(delimiter);
            }
        }

        return sb.toString();
    }

    /**
     * Total count of values across all three lists; a missing list counts as zero.
     */
    private int getDataSize() {
        int ret = 0;
        ret += data == null ? 0 : data.size();
        ret += partitionData == null ? 0 : partitionData.size();
        ret += attachments == null ? 0 : attachments.size();
        return ret;
    }

    /**
     * Each index is checked against the total value count, then decoded like a meta index, so
     * values below 65536 select the normal list. An out-of-range index logs an error and returns 1
     * whatever the order.
     */
    public static int compareByIndices(DataRow row1, DataRow row2, int[] indices) {
        for (int index : indices) {
            if (index >= row1.getDataSize() || index >= row2.getDataSize()) {
                logger.logError("Row compare error : invalid indices!");
                return 1;
            }
            int result = compareObjects(row1.getData(index), row2.getData(index));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * The first column whose values differ decides. A descending spec negates the result, so a
     * result of -1 for 2 versus 5 becomes 1.
     */
    public static int compareByColSortSpec(DataRow row1, DataRow row2, List<ColumnSortSpec> cols) {
        for (ColumnSortSpec col : cols) {
            int result = compareObjects(row1.getData(col.colMeta), row2.getData(col.colMeta));
            if (result != 0) {
                return col.ascending ? result : -result;
            }
        }
        return 0;
    }

    /**
     * Compares row1's column from sortSpec1[i] against row2's column from sortSpec2[i], which lets
     * two rows with different metas be ordered. A length mismatch throws, and so does a direction
     * mismatch at any position.
     */
    public static int compareByColSpecs(DataRow row1, DataRow row2, ColumnSortSpec[] sortSpec1,
        ColumnSortSpec[] sortSpec2) {
        if (sortSpec1.length != sortSpec2.length) {
            throw new RuntimeException("Row compare error : cols size not equal!");
        }
        for (int i = 0; i < sortSpec1.length; i++) {
            ColumnSortSpec spec1 = sortSpec1[i];
            ColumnSortSpec spec2 = sortSpec2[i];

            if (spec1.ascending != spec2.ascending) {
                throw new RuntimeException("sorting specs do not have the same ascending value");
            }

            int result = compareObjects(row1.getData(spec1.colMeta), row2.getData(spec2.colMeta));
            if (result != 0) {
                return spec1.ascending ? result : -result;
            }
        }
        return 0;
    }

    /**
     * Columns are looked up by name alone. The Boolean on the right means ascending when true.
     */
    public static int compareByColNameAndSortSpec(DataRow row1, DataRow row2,
        List<ImmutablePair<String, Boolean>> sortSpec) {
        for (int i = 0; i < sortSpec.size(); i++) {
            String colName = sortSpec.get(i).getLeft();
            int result = compareObjects(row1.getData(colName), row2.getData(colName));
            if (result != 0) {
                return sortSpec.get(i).getRight() ? result : -result;
            }
        }
        return 0;
    }

    /**
     * Pairs cols1[i] of row1 with cols2[i] of row2, always ascending. A size mismatch logs and
     * returns 1 instead of throwing.
     */
    public static int compareByCols(DataRow row1, DataRow row2, List<ColumnMeta> cols1, List<ColumnMeta> cols2) {
        if (cols1.size() != cols2.size()) {
            logger.logError("Row compare error : cols size not equal!");
            return 1;
        }
        for (int i = 0; i < cols1.size(); i++) {
            int result = compareObjects(row1.getData(cols1.get(i)), row2.getData(cols2.get(i)));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * Null sorts before any value, and two nulls are equal. Comparable values use compareTo, so
     * mismatched types such as Integer against String raise ClassCastException.
     */
    public static int compareObjects(Object data1, Object data2) {
        if (data1 == null || data2 == null) {
            if (data1 == null && data2 == null) {
                return 0;
            } else if (data1 == null) {
                return -1;
            } else {
                return 1;
            }
        }
        if (data1 instanceof java.lang.Comparable && data2 instanceof java.lang.Comparable) {
            Comparable comp1 = (Comparable)data1;
            Comparable comp2 = (Comparable)data2;
            return comp1.compareTo(comp2);
        } else {
            // if data1 or data2 can not be compared just return -1
            return -1;
        }
    }

    /**
     * Normal values are concatenated, row1's first, so combinedMeta's normal columns need row1's
     * before row2's for lookups to line up. For partition and attachment values, a non-empty
     * shared list is used by reference. Otherwise the non-empty lists of both rows are
     * concatenated into a new list, and if both are empty the field stays null.
     */
    public static DataRow combine(DataRow row1, DataRow row2, DataSetMeta combinedMeta,
        List<Object> sharedPartitionData, List<Object> sharedAttachments) {
        List<Object> newData = new ArrayList<>();
        if (row1.data != null) {
            newData.addAll(row1.data);
        }
        if (row2.data != null) {
            newData.addAll(row2.data);
        }
        // The constructor only warns if the combined values outnumber combinedMeta's columns.
        DataRow row = new DataRow(combinedMeta, newData);
        if (sharedPartitionData != null && !sharedPartitionData.isEmpty()) {
            row.partitionData = sharedPartitionData;
        } else if ((row1.partitionData != null && !row1.partitionData.isEmpty())
            || (row2.partitionData != null && !row2.partitionData.isEmpty())) {
            List<Object> partData = new ArrayList<>();
            if (row1.partitionData != null && !row1.partitionData.isEmpty()) {
                partData.addAll(row1.partitionData);
            }
            if (row2.partitionData != null && !row2.partitionData.isEmpty()) {
                partData.addAll(row2.partitionData);
            }
            row.partitionData = partData;
        }
        if (sharedAttachments != null && !sharedAttachments.isEmpty()) {
            row.attachments = sharedAttachments;
        } else if ((row1.attachments != null && !row1.attachments.isEmpty())
            || (row2.attachments != null && !row2.attachments.isEmpty())) {
            List<Object> attaches = new ArrayList<>();
            if (row1.attachments != null && !row1.attachments.isEmpty()) {
                attaches.addAll(row1.attachments);
            }
            if (row2.attachments != null && !row2.attachments.isEmpty()) {
                attaches.addAll(row2.attachments);
            }
            row.attachments = attaches;
        }
        return row;
    }

    /**
     * One null per meta column, all placed in the normal list; the partition and attachment lists
     * stay unset.
     */
    public static DataRow getNullRow(DataSetMeta meta) {
        List<Object> nullData = new ArrayList<>();
        IntStream.range(0, meta.columnMeta.size()).forEach(i -> nullData.add(null));
        return new DataRow(meta, nullData);
    }

    /**
     * Compares values only; meta and index are ignored, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataRow dataRow = (DataRow) o;

        if (data != null ? !data.equals(dataRow.data) : dataRow.data != null) return false;
        if (partitionData != null ? !partitionData.equals(dataRow.partitionData) : dataRow.partitionData != null)
            return false;
        return attachments != null ? attachments.equals(dataRow.attachments) : dataRow.attachments == null;
    }

    @Override
    public int hashCode() {
        int result = data != null ? data.hashCode() : 0;
        result = 31 * result + (partitionData != null ? partitionData.hashCode() : 0);
        result = 31 * result + (attachments != null ? attachments.hashCode() : 0);
        return result;
    }

    /**
     * XOR of the selected values' hashes, so column order does not matter and nulls add 0. For
     * example, Integer values 3 and 5 give 3 ^ 5 = 6, and two equal values cancel to 0.
     */
    public int hashCode(List<ColumnMeta> cols) {
        int hash = 0;
        for (ColumnMeta col : cols) {
            Object obj = getData(col);
            int x = (obj == null ? 0 : obj.hashCode());
            hash ^= x;
        }
        return hash;
    }

    /**
     * Same XOR hash as the list overload, for an array of columns.
     */
    public int hashCode(ColumnMeta[] cols) {
        int hash = 0;
        for (ColumnMeta col : cols) {
            Object obj = getData(col);
            int x = (obj == null ? 0 : obj.hashCode());
            hash ^= x;
        }
        return hash;
    }

    /**
     * Joins the meta's column objects with commas, using ColumnMeta's toString.
     */
    public String colsToString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this.metaData.columnMeta.size(); i++) {
            sb.append(this.metaData.columnMeta.get(i));
            if (i != this.metaData.columnMeta.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Rebuilds the row for the partition meta: normal values are this row's first values in order,
     * partition values come from the partition, and attachments are shared by reference.
     */
    public DataRow adjust4Partition(LocalRunPartition partition) {
        DataSetMeta meta = partition.getMeta();
        List<Object> normalData = new ArrayList<>();
        meta.columnMeta.stream()
            .filter(col -> col.colType == ColumnMeta.ColumnType.Normal)
            .forEach(col -> {
                // Passes the count collected so far as a raw index, so the k-th normal column of
                // the new meta takes this row's k-th normal value. Positions past the end of this
                // row's values yield null.
                normalData.add(getData(normalData.size()));
            });
        DataRow ret = new DataRow(
            meta,
            normalData
        );
        // The partition's value list is used by reference, not copied.
        ret.partitionData = partition.getPartitionValues();
        ret.attachments = this.attachments;
        return ret;
    }

    /**
     * The column is registered on the meta before the switch, so the normal count already includes
     * it. A normal value is padded to land in the last normal slot. For example, with 1 value held
     * and a count of 3, one null is added and the value goes to position 2. Partition and
     * attachment values are simply appended with no padding.
     */
    public void addData(ColumnMeta col, Object value) {
        this.metaData.addColumnMeta(col);
        switch (col.colType) {
            case Normal:
                if (this.data == null) {
                    this.data = new ArrayList<>();
                }
                for (int i = this.data.size(); i < this.metaData.getColumnCount(ColumnMeta.ColumnType.Normal) - 1;
                    i++) {
                    this.data.add(null);
                }
                this.data.add(value);
                break;
            case Partition:
                if (this.partitionData == null) {
                    this.partitionData = new ArrayList<>();
                }
                this.partitionData.add(value);
                break;
            case Attachment:
                if (this.attachments == null) {
                    this.attachments = new ArrayList<>();
                }
                this.attachments.add(value);
                break;
            default:
                throw new IllegalArgumentException("Unknown column type to add: " + col.colType);
        }
    }

    /**
     * An unknown column is added through addData; a known one overwrites its slot in place.
     */
    public void setData(ColumnMeta col, Object value) {
        int idx = this.metaData.getColumnDataIndex(col);
        if (idx == -1) {
            addData(col, value);
            return;
        }
        setAt(idx, value);
    }

    /**
     * Normal writes first pad the list to the full normal column count, so set does not fail on a
     * row built with fewer values.
     */
    private void setAt(int idx, Object value) {
        int typeIdx = idx / INDEX_DIVIDE;
        int valIdx = idx % INDEX_DIVIDE;
        switch (typeIdx) {
            case 0:
                for (int i = this.data.size(); i < this.metaData.getColumnCount(ColumnMeta.ColumnType.Normal); i++) {
                    this.data.add(null);
                }
                this.data.set(valIdx, value);
                break;
            case 1:
                if (this.partitionData == null) {
                    // A missing partition list is created with one null slot per partition column.
                    this.partitionData = nullSlots(ColumnMeta.ColumnType.Partition);
                }
                this.partitionData.set(valIdx, value);
                break;
            case 2:
                // A missing attachment list is created with one null slot per attachment column.
                if (this.attachments == null) {
                    this.attachments = nullSlots(ColumnMeta.ColumnType.Attachment);
                }
                this.attachments.set(valIdx, value);
                break;
            default:
                throw new IllegalArgumentException("Unknown typeIdx for setting data: " + typeIdx);
        }
    }

    public void setData(String col, Object value) {
        int idx = this.metaData.getColumnDataIndex(col);
        if (idx == -1) {
            // The new column has a null source, the default type and the Normal kind.
            addData(new ColumnMeta(null, col), value);
            return;
        }
        setAt(idx, value);
    }

    /** One null slot per column of the given type. */
    private List<Object> nullSlots(ColumnMeta.ColumnType type) {
        return new ArrayList<>(Collections.nCopies(this.metaData.getColumnCount(type), null));
    }

    /**
     * Only the meta is replaced; the value lists must already match the new meta's positions.
     */
    public void setMetaData(DataSetMeta metaData) {
        this.metaData = metaData;
    }

    /**
     * Create a new row with the new meta. The column value will be filled according to the names in the new
     * meta
     */
    public DataRow adjust4Meta(DataSetMeta meta) {
        return adjust4Meta(meta, true);
    }

    /**
     * Starts from an empty row so every value is written through setData, which pads the lists as
     * needed. With considerFrom true a column is matched by source and name, and otherwise by name
     * alone. Columns that this row lacks come out as null.
     */
    public DataRow adjust4Meta(DataSetMeta meta, boolean considerFrom) {
        DataRow ret = new DataRow(meta, new ArrayList<>());
        if (considerFrom) {
            meta.columnMeta.forEach(col -> ret.setData(col, getData(col)));
        } else {
            meta.columnMeta.forEach(col -> ret.setData(col.colName, getData(col.colName)));
        }
        return ret;
    }

    /**
     * Create a new row with the new meta. The column value will be filled according to the order of old columns and new columns.
     * Both metas must have the same column count.
     */
    public DataRow adjust4MetaInOrder(DataSetMeta meta) {
        // A count mismatch throws before anything is copied.
        if (meta.columnMeta.size() != this.metaData.columnMeta.size()) {
            throw new IllegalArgumentException("Column counts do not match in adjust4MetaInOrder");
        }
        boolean thisHasPartCol = this.metaData.columnMeta.stream().anyMatch(col -> col.colType == ColumnMeta.ColumnType.Partition);
        boolean metaHasPartCol = meta.columnMeta.stream().anyMatch(col -> col.colType == ColumnMeta.ColumnType.Partition);

        if (!thisHasPartCol && !metaHasPartCol) {
            // With no partition columns on either side, the new row reuses this row's normal list
            // itself. Writes through one row show in the other, and attachments are not carried
            // over.
            return new DataRow(meta, this.data);
        }

        // if has partition column, simply set data for each column
        DataRow ret = new DataRow(meta, new ArrayList<>());
        // Copies positionally: the i-th old column's value goes to the i-th new column, routed by
        // the new column's kind.
        for (int i = 0; i<meta.columnMeta.size(); i++) {
            ColumnMeta oldMeta = this.metaData.columnMeta.get(i);
            ColumnMeta newMeta = meta.columnMeta.get(i);
            Object val = this.getData(oldMeta);
            ret.setData(newMeta, val);
        }
        return ret;
    }

    /**
     * Get the byte count for this row; a fixed estimate
     */
    public long getByteCount() {
        // Always 10, whatever the row holds.
        return 10L;
    }

    /**
     * Sums the per-row estimate, for example 3 rows give 30.
     */
    public static long getByteCount(List<DataRow> rows) {
        long sum = 0;
        for (DataRow dataRow : rows) {
            sum += dataRow.getByteCount();
        }
        return sum;
    }
}
