/*
 * Maps a resource's source path to a local file name using one process-wide static map, whose
 * values are comma-separated "name,size,lastModifiedTime" strings. get returns the mapped name
 * when the path is registered. Otherwise it derives a name from the MD5 hex of the path plus the
 * path's extension. put fills the map, and getPathMappingInfo writes it as Base64 "key=value"
 * lines, which is the format load reads back from the TRFS_PATH_MAPPING environment variable.
 */
package com.aliyun.odps.fs;

import com.aliyun.odps.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

public class TempResourceMapper {
  /**
   * Multi-part extensions are listed here so they are kept whole; otherwise "x.tar.gz" would keep
   * only "gz".
   */
  private static final String SPECIAL_POSTFIXES[] = { "tar.gz" };

  private static HashMap<String, String> pathMapping = new HashMap<String, String>();

  public static String get(String srcPath) {
    String resourceInfo = getResourceInfo(srcPath);
    if (resourceInfo != null) {
      return getResourceName(resourceInfo);
    }

    // Check and get special postfix.
    String postfix = null;
    boolean isSpecialPostfix = false;
    for (int i = 0; i < SPECIAL_POSTFIXES.length; ++i) {
      // The match ignores case, but the lowercase list entry is what gets appended, so "A.TAR.GZ"
      // maps to "<md5>.tar.gz".
      if (srcPath.toLowerCase().endsWith(SPECIAL_POSTFIXES[i])) {
        isSpecialPostfix = true;
        postfix = SPECIAL_POSTFIXES[i];
        break;
      }
    }
    if (!isSpecialPostfix) {
      String fileName = new File(srcPath).getName();
      String[] splits = fileName.split("\\.");
      // A name without dots gives one split, so the whole file name becomes the postfix. A name
      // made only of dots gives no splits, so no postfix is added.
      if (splits.length > 0) {
        postfix = splits[splits.length - 1];
      }
    }
    // Calculate the mapping name.
    String fileName = DigestUtils.md5Hex(srcPath.getBytes());
    if (postfix != null) {
      fileName = fileName + "." + postfix;
    }
    return fileName;
  }

  public static String getResourceInfo(String srcPath) {
    return pathMapping.get(srcPath);
  }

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

  public static String getPathMappingInfo() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> entry : pathMapping.entrySet()) {
      sb.append(entry.getKey());
      sb.append("=");
      sb.append(entry.getValue());
      sb.append("\n");
    }
    String content = sb.toString();

    return Base64.encodeBase64String(content.getBytes());
  }

  public static void load() {
    String pathMappingInfoBase64 = System.getenv("TRFS_PATH_MAPPING");
    if (StringUtils.isEmpty(pathMappingInfoBase64)) {
      return;
    }

    String pathMappingInfo = new String(Base64.decodeBase64(pathMappingInfoBase64));
    String[] lines = pathMappingInfo.split("\n");
    for (String line : lines) {
      String entry = line.trim();
      // Lines that do not split into exactly two parts on '=' are skipped, for example a blank
      // line or a key containing '='.
      String[] kv = entry.split("=");
      if (kv.length == 2) {
        pathMapping.put(kv[0], kv[1]);
      }
    }
  }
}
