/*
 * A marker interface with no methods; both the compile and execute operations implement it.
 */
package com.aliyun.odps.sqltask.operation;

public interface Operation {
}
