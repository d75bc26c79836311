/*
 * A Predicate over partition parameter keys that passes every key outside an excluded set read
 * from an optional setting.
 */
package com.aliyun.odps.meta2.predicate;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Set;

/**
 * Keeps every partition parameter except the keys listed (comma separated) in the setting
 * odps.meta.partition.parameter.exclude.
 */
public class PartitionParameterPredicateImpl implements PartitionParameterPredicate {
  /**
   * With no binding for the setting the setter is never called, so the set stays empty and every
   * key passes.
   */
  private Set<String> excluded = ImmutableSet.of();

  @Inject(optional = true)
  public void setExcluded(@Named("odps.meta.partition.parameter.exclude") String keys) {
    // Items are trimmed and empty ones dropped: " a, b,,c " gives {a, b, c}.
    excluded = ImmutableSet.copyOf(Splitter.on(',').trimResults().omitEmptyStrings().split(keys));
  }

  @Override
  public boolean test(String key) {
    return !excluded.contains(key);
  }
}
