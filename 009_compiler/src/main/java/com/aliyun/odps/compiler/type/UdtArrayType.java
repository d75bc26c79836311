package com.aliyun.odps.compiler.type;

/**
 * The array type of a user-defined type, indexed with [] through its language.
 */
public interface UdtArrayType extends UdtStructType {
}
