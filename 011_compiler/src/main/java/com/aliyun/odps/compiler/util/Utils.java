/*
 * Reads a whole file into memory and returns the MD5 digest of its bytes as lowercase hex.
 */
package com.aliyun.odps.compiler.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

  /**
   * The MD5 digest of a file's content, in hex.
   */
  public static String digest(File file) throws IOException, NoSuchAlgorithmException {
    byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
    StringBuilder hex = new StringBuilder();
    for (byte b : md5) {
      // %02x keeps the leading zero and prints a negative byte unsigned, so -1 gives "ff" and the
      // result is always 32 characters.
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
