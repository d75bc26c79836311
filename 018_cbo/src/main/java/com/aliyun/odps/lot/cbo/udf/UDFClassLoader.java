package com.aliyun.odps.lot.cbo.udf;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes of signed user functions from the jars added to it; closed with its context.
 */
public class UDFClassLoader extends URLClassLoader {
  private volatile boolean closed;

  public UDFClassLoader(ClassLoader parent) {
    // It starts with no jars. addURL is public so jars can be added after construction.
    super(new URL[0], parent);
  }

  @Override
  public void addURL(URL url) {
    super.addURL(url);
  }

  public boolean isClosed() {
    return closed;
  }

  @Override
  public void close() throws IOException {
    // The flag is set before super.close, so isClosed returns true even if closing throws.
    closed = true;
    super.close();
  }
}
