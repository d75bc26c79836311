/*
 * Resolves temporary SQL functions as view-like table types, stored under upper-cased names and
 * chained to an optional child resolver that is asked when a name is missing. A found definition
 * is wrapped in a SqlFunctionTable with an empty schema, plus a builder that returns the
 * definition and its text. Project arguments are ignored, and putIfAbsent and remove change
 * nothing and return null.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerContext;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.meta.provider.ddl.DdlTableSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An in-memory table resolver holding temporary SQL functions,
 * falling back to a child resolver when a name is not found.
 */
public class TempSqlFunctionResolver implements TableTypeResolver {
    private final TempSqlFunctionResolver child;

    TempSqlFunctionResolver(TempSqlFunctionResolver child) {
        this.child = child;
    }

    private Map<String, FunctionDefinition> tempTables = new HashMap<>();

    /**
     * The definition is marked as temporary before insertion; a case-insensitive duplicate throws
     * and keeps the first entry.
     */
    public void create(String name, final FunctionDefinition functionDefinition) {
        name = name.toUpperCase();
        TreeExt.setTempFunction(functionDefinition);

        if (tempTables.putIfAbsent(name, functionDefinition) != null) {
            throw new DuplicateTempEntryException(name);
        }
    }

    public TableTypeInfo resolve(String tableName) {
        final FunctionDefinition functionDefinition = tempTables.get(tableName.toUpperCase());
        if (functionDefinition != null) {
            // The table gets an empty project string, the name as given rather than upper-cased,
            // and an empty column list.
            Table table = new SqlFunctionTable("", tableName, new DdlTableSchema(new ArrayList<>(), null), functionDefinition);
            return new TableTypeInfo(table, new TableTypeInfo.ViewQueryBuilder() {
                @Override
                public FunctionDefinition getViewQuery() {
                    return functionDefinition;
                }

                @Override
                public String getViewText() {
                    return functionDefinition.toString();
                }
            });
        } else {
            // Lookup walks down the child chain and returns null at its end.
            if (child == null) {
                return null;
            } else {
                return child.resolve(tableName);
            }
        }
    }

    @Override
    public TableTypeInfo resolve(String project, String table) {
        // The project is ignored, so the same name resolves alike in every project.
        return resolve(table);
    }

    @Override
    public TableTypeInfo putIfAbsent(String project, String table, TableTypeInfo type) {
        return null;
    }

    @Override
    public TableTypeInfo remove(String project, String table) {
        return null;
    }

    @Override
    public void initialize(CompilerContext context) {
    }
}
