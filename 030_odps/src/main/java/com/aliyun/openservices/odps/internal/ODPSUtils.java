/*
 * Static checks of name formats, plus small helpers for closing responses and marshalling objects
 * to XML.
 */
package com.aliyun.openservices.odps.internal;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.common.comm.ResponseMessage;

import java.io.IOException;

public class ODPSUtils {

  public static boolean isProjectNameValid(String name) {
    if (name == null) {
      return false;
    }

    // A letter followed by 2 to 254 letters, digits or underscores, so valid lengths are 3 to 255.
    // "a1" fails.
    String PROJECT_REGEX = "^[a-zA-Z][a-zA-Z0-9_]{2,254}$";

    return name.matches(PROJECT_REGEX);
  }

  public static boolean isJobNameValid(String name) {
    if (name == null) {
      return false;
    }

    // Same shape as project names but capped at 129 characters in total.
    String JOB_REGEX = "^[a-zA-Z][a-zA-Z0-9_]{2,128}$";

    return name.matches(JOB_REGEX);
  }

  public static void checkProjectName(String name) {
    if (!isProjectNameValid(name)) {
      throw new IllegalArgumentException("Project名称不合法。");
    }
  }

  public static boolean isTableNameValid(String name) {
    if (name == null) {
      return false;
    }

    // Unlike projects, the first character may be a digit, so "123" passes.
    String TABLE_REGEX = "^[a-zA-Z0-9][a-zA-Z0-9_]{2,254}$";

    return name.matches(TABLE_REGEX);
  }

  public static boolean isResourceNameValid(String name) {
    if (name == null) {
      return false;
    }

    // Any non-null name passes, including an empty one.
    return true;
  }

  public static void closeResponseSilently(ResponseMessage response) {
    try {
      response.close();
    } catch (IOException e) {
    }
  }

  public static ObjectMarshaller.MarshalledResult getMarshalledResult(Object obj) throws ClientException {
    XmlObjectMarshaller marshaller = new XmlObjectMarshaller();

    try {
      ObjectMarshaller.MarshalledResult xml = marshaller.marshallObject(obj);
      return xml;
    } catch (Exception e) {
      // Every marshalling failure is rethrown as ClientException with the original as cause.
      throw new ClientException("无法序列化对象。", e);
    }
  }

}
