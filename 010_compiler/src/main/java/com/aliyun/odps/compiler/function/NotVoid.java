/*
 * Runtime-retained parameter annotation that the signature builder turns into a NotVoidConstraint.
 */
package com.aliyun.odps.compiler.function;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface NotVoid {
}
