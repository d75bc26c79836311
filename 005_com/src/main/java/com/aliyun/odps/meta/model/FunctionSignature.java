/*
 * Empty placeholder type with no fields or methods.
 */
package com.aliyun.odps.meta.model;

public class FunctionSignature {
}
