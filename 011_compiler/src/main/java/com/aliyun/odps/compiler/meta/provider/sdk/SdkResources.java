/*
 * Lists, looks up and deletes the resources of one project through the SDK Resources client. Each
 * SDK resource is wrapped in an SdkResource bound to the same odps and client. Creating a resource
 * is not supported, and a checked OdpsException is rethrown as RuntimeException.
 */
package com.aliyun.odps.compiler.meta.provider.sdk;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.compiler.meta.Resources;

import java.util.Iterator;

/**
 * The resources of one project, read through the SDK client; a missing resource gives null.
 */
public class SdkResources implements Resources {
  final SdkOdps odps;
  final String project;
  final com.aliyun.odps.Resources imp;

  SdkResources(SdkOdps odps, String project, com.aliyun.odps.Resources imp) {
    this.odps = odps;
    this.project = project;
    this.imp = imp;
  }

  @Override
  public Iterator<Resource> iterator() {
    Iterator<com.aliyun.odps.Resource> impIter = imp.iterator(project);
    // Wraps each element lazily, as next is called; remove keeps Iterator's default behavior.
    return new Iterator<Resource>() {
      @Override
      public boolean hasNext() {
        return impIter.hasNext();
      }

      @Override
      public Resource next() {
        return new SdkResource(odps, imp, impIter.next());
      }
    };
  }

  @Override
  public SdkResource get(String name) {
    try {
      // Asks the service twice, exists and then get; an absent name yields null rather than an
      // exception.
      return exists(name) ? new SdkResource(odps, imp, imp.get(project, name)) : null;
    } catch (OdpsException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean exists(String name) {
    try {
      return imp.exists(project, name);
    } catch (OdpsException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void create(Resource entity) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void delete(String name) {
    try {
      imp.delete(project, name);
    } catch (OdpsException e) {
      throw new RuntimeException(e);
    }
  }
}
