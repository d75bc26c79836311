/*
 * Common identity of named entities: name, owning project and owner.
 */
package com.aliyun.odps.compiler.meta;

public interface OdpsEntity extends LifeCycleAttributes {
  String getName();

  /** 获取项目名. */
  String getProject();

  /** 获取实体所属的UID. */
  String getOwner();
}
