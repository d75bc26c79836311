/*
 * Lists the storage kinds that a metadata cache can use.
 */
package com.aliyun.odps.studio.project.meta;

public enum OdpsMetaCacheType {
    FileSystem,
    DdlFile,
    Jdbc
}
