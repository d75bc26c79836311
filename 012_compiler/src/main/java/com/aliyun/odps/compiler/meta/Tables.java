/*
 * Container of Table entities, adding nothing to the generic entity container.
 */
package com.aliyun.odps.compiler.meta;

public interface Tables extends OdpsEntityContainer<Table> {

}
