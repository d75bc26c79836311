/*
 * Maps source paths to temporary resource names through one static concurrent map whose values are
 * "name,size,lastModifiedTime" records, filled by put or by load. get returns the recorded name
 * when present, otherwise an MD5 hex of the path plus its extension. getPathMappingInfo exports
 * and removes the entries for one app id as Base64 "path=info" lines, the same format load reads
 * from TRFS_PATH_MAPPING.
 */
package com.aliyun.odps.fs;

import com.aliyun.odps.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class TempResourceMapper {
  private final static String[] SPECIAL_POSTFIXES = {"tar.gz"};

  private static Map<String, String> pathMapping = new ConcurrentHashMap<>();

  public static String get(String srcPath) {
    String resourceInfo = getResourceInfo(srcPath);
    if (resourceInfo != null) {
      return getResourceName(resourceInfo);
    }
    String postfix = null;
    boolean isSpecialPostfix = false;
    // The match ignores case but keeps the listed postfix, so "a/B.TAR.GZ" gets ".tar.gz"; without
    // this branch the dot split would give only "GZ".
    for (int i = 0; i < SPECIAL_POSTFIXES.length; i++) {
      if (srcPath.toLowerCase().endsWith(SPECIAL_POSTFIXES[i])) {
        isSpecialPostfix = true;
        postfix = SPECIAL_POSTFIXES[i];
        break;
      }
    }

    if (!isSpecialPostfix) {
      String fileName = new File(srcPath).getName();
      String[] splits = fileName.split("\\.");
      // A name without dots gives one element, so "data" yields md5 + ".data"; a name of only dots
      // splits to nothing and leaves postfix null.
      if (splits.length > 0) {
        postfix = splits[splits.length - 1];
      }
    }

    String fileName = DigestUtils.md5Hex(srcPath.getBytes());
    if (postfix != null) {
      fileName += "." + postfix;
    }

    return fileName;
  }

  public static String getResourceInfo(String srcPath) {
    return pathMapping.get(srcPath);
  }

  // resource info is a comma separated "name,size,lastModifiedTime"
  public static String getResourceName(String resourceInfo) {
    return resourceInfo.split(",")[0];
  }

  public static long getResourceSize(String resourceInfo) {
    return Long.valueOf(resourceInfo.split(",")[1]);
  }

  public static long getResourceLastModifiedTime(String resourceInfo) {
    return Long.valueOf(resourceInfo.split(",")[2]);
  }

  public static void put(String srcPath, String resourceInfo) {
    pathMapping.put(srcPath, resourceInfo);
  }

  public static String getPathMappingInfo(String appId) {
    Map<String, String> filterdPathMapping = new HashMap<>();
    if (appId != null) {
      for (Map.Entry<String, String> entry : pathMapping.entrySet()) {
        // Matching is a substring test on the whole path, not a prefix test.
        if (entry.getKey().contains(appId)) {
          filterdPathMapping.put(entry.getKey(), entry.getValue());
        }
      }

      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, String> entry : filterdPathMapping.entrySet()) {
        sb.append(entry.getKey());
        sb.append("=");
        sb.append(entry.getValue());
        sb.append("\n");
        // Removal is driven by the filtered copy, so each exported entry leaves the shared map and
        // is not exported twice.
        pathMapping.remove(entry.getKey());
      }
      String content = sb.toString();
      return Base64.encodeBase64String(content.getBytes());
    }
    return "";
  }

  public static void load() {
    String pathMappingInfoBase64 = System.getenv("TRFS_PATH_MAPPING");
    if (!StringUtils.isEmpty(pathMappingInfoBase64)) {
      String pathMappingInfo = new String(Base64.decodeBase64(pathMappingInfoBase64));
      String[] lines = pathMappingInfo.split("\n");
      for (String line : lines) {
        String entry = line.trim();
        // Only lines that split into exactly two parts are loaded, so blank lines and any path or
        // info containing "=" are skipped.
        String[] kv = entry.split("=");
        if (kv.length == 2) {
          pathMapping.put(kv[0], kv[1]);

          String tempResourceName = getResourceName(kv[1]);
          // The same record is also stored under the "trfs:/" path of its temporary name, so
          // lookups by that path find it.
          pathMapping.put("trfs:/" + tempResourceName, kv[1]);
        }
      }
    }
  }
}
