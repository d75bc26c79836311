/*
 * Named container of Cache entities, looked up and managed by name.
 */
package com.aliyun.odps.compiler.meta;

public interface Caches extends OdpsEntityContainer<Cache> {
}
