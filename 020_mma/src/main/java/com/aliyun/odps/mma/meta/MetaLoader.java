package com.aliyun.odps.mma.meta;

import com.aliyun.odps.mma.config.SourceConfig;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Reads the metadata of one kind of data source: its databases, tables with their columns, and
 * partitions.
 */
public interface MetaLoader {
    /**
     * Throws when the source cannot be reached with the given config.
     */
    void checkConfig(SourceConfig config) throws Exception;

    /**
     * Must come before the list and get calls; close() ends what it opens.
     */
    void open(SourceConfig config) throws Exception;

    List<String> listDatabases() throws Exception;

    List<String> listTables(String db) throws Exception;

    TableMeta getTableMeta(String db, String table) throws Exception;

    List<PartitionMeta> listPartitions(String db, String table) throws Exception;

    /**
     * Declares no exception, so callers can run it in a finally block.
     */
    void close();

    @Data
    @AllArgsConstructor
    class ColumnMeta {
        private String name;
        private String type;
        private String comment;
    }

    @Data
    @AllArgsConstructor
    class TableMeta {
        private String db;
        private String name;
        private String type;
        private List<ColumnMeta> columns;
        /**
         * May be empty or null; SchemaUtils then omits PARTITIONED BY.
         */
        private List<ColumnMeta> partitionColumns;
    }

    /**
     * value is the partition spec, e.g. "p1=a/p2=b".
     */
    @Data
    @AllArgsConstructor
    class PartitionMeta {
        private String db;
        private String table;
        private String value;
    }
}
