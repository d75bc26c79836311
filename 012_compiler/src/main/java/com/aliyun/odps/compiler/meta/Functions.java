/*
 * Named container of Function entities, accessed and managed by name.
 */
package com.aliyun.odps.compiler.meta;

public interface Functions extends OdpsEntityContainer<Function> {
}
