package com.aliyun.odps.meta2.aop;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * Could only be applied to method. Indicate a delete operation.
 * This annotation will automatically delete through a Deleter
 * of a specific type and remove the deleted ids from the annotated field.
 * The Deleter will be looked up in a provider and found by the type annotated.
 *
 * Return type: Void allowed. Otherwise, the operation will return the output
 * from Deleter(member).
 *
 * Input type: String or Iterable<String> only.
 *
 * Dependency
 * -------------------------------------------------
 * DeleterProvider: Injected automatically
 * Deleter:         Provided by DeleterProvider
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
@Target({ElementType.METHOD})
public @interface Delete {
  // Name of the field declared on the direct superclass of the intercepted object; it must be a
  // Map, otherwise each removal throws UnsupportedOperationException after the deleter has already
  // run.
  String field();
  // Internal key for DeleterProvider.
  // DeleterProvider will lookup Deleter entity keeping type mapping with the String.
  String type();
}
