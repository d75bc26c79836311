package com.aliyun.odps.studio.project.meta;

/**
 * Where compiler metadata is obtained from.
 */
public enum OdpsMetaType {

    Sdk,            // via sdk
    Ddl,            // from ddl
    MetaManager     // from meta manager
}
