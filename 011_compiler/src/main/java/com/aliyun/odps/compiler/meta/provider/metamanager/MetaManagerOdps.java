/*
 * Adapts a metadata Odps instance obtained from OdpsProvider for the compiler. It holds the
 * configuration, the scratch directory, a metadata client and a cache of wrapped projects, and
 * forwards caches, reset and write to the underlying instance. close releases that instance and
 * sets the field to null. getProjects recreates the instance on demand with double-checked locking
 * on this; the field is volatile so other threads see the new value. The default project is plain
 * state that callers set and read.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.compiler.meta.Caches;
import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.Projects;
import com.aliyun.odps.meta.client.MetaConf;
import com.aliyun.odps.meta2.OdpsProvider;
import com.aliyun.odps.meta2.OdpsWrapper;
import com.aliyun.odps.metadata.client.MetadataClient;

import java.io.OutputStream;

public class MetaManagerOdps implements OdpsWrapper {

  final MetaConf metaConf;
  /**
   * Null after close until getProjects runs again. getCaches and reset use it directly, so call
   * getProjects first after a close.
   */
  volatile Odps odps;

  /**
   * Cache of wrapped projects; reset replaces it with an empty one.
   */
  MetaManagerProjects projects;

  final String scratchDir;
  volatile MetadataClient metadataClient;

  String defaultProject;

  protected MetaManagerOdps(MetaConf metaConf, String scratchDir) {
    assert scratchDir != null;

    this.metaConf = metaConf;
    this.scratchDir = scratchDir;

    this.odps = OdpsProvider.provide(metaConf);

    this.initMetaDataClient();
    this.projects = new MetaManagerProjects(this);
  }

  private void initMetaDataClient() {
    this.metadataClient = MetadataClient.getClient();
  }

  @Override
  public String getDefaultProject() {
    return this.defaultProject;
  }

  String getScratchDir() {
    return this.scratchDir;
  }

  @Override
  public void setDefaultProject(String project) {
    this.defaultProject = project;
  }

  @Override
  public Projects getProjects() {
    // lazily re-create the underlying instance after close()
    if (odps == null) {
      synchronized (this) {
        if (odps == null) {
          odps = OdpsProvider.provide(this.metaConf);
        }
      }
    }

    return this.projects;
  }

  @Override
  public Caches getCaches() {
    return this.odps.getCaches();
  }

  @Override
  public void close() {
    // Double-checked: the outer test skips the lock when the instance is already closed, and the
    // inner test stops two threads from closing the same instance.
    if (odps != null) {
      synchronized (this) {
        if (odps != null) {
          odps.close();
          odps = null;
        }
      }
    }
  }

  @Override
  public void finalize() {
    this.close();
  }

  @Override
  public void reset() {
    this.odps.reset();
    // A fresh MetaManagerProjects drops the project wrappers cached in the old one.
    this.projects = new MetaManagerProjects(this);
  }

  @Override
  public void write(OutputStream output) {
    // Writes only when the underlying instance also implements OdpsWrapper; otherwise nothing is
    // written.
    if (odps instanceof OdpsWrapper) {
      ((OdpsWrapper) odps).write(output);
    }
  }
}
