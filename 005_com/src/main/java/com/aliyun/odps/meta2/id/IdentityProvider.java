/*
 * Derives a string identity per class type; the default implementation throws, naming that type.
 */
package com.aliyun.odps.meta2.id;

public interface IdentityProvider<E, K> {
  default String identity(String classType, E base) {
    throw new UnsupportedOperationException(classType + " have no implementation");
  }

}
