/*
 * Container of Resource entities, adding nothing to the generic entity container.
 */
package com.aliyun.odps.compiler.meta;

public interface Resources extends OdpsEntityContainer<Resource> {
}
