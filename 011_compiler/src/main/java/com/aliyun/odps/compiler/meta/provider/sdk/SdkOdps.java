/*
 * The root object of the SDK-backed metadata provider. It holds the SDK client and a scratch
 * directory. Every getProjects call builds a new SdkProjects wrapper over the client. No caches
 * are offered, so getCaches returns null, and close does nothing.
 */
package com.aliyun.odps.compiler.meta.provider.sdk;

import com.aliyun.odps.compiler.meta.Caches;
import com.aliyun.odps.compiler.meta.Odps;

public class SdkOdps implements Odps {

  final com.aliyun.odps.Odps imp;
  final String scratchDir;


  SdkOdps(com.aliyun.odps.Odps odps, String scratchDir) {
    this.imp = odps;
    this.scratchDir = scratchDir;
  }

  @Override
  public String getDefaultProject() {
    return imp.getDefaultProject();
  }

  @Override
  public void setDefaultProject(String project) {
    imp.setDefaultProject(project);
  }

  @Override
  public SdkProjects getProjects() {
    return new SdkProjects(this, imp.projects());
  }

  String getScratchDir() {
    return scratchDir;
  }

  @Override
  public Caches getCaches() {
    // There is no cache layer here, so callers of getCaches must accept null.
    return null;
  }

  @Override
  public void close() {
  }
}
