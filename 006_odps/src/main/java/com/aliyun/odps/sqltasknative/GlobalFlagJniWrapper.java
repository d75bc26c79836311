/*
 * Static native lookups of global flag values by key, one for each type: string, 64-bit, 32-bit,
 * double and boolean.
 */
package com.aliyun.odps.sqltasknative;

public class GlobalFlagJniWrapper {
  public static native String getStringFlagValue(String key);

  public static native long getInt64FlagValue(String key);

  public static native int getInt32FlagValue(String key);

  public static native double getDoubleFlagValue(String key);

  public static native boolean getBoolFlagValue(String key);
}
