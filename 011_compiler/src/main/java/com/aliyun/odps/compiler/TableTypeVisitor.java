/*
 * Adds a visit for table types to the user-defined type visitor.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.type.UdtTypeVisitor;

/**
 * <TableType visitor>
 **/
public interface TableTypeVisitor<R, P> extends UdtTypeVisitor<R, P> {
    R visit(TableType tableType, P p);
}
