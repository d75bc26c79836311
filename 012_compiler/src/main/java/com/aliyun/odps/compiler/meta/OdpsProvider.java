/*
 * Plug-in point that OdpsFactory loads by class name to build Odps instances.
 */
package com.aliyun.odps.compiler.meta;

import java.util.Properties;

public interface OdpsProvider {
  Odps createOdps(Properties props);
}
