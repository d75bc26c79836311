/*
 * Provides global flag values from a JSON dump fetched once by reflection from a class loaded by
 * name. Every getter first calls initialize and then converts the stored value to the requested
 * type. A missing key yields null, 0, 0L or false.
 */
package com.aliyun.odps.sqltask.dependency.cupid;

import com.aliyun.odps.sqltask.JsonHelper;
import com.aliyun.odps.sqltask.dependency.GlobalFlag;
import com.aliyun.odps.sqltask.logging.ConsoleLogger;
import com.aliyun.odps.sqltask.logging.Logger;

import java.util.HashMap;

public class CupidGlobalFlag implements GlobalFlag {
  private HashMap flags = new HashMap();
  private boolean isInitialized = false;
  private Logger logger = ConsoleLogger.createLogger();

  private void initialize() {
    if (!isInitialized) {
      try {
        // Invokes a static method, hence the null target; any loading, invocation or parse failure
        // is only logged and leaves the flags map empty.
        String globalFlagJsonStr = (String)this.getClass().getClassLoader().loadClass("com.aliyun.odps.cupid.requestcupid.SqlTaskWrapperUtil").getMethod("dumpAllGlobalFlag").invoke(null);
        flags = (HashMap)JsonHelper.create().fromJson(globalFlagJsonStr, flags.getClass());
      } catch (Exception ex) {
        logger.logError("dumpAllGlobalFlag failed.", ex);
      }
      // Set even after a failure, so the dump is never retried and every later lookup falls back
      // to defaults.
      isInitialized = true;
    }
  }

  public String getStringValue(String key) {
    initialize();
    if (flags.containsKey(key)) {
      return flags.get(key).toString();
    } else {
      return null;
    }
  }

  public int getIntValue(String key) {
    initialize();
    if (flags.containsKey(key)) {
      // Parsing through Double accepts both "3" and "3.0", and truncates a fractional value such
      // as "3.9" to 3.
      return Double.valueOf(flags.get(key).toString()).intValue();
    } else {
      return 0;
    }
  }

  public boolean getBooleanValue(String key) {
    initialize();
    // This key always reports true, whatever the loaded flags contain.
    if ("odps_g_task_setting_all".equals(key)) {
      return true;
    }
    if (flags.containsKey(key)) {
      return Boolean.valueOf(flags.get(key).toString());
    } else {
      return false;
    }
  }

  public long getLongValue(String key) {
    initialize();
    if (flags.containsKey(key)) {
      return Double.valueOf(flags.get(key).toString()).longValue();
    } else {
      return 0L;
    }
  }
}
