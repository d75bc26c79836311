/*
 * Looks up a table's schema with a fresh loader, which is closed whether or not the lookup
 * succeeds. It then maps each column type by its trimmed upper-case name. From that it builds a
 * CREATE TABLE IF NOT EXISTS statement with backquoted names, escaped comments, and a PARTITIONED
 * BY clause only when partition columns exist.
 */
package com.aliyun.odps.mma.meta.schema;

import com.aliyun.odps.mma.agent.meta.MetaLoaderUtils;
import com.aliyun.odps.mma.config.SourceConfig;
import com.aliyun.odps.mma.constant.SourceType;
import com.aliyun.odps.mma.meta.MetaLoader;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads a source table's schema and turns it into the destination's table definition.
 */
@Component
public class SchemaUtils {
    @Autowired
    MetaLoaderUtils mlUtils;

    public MetaLoader.TableMeta getTableMeta(SourceType sourceType, SourceConfig config, String db,
                                             String table) throws Exception {
        MetaLoader loader = mlUtils.getMetaLoader(sourceType);
        loader.open(config);
        try {
            return loader.getTableMeta(db, table);
        } finally {
            loader.close();
        }
    }

    /**
     * The destination type of a source column type; types without a counterpart become STRING.
     */
    public String toOdpsType(String sourceType) {
        // Trimmed and upper-cased first, so " int " matches "INT" below.
        String t = sourceType.trim().toUpperCase();
        if (t.startsWith("DECIMAL") || t.startsWith("NUMERIC")) {
            // Precision and scale are kept: "numeric(10,2)" becomes "NUMERIC(10,2)" and then
            // "DECIMAL(10,2)"; a bare "DECIMAL" stays as it is.
            return t.replace("NUMERIC", "DECIMAL");
        }
        // Checked before the switch because such names carry suffixes: "TIMESTAMP WITH TIME ZONE"
        // becomes "TIMESTAMP".
        if (t.startsWith("TIMESTAMP")) {
            return "TIMESTAMP";
        }
        switch (t) {
            case "TINYINT":
            case "SMALLINT":
            case "BIGINT":
            case "FLOAT":
            case "DOUBLE":
            case "BOOLEAN":
            case "DATE":
            case "BINARY":
            case "STRING":
                return t;
            case "INT":
            case "INTEGER":
                return "INT";
            case "REAL":
                return "FLOAT";
            case "DOUBLE PRECISION":
                return "DOUBLE";
            case "BINARY VARYING":
            case "VARBINARY":
            case "BLOB":
                return "BINARY";
            // Anything unlisted, such as "VARCHAR(20)", "CHAR" or "ARRAY<INT>", falls back to
            // STRING.
            default:
                return "STRING";
        }
    }

    public String toOdpsDdl(MetaLoader.TableMeta table, String project, String tableName) {
        String columns = columnList(table.getColumns());
        // For project p, table t and one column id of type int, the result is "CREATE TABLE IF NOT
        // EXISTS `p`.`t` (`id` INT);".
        String ddl = String.format("CREATE TABLE IF NOT EXISTS `%s`.`%s` (%s)", project, tableName, columns);
        // A null or empty partition column list adds no clause.
        if (Objects.nonNull(table.getPartitionColumns()) && !table.getPartitionColumns().isEmpty()) {
            ddl += String.format(" PARTITIONED BY (%s)", columnList(table.getPartitionColumns()));
        }
        return ddl + ";";
    }

    private String columnList(List<MetaLoader.ColumnMeta> columns) {
        return columns.stream().map(c -> {
            String col = String.format("`%s` %s", c.getName(), toOdpsType(c.getType()));
            if (Objects.nonNull(c.getComment()) && !c.getComment().isEmpty()) {
                // Backslashes are doubled before quotes are escaped, so the backslash added for a
                // quote is not doubled again: it's becomes 'it\'s'.
                col += " COMMENT '" + c.getComment().replace("\\", "\\\\").replace("'", "\\'") + "'";
            }
            return col;
        }).collect(Collectors.joining(", "));
    }
}
