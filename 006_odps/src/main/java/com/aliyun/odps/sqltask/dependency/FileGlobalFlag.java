/*
 * Reads global flags from a JSON stream whose global_flag object becomes a key-to-object map, read
 * through typed getters and extended by addValue.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.sqltask.JsonHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class FileGlobalFlag implements GlobalFlag {

  public FileGlobalFlag(InputStream inputStream) {
    params = JsonHelper.create().fromJson(new InputStreamReader(inputStream), SubProgressInputParams.class);
  }

  SubProgressInputParams params;

  @Override
  public String getStringValue(String key) {
    final Object o = params.global_flag.get(key);
    return o == null ? null : o.toString();
  }

  @Override
  public int getIntValue(String key) {
    final String stringValue = getStringValue(key);
    return stringValue == null ? 9999 : Double.valueOf(stringValue).intValue();
  }

  @Override
  public boolean getBooleanValue(String key) {
    // A missing key, or any text other than a case-insensitive "true", gives false.
    final String stringValue = getStringValue(key);
    return stringValue == null ? false : Boolean.valueOf(stringValue).booleanValue();
  }

  @Override
  public long getLongValue(String key) {
    return Double.valueOf(params.global_flag.get(key).toString()).longValue();
  }

  public static class SubProgressInputParams {
    Map<String, Object> global_flag;
  }

  public void addValue(String key, Object val) {
    this.params.global_flag.put(key, val);
  }
}
