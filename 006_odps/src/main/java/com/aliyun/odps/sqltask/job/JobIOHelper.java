/*
 * Reads a whole file as text and binds it to the given type, which may be generic, using the
 * shared Gson from JsonHelper.create; read errors surface as IOException.
 */
package com.aliyun.odps.sqltask.job;

import com.aliyun.odps.compiler.util.IOUtil;
import com.aliyun.odps.sqltask.JsonHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Type;

public class JobIOHelper {
  private static JsonParser jsonParser;

  private static Gson json = JsonHelper.create();

  static {
    jsonParser = new JsonParser();
  }

  public static <T> T readFromFile(String filePath, Type typeOfT)
      throws IOException {
    String content = IOUtil.readFullText(filePath);
    return json.fromJson(content, typeOfT);
  }

}
