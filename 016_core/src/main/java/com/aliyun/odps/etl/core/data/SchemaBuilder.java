/*
 * Fluent builder for an ODPS TableSchema, adding data and partition columns in call order.
 */
package com.aliyun.odps.etl.core.data;

import com.aliyun.odps.Column;
import com.aliyun.odps.OdpsType;
import com.aliyun.odps.TableSchema;

public class SchemaBuilder {
    protected TableSchema tableSchema;

    public SchemaBuilder() {
        tableSchema = new TableSchema();
    }

    /**
     * The type name must match an OdpsType constant exactly, for example "BIGINT"; any other text
     * makes valueOf throw IllegalArgumentException.
     */
    public SchemaBuilder col(String colTag, String type) {
        tableSchema.addColumn(new Column(colTag, OdpsType.valueOf(type)));
        return this;
    }

    public SchemaBuilder col(String colTag, OdpsType type) {
        tableSchema.addColumn(new Column(colTag, type));
        return this;
    }

    /**
     * Adds a partition column, which getPrettySchema prints after the '#'; only a string type is
     * accepted here.
     */
    public SchemaBuilder parCol(String colTag, String type) {
        tableSchema.addPartitionColumn(new Column(colTag, OdpsType.valueOf(type)));
        return this;
    }

    public TableSchema build() {
        // Returns the builder's own schema, so columns added after build also show up in it.
        return tableSchema;
    }

}
