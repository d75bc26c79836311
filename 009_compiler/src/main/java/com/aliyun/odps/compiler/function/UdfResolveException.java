package com.aliyun.odps.compiler.function;

import java.util.Arrays;

/**
 * A user function that can't be loaded or typed; carries a message key and its parameters.
 */
public class UdfResolveException extends FunctionResolveException {

  private final String messageKey;
  private final Object[] params;

  public UdfResolveException(String messageKey, Object... params) {
    // Parameters are appended only when there are any: ("key", 1, "a") gives "key [1, a]", and no
    // parameters give "key".
    super(messageKey + (params == null || params.length == 0 ? "" : " " + Arrays.toString(params)));
    this.messageKey = messageKey;
    this.params = params;
  }

  public String getMessageKey() {
    return messageKey;
  }

  public Object[] getParams() {
    return params;
  }
}
