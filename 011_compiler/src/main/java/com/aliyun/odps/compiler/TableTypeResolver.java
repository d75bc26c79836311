/*
 * Cache of table type info keyed by project and table name, with lookup, insert-if-absent and
 * removal.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerComponent;

/**
 * <提供TableTypeInfo的缓存和存储功能>
 **/
public interface TableTypeResolver extends CompilerComponent {
    TableTypeInfo resolve(String project, String table);

    TableTypeInfo putIfAbsent(String project, String table, TableTypeInfo type);

    TableTypeInfo remove(String project, String table);
}
