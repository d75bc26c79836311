package com.aliyun.odps.meta.client;

import java.util.Properties;

/**
 * Settings of the metadata layer (meta.mode, meta.metastore.preload.file, metaservice.*...).
 */
public class MetaConf extends Properties {
  private static final long serialVersionUID = 1L;

  /** A setting: its key and the value it has when unset (the mode OdpsProvider falls back to). */
  public enum ConfVar {
    META_MODE("meta.mode", "OFFLINE"),
    OFFLINE_FETCH_SIZE_FORCE("meta.offline.fetch.size.force", "false"),
    META_EXCEPTION_THROW("meta.exception.throw", "false"),
    META_SCATCHDIR("metaservice.scratchdir", ".");

    public final String name;
    public final String defaultVal;

    ConfVar(String name, String defaultVal) {
      this.name = name;
      this.defaultVal = defaultVal;
    }
  }

  public MetaConf() {
  }

  /**
   * Copies the entries now; null gives an empty configuration. The defaults of the given
   * Properties are not copied.
   */
  public MetaConf(Properties properties) {
    if (properties != null) {
      putAll(properties);
    }
  }

  public String getVar(ConfVar var) {
    // An unset key yields the ConfVar default, e.g. "OFFLINE" for META_MODE.
    return getProperty(var.name, var.defaultVal);
  }

  public boolean getBooleanVar(ConfVar var) {
    // Anything but "true" (any case) reads as false.
    return Boolean.parseBoolean(getVar(var));
  }

  public void setVar(ConfVar var, String value) {
    setProperty(var.name, value);
  }
}
