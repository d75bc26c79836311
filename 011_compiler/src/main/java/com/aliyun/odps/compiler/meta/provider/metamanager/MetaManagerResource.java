/*
 * Wraps a Resource, forwarding its getters and turning checked failures into unchecked ones. A
 * MetaException from getInputStream becomes RuntimeException, and any exception from getLocalPath
 * becomes ResourceDownloadException.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.compiler.meta.Resource;
import com.aliyun.odps.meta.exception.MetaException;

import java.io.InputStream;
import java.util.Date;

public class MetaManagerResource implements Resource {

  final MetaManagerOdps odps;
  final com.aliyun.odps.compiler.meta.Resource imp;

  public MetaManagerResource(MetaManagerOdps odps, com.aliyun.odps.compiler.meta.Resource imp) {
    assert odps != null;
    assert imp != null;
    this.odps = odps;
    this.imp = imp;
  }

  @Override
  public String getName() {
    return imp.getName();
  }

  @Override
  public String getOwner() {
    return imp.getOwner();
  }

  @Override
  public Date getCreationTime() {
    return imp.getCreationTime();
  }

  @Override
  public Date getLastModifiedTime() {
    return imp.getLastModifiedTime();
  }

  @Override
  public String getComment() {
    // Returns null instead of forwarding to the wrapped resource.
    return null;
  }

  @Override
  public Type getType() {
    return imp.getType();
  }

  @Override
  public String getProject() {
    return this.imp.getProject();
  }

  @Override
  public InputStream getInputStream() {
    try {
      // The caller gets the wrapped resource's stream as is.
      return imp.getInputStream();
    } catch (MetaException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getLocalPath() {
    try {
      // Because the catch is for Exception, runtime exceptions from the wrapped resource are
      // wrapped in ResourceDownloadException as well.
      return imp.getLocalPath();
    } catch (Exception ex) {
      throw new ResourceDownloadException(ex);
    }
  }
}
