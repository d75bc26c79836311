/*
 * Collects system properties into a sorted list, then throws an Exception holding that list and
 * the arguments, so main never returns normally. Single-character keys and keys containing "odps"
 * are listed with their values. Five credential and context keys appear by name only, and the end
 * point and project name are left out.
 */
package com.aliyun.odps.mapreduce.examples.functiontest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TestCmd {
  public static void main(String[] args) throws Exception {
    List<String> l = new ArrayList<String>();
    for (Map.Entry<Object, Object> e: System.getProperties().entrySet()) {
      String key = e.getKey().toString();
      if (key.length() == 1) l.add(key + "=" + e.getValue());
      else if (key.equals("odps.access.id") ||
               key.equals("odps.access.key")||
               key.equals("odps.access.token")||
               key.equals("odps.refresh.token")||
               key.equals("odps.exec.context.file"))
          l.add(key);
      else if (key.contains("odps") &&
               !key.equals("odps.end.point") && !key.equals("odps.project.name"))
        l.add(key + "=" + e.getValue());
    }
    Collections.sort(l);
    throw new Exception(l.toString() + Arrays.toString(args));
  }
}
