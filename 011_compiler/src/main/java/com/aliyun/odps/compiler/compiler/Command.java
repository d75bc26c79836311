package com.aliyun.odps.compiler.compiler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * A command of the osqlc command line (compile, ddlgen, submit).
 */
public abstract class Command {

  /**
   * The settings in a properties file (the service connection, project_name...); no file gives no
   * settings.
   */
  public static Properties loadProperties(String propFile) throws IOException {
    Properties props = new Properties();
    // A null path gives empty properties rather than an error.
    if (propFile != null) {
      // Read through a UTF-8 reader, so non-Latin-1 values come through as written. A missing file
      // throws.
      try (Reader reader = new InputStreamReader(new FileInputStream(propFile),
                                                 StandardCharsets.UTF_8)) {
        props.load(reader);
      }
    }
    return props;
  }
}
