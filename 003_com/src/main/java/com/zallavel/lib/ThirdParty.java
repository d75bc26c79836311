/*
 * Reads a classpath resource into a String, either relative to this class or through its class
 * loader.
 */
package com.zallavel.lib;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class ThirdParty {

  /**
   * A path starting with "/" is absolute; any other path is resolved against this class's package.
   */
  public String getContent(String path) throws IOException {
    return IOUtils.toString(ThirdParty.class.getResourceAsStream(path));
  }

  /**
   * Class loader paths carry no leading slash; they are always taken from the classpath root.
   */
  public String getContent2(String path) throws IOException {
    return IOUtils.toString(ThirdParty.class.getClassLoader().getResourceAsStream(path));
  }
}
