/*
 * Native entry points for permission checks, plus field-only classes that callers serialize to
 * JSON as the request and parameter arguments. checkPermission returns a JSON reply string, and
 * setFlighting sets a native mode with no result.
 */
package com.aliyun.odps.sqltasknative;

import java.util.List;

public class SecurityCheckerJniWrapper {

  /**
   * All fields are public and have no accessors, so a JSON serializer writes each one under its
   * field name.
   */
  public static class SecurityHelperJniWrapperRequest {
    public String action;
    public String user;
    public String resource;
    public String odpsCurrentProject;
    public String aclString;
    public String odpsTaskType;
    public boolean setColumns;
    public List<String> columns;
  }

  /**
   * JniSecurityChecker fills only projectOwner and objectCreator and sends the rest as null.
   */
  public static class SecurityHelperParameters {
    public String projectOwner;
    public String objectCreator;
    public String authServerAddr;
    public String accessType;
    public String authMode;
  }
  //不要直接调用checkPermission这个接口，要用SecurityChecker.checkPermission
  //完全一般化的接口，由runner直接传入所有必要的参数
  public static native String checkPermission(String request, String parameters);
  public static native void setFlighting(boolean isFlighting);
}
