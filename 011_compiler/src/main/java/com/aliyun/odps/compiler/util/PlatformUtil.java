package com.aliyun.odps.compiler.util;

import java.util.Locale;

/**
 * The operating system this JVM runs on, read from the os.name property.
 */
public class PlatformUtil {

  public enum OsType {
    WINDOWS, MAC, LINUX, OTHER
  }

  public static OsType getOsType() {
    // Locale.ROOT keeps the lowercasing independent of the default locale; under Turkish rules,
    // "WINDOWS" would not match "windows". Without the property, "" gives OTHER.
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    if (os.startsWith("windows")) {
      return OsType.WINDOWS;
    }
    if (os.startsWith("mac")) {
      return OsType.MAC;
    }
    return os.startsWith("linux") ? OsType.LINUX : OsType.OTHER;
  }
}
