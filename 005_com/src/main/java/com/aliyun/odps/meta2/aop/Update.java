package com.aliyun.odps.meta2.aop;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * Could only be applied to method. Indicate a creation or an update operation.
 * This annotation will automatically create/update an entity using the Updater
 * of a specific type. The Updater will be looked up in a provider and found
 * by the type annotated.
 *
 * Return type: the output from the Updater is returned.
 *
 * Input type: 1~2 parameters are allowed.
 * Map<String, Object> or a single Object; or an id String followed by an Object.
 * A single Object is updated with an empty id.
 *
 * Dependency
 * -------------------------------------------------
 * UpdateProvider:   Injected automatically.
 * Updater:          Provided by UpdateProvider
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@BindingAnnotation
@Target({ElementType.METHOD})
public @interface Update {
  // Key handed to UpdateProvider to select the Updater; unlike Load and Delete, no field name is
  // needed because nothing is fed back.
  String type();
}
