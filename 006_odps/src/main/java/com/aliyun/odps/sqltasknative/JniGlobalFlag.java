/*
 * Implements GlobalFlag by forwarding each typed lookup to GlobalFlagJniWrapper. Int lookups use
 * the 32-bit native getter and long lookups use the 64-bit one.
 */
package com.aliyun.odps.sqltasknative;

import com.aliyun.odps.sqltask.dependency.GlobalFlag;

public class JniGlobalFlag implements GlobalFlag {
  @Override
  public String getStringValue(String key) {
    return GlobalFlagJniWrapper.getStringFlagValue(key);
  }

  @Override
  public int getIntValue(String key) {
    return GlobalFlagJniWrapper.getInt32FlagValue(key);
  }

  @Override
  public boolean getBooleanValue(String key) {
    return GlobalFlagJniWrapper.getBoolFlagValue(key);
  }

  @Override
  public long getLongValue(String key) {
    return GlobalFlagJniWrapper.getInt64FlagValue(key);
  }
}
