/*
 * Iterable group of entities of one kind, keyed by name for lookup, existence checks, creation and
 * deletion.
 */
package com.aliyun.odps.compiler.meta;

public interface OdpsEntityContainer<Entity extends OdpsEntity> extends Iterable<Entity> {
  Entity get(String name);

  boolean exists(String name);

  void create(Entity entity);

  void delete(String name);
}
