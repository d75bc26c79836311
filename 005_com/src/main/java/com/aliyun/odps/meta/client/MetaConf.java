package com.aliyun.odps.meta.client;

import java.util.Properties;

/**
 * Settings of the metadata layer (meta.mode, meta.metastore.preload.file, metaservice.*...).
 */
public class MetaConf extends Properties {
  private static final long serialVersionUID = 1L;
}
