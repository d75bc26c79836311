/*
 * Lets an object take in values from another of type T.
 */
package com.aliyun.odps.meta2.model;

public interface Mergable<T> {

  void merge(T other);

}
