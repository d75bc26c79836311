/*
 * Exposes the functions of one project through the SDK client. It iterates, looks up, checks
 * existence, creates and deletes, each time passing the stored `project` name. Lookup returns null
 * when the function is missing. Any other OdpsException is rethrown unchecked.
 */
package com.aliyun.odps.compiler.meta.provider.sdk;

import com.aliyun.odps.OdpsException;
import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Functions;
import com.aliyun.odps.compiler.meta.Resource;

import java.util.ArrayList;
import java.util.Iterator;

public class SdkFunctions implements Functions {
  SdkOdps odps;
  String project;
  com.aliyun.odps.Functions imp;

  SdkFunctions(SdkOdps odps, String project,
      com.aliyun.odps.Functions imp) {
    this.odps = odps;
    this.project = project;
    this.imp = imp;
  }

  @Override
  public Iterator<Function> iterator() {

    // Functions are wrapped lazily as iteration proceeds, and remove is passed straight to the SDK
    // iterator.
    Iterator<com.aliyun.odps.Function> impIter = imp.iterator(project);
    return new Iterator<Function>() {
      @Override
      public boolean hasNext() {
        return impIter.hasNext();
      }

      @Override
      public Function next() {
        return new SdkFunction(odps, impIter.next());
      }

      @Override
      public void remove() {
        impIter.remove();
      }
    };
  }

  @Override
  public SdkFunction get(String name) {
    try {
      com.aliyun.odps.Function functionImp = imp.get(project, name);
      // The reload forces the fetch to happen now. A missing function therefore fails inside this
      // try block, where it can be turned into null.
      functionImp.reload();
      return new SdkFunction(odps, functionImp);
    } catch (OdpsException rle) {
      // A null is returned only when the error code is "NoSuchObject" or the message contains
      // "Function not found". Every other failure is wrapped in RuntimeException.
      if (!rle.getErrorCode().equals("NoSuchObject") && !rle.getMessage().contains("Function not found")) {
        throw new RuntimeException(rle);
      }
      return null;
    }
  }

  public boolean exists(String name) {
    try {
      return imp.exists(project, name);
    } catch (OdpsException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void create(Function function) {
    try {
      // Creation goes through the client's functions collection, scoped by this object's project.
      odps.imp.functions().create(project, toSdkFunction(function));
    } catch (OdpsException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Only the name, the class path and the resource names are copied. function.getResources() must
   * not return null, because size() is called on it.
   */
  com.aliyun.odps.Function toSdkFunction(Function function) {
    com.aliyun.odps.Function sdkFunction = new com.aliyun.odps.Function();
    sdkFunction.setName(function.getName());
    sdkFunction.setClassPath(function.getClassPath());
    ArrayList<String> sdkResources = new ArrayList<>(function.getResources().size());
    for (Resource resource : function.getResources()) {
      sdkResources.add(resource.getName());
    }
    sdkFunction.setResources(sdkResources);
    return sdkFunction;
  }

  public void delete(String name) {
    try {
      imp.delete(project, name);
    } catch (OdpsException e) {
      throw new RuntimeException(e);
    }
  }
}
