package com.aliyun.odps.meta2.predicate;

import java.util.function.Predicate;

/**
 * Which parameter keys of a partition the model keeps.
 */
public interface PartitionParameterPredicate extends Predicate<String> {
}
