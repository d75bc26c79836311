package com.aliyun.odps.meta2.aop;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * Could only be applied to method. Indicate a load operation(single, list, or pull).
 * This annotation will automatically load the data from a Loader
 * of a specific type. The Loader will be looked up in a provider and found
 * by the type annotated.
 *
 * The load operation will be performed on a first-come-first-occur basis. Once there
 * is value loaded, the loading process will drop, and value will be fed back to its
 * dwelling field on the target.
 *
 * Feedback support for fields of type <Map<String,Object>>.
 *
 * Return type: Any return type allowed. Void is not allowed.
 * All the returns from batch operations will be cached onto the field in a batch.
 * There are two ways of allowing feedback: 1. load method returns the same type of field type;
 * or 2. the loaded object is recognizable by its identity<String> from identityProvider
 *
 * Input type: none, an Iterable<String>, a String, or two Strings for list ranges.
 *
 * Identity: String constant as input is interpreted as identity locally.
 *
 * Dependency
 * -------------------------------------------------
 * LoaderProvider:   Injected automatically
 * Loader:           Provided by LoaderProvider
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
@Target({ElementType.METHOD})
public @interface Load {
  // Name of the field declared on the direct superclass of the intercepted object, since the
  // runtime object is a generated subclass; a Map field gets per-id entries, any other field is
  // overwritten with the loaded value.
  String field();
  // Internal key for LoaderProvider.
  // LoaderProvider will lookup Loader entity keeping type mapping with the String.
  String type();
}
