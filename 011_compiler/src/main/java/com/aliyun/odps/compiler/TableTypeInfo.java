/*
 * Holds the resolved shape of a table or view: column types, partition types and their
 * concatenation, category, primary keys, storage descriptor and statistics. For a view, the
 * defining query is either set directly or built on demand by a ViewQueryBuilder, and the first
 * getViewQuery call caches the result in viewQuery. isView is true when either source is present,
 * and toString prints a TABLE or VIEW form depending on that. Every constructor except the view
 * constructor ends in the eight-argument one, which computes the combined type.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.StorageDescriptor;
import com.aliyun.odps.compiler.meta.Table;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * <提供TableType的信息>
 **/
public class TableTypeInfo {
    /**
     * Built through the declaration-less constructor, so it is OFFLINE, unpartitioned and has no
     * primary keys.
     */
    static final TableTypeInfo EMPTY = new TableTypeInfo(TableType.EMPTY);

    Table table;
    SyntaxTreeNode decl;

    // types
    TableType type, columnsType, partitionsType;
    OdpsTableCategory category;
    List<String> primaryKeys;
    boolean exstorePhysical;

    List<StatisticInfo> stats;

    StorageDescriptor sd;

    private FunctionDefinition viewQuery;

    private ViewQueryBuilder viewQueryBuilder;

    /**
     * Resources referenced by view udfs
     */
    List<Resource> viewReferencedResources;

    TableTypeInfo(TableType columnsType) {
        this(null, columnsType);
    }

    TableTypeInfo(SyntaxTreeNode decl, TableType columnsType) {
        this(decl, null, OdpsTableCategory.OFFLINE, columnsType, null, null);
    }

    TableTypeInfo(Table table, TableType columnsType, TableType partitionsType) {
        this(null, table, OdpsTableCategory.OFFLINE, columnsType, partitionsType, null);
    }

    TableTypeInfo(SyntaxTreeNode decl, Table table, OdpsTableCategory category,
                  TableType columnsType, TableType partitionsType, List<String> primaryKeys) {
        // The storage descriptor is taken from the table when one is given, and exstorePhysical is
        // false.
        this(decl, table, category, columnsType, partitionsType, primaryKeys, table == null ? null : table.getStorageDescriptor(), false);
    }

    TableTypeInfo(SyntaxTreeNode decl, Table table, OdpsTableCategory category,
                  TableType columnsType, TableType partitionsType, List<String> primaryKeys, StorageDescriptor sd, boolean exstorePhysical) {
        // Callers must pass a category, and must pass null rather than an empty list when there
        // are no primary keys.
        assert category != null;
        assert primaryKeys == null || !primaryKeys.isEmpty();

        this.decl = decl;
        this.table = table;
        this.category = category;
        this.columnsType = columnsType;
        this.partitionsType = partitionsType;
        // For example, columns (a, b) and partitions (ds) give a combined type (a, b, ds).
        if (partitionsType != null) {
            this.type = columnsType.join(partitionsType);
        } else {
            this.type = columnsType;
        }
        this.primaryKeys = primaryKeys;
        this.sd = sd;
        this.exstorePhysical = exstorePhysical;
    }

    /**
     * The view constructor sets only table and builder; the type fields and category stay null, so
     * getColumnsType and getPartitionsType return empty lists.
     */
    TableTypeInfo(Table table, ViewQueryBuilder viewFunction) {
        this.table = table;
        this.viewQueryBuilder = viewFunction;
    }

    public List<ColumnType> getType() {
        return type.columnTypes;
    }

    public List<ColumnType> getColumnsType() {
        return columnsType == null ? Collections.<ColumnType>emptyList() : columnsType.columnTypes;
    }

    public List<ColumnType> getPartitionsType() {
        return partitionsType == null ? Collections.<ColumnType>emptyList() : partitionsType.columnTypes;
    }

    public List<String> getPrimaryKeys() {
        return primaryKeys;
    }

    /**
     * Example: partitions ds and hr with delimiter "/" give "ds/hr". With no partitions the result
     * is "".
     */
    public String getPartitionNameString(String delimiter) {
        if (partitionsType == null) {
            return "";
        } else {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < partitionsType.getColumnCount(); i++) {
                if (i > 0) {
                    buffer.append(delimiter);
                }
                buffer.append(partitionsType.getColumn(i).columnName);
            }
            return buffer.toString();
        }
    }

    public OdpsTableCategory getCategory() {
        return category;
    }

    public void setCategory(OdpsTableCategory category) {
        this.category = category;
    }

    public Map<String, String> getSerDeProperties() {
        // Returns null when there is no storage descriptor or the descriptor has no SerDe info.
        return sd == null ? null : sd.getSerDeInfo() == null ? null : sd.getSerDeInfo().getParameters();
    }

    @Override
    public String toString() {
        // The table branch reads columnsType directly. The view branch prints a set or cached
        // query, and falls back to the builder's text without building the query.
        if (!isView()) {
            StringBuilder buf = new StringBuilder("TABLE ");
            columnsType.appendColumns(buf);
            if (partitionsType != null) {
                buf.append(" PARTITIONED BY ");
                partitionsType.appendColumns(buf);
            }
            return buf.toString();
        } else {
            StringBuilder buf = new StringBuilder("VIEW ");
            if (columnsType != null) {
                columnsType.appendColumns(buf);
            }
            buf.append(" AS ").append(viewQuery != null ? viewQuery : viewQueryBuilder.getViewText());
            return buf.toString();
        }
    }

    public boolean isExstorePhysical() {
        return exstorePhysical;
    }

    public boolean isView() {
        return viewQuery != null || viewQueryBuilder != null;
    }

    /**
     * Lazy: the first call with only a builder asks it for the query and stores it, and later
     * calls return the stored value.
     */
    public FunctionDefinition getViewQuery() {
        if (viewQuery != null) {
            return viewQuery;
        } else if (viewQueryBuilder != null) {
            viewQuery = viewQueryBuilder.getViewQuery();
            return viewQuery;
        }

        return null;
    }

    public void setViewQuery(FunctionDefinition root) {
        viewQuery = root;
    }

    /**
     * Does not clear viewQuery, so a query already set or cached keeps priority in getViewQuery
     * and toString.
     */
    public void setViewQuery(ViewQueryBuilder provider) {
        viewQueryBuilder = provider;
    }

    public ViewQueryBuilder getViewQueryBuilder() {
        return viewQueryBuilder;
    }

    public boolean isPartitioned(){
        // Requires the partition type to be both present and non-empty.
        return partitionsType != null && !partitionsType.isEmpty();
    }

    /**
     * Supplies a view's display text and its parsed definition, which getViewQuery asks for only
     * on demand.
     */
    public interface ViewQueryBuilder {
        public String getViewText();

        public FunctionDefinition getViewQuery();
    }
}
