/*
 * Loads the whole metadata tree once, when the object is built, by deserializing a dump from a
 * local file. After that, every method of the compiler's Odps interface is passed to that loaded
 * root. Only OFFLINE mode with a preload file is accepted; any other setting fails in the
 * constructor.
 */
package com.aliyun.odps.meta;

import com.aliyun.odps.compiler.meta.Caches;
import com.aliyun.odps.compiler.meta.Projects;
import com.aliyun.odps.meta.client.MetaConf;
import com.aliyun.odps.meta.exception.MetaException;
import com.aliyun.odps.meta2.serde.SerDeUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Root of the metadata read in OFFLINE mode from the file named by meta.metastore.preload.file
 * (the models' JSON dump).
 */
public class Odps implements com.aliyun.odps.compiler.meta.Odps {
  private final com.aliyun.odps.compiler.meta.Odps odps;

  public Odps(MetaConf conf) {
    String mode = conf.getProperty("meta.mode", "OFFLINE");
    String file = conf.getProperty("meta.metastore.preload.file");
    // The mode is compared without regard to case, so "offline" passes. A missing file name fails
    // here, before any I/O, and the message names the mode.
    if (!"OFFLINE".equalsIgnoreCase(mode) || file == null) {
      throw new MetaException("No metadata source for meta.mode " + mode);
    }
    // Try-with-resources closes the stream whether deserializing succeeds or throws. A missing or
    // unreadable file is wrapped in the unchecked MetaException, so the constructor declares no
    // checked exception.
    try (InputStream in = new FileInputStream(file)) {
      odps = SerDeUtil.deserialize(in);
    } catch (IOException e) {
      throw new MetaException(e);
    }
  }

  @Override
  public String getDefaultProject() {
    return odps.getDefaultProject();
  }

  @Override
  public void setDefaultProject(String project) {
    odps.setDefaultProject(project);
  }

  @Override
  public Projects getProjects() {
    return odps.getProjects();
  }

  @Override
  public Caches getCaches() {
    return odps.getCaches();
  }

  @Override
  public void reset() {
    odps.reset();
  }

  @Override
  public void close() {
    odps.close();
  }
}
