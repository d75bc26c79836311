package com.aliyun.testodps;

import com.aliyun.odps.Survey;

// Calls to the annotated methods are counted by the OdpsDeprecatedLogger aspect when woven.
@SuppressWarnings("unused")
public class TestAnnotation {
  public TestAnnotation() {
  }

  /**
   * Only the annotation matters here; the empty body exists so the counting aspect has a call to
   * intercept.
   */
  @Survey
  public static void testImpl() {
  }

  @Deprecated
  public static void testDeprecated() {
  }
}
