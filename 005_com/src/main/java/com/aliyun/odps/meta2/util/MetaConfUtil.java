package com.aliyun.odps.meta2.util;

import com.aliyun.odps.meta.client.MetaConf;

/**
 * Settings of the meta client itself (MetaConf.ConfVar) are internal: they are not handed on
 * with the query's settings.
 */
public class MetaConfUtil {

  /**
   * The name must match a ConfVar name exactly, case included. Null never matches.
   */
  public static boolean isInternalProperty(String name) {
    for (MetaConf.ConfVar var : MetaConf.ConfVar.values()) {
      if (var.name.equals(name)) {
        return true;
      }
    }
    return false;
  }
}
