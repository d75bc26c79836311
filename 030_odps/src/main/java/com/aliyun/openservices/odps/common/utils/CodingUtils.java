package com.aliyun.openservices.odps.common.utils;

/**
 * Argument checks shared by the client classes. The messages come from the common bundle.
 */
public class CodingUtils {

  /**
   * Throws NullPointerException naming the parameter when value is null.
   */
  public static void assertParameterNotNull(Object value, String parameterName) {
    // The message is looked up by key and filled in with the parameter name. A missing bundle or
    // key fails with its own exception instead.
    if (value == null) {
      throw new NullPointerException(ResourceManager.getInstance(
          ServiceConstants.RESOURCE_NAME_COMMON).getFormattedString("ParameterIsNull",
                                                                    parameterName));
    }
  }

  /**
   * Also rejects the empty string, with IllegalArgumentException.
   */
  public static void assertStringNotNullOrEmpty(String value, String parameterName) {
    // Null is checked first, so null gives NullPointerException and "" gives
    // IllegalArgumentException. Whitespace passes.
    assertParameterNotNull(value, parameterName);
    if (value.length() == 0) {
      throw new IllegalArgumentException(ResourceManager.getInstance(
          ServiceConstants.RESOURCE_NAME_COMMON).getFormattedString("ParameterStringIsEmpty",
                                                                    parameterName));
    }
  }
}
