/*
 * Downloads a resource by loading a class by name at runtime and calling its static two-string
 * downloadResource method through reflection, so this code has no compile-time dependency on that
 * class.
 */
package com.aliyun.odps.meta2.client.meta;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CupidClient implements ResourceScriptClient {
  private final static Log LOG = LogFactory.getLog(CupidClient.class);

  @Override
  public String downloadResource(String projectName, String resourceName) {
    try {
      Class<?> clz =
          getClass().getClassLoader().loadClass("com.aliyun.odps.cupid.requestcupid.SqlTaskWrapperUtil");
      Method m = clz.getMethod("downloadResource", String.class, String.class);
      return (String) m.invoke(null, projectName, resourceName);
    } catch (Exception ex) {
      LOG.error("Cupid downloadResource failed", ex);
      return null;
    }
  }
}
