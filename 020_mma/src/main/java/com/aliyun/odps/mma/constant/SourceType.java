/*
 * Source kinds; MetaLoaderUtils serves both with a HiveMetaLoader.
 */
package com.aliyun.odps.mma.constant;

public enum SourceType {
    HIVE,
    HIVE_OSS,
}
