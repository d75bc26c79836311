package com.aliyun.odps.compiler.hint;

/**
 * A query hint of one operator, which the compiler hands to the optimizer keyed by operator id.
 * It sits here, below the compiler's module, because the optimizer's context holds them; the
 * compiler's hint nodes implement it.
 */
public interface Hint {
}
