/*
 * Holds two parallel lists of equal length that pair keys[i] with values[i]. mapping(list) returns
 * values in the order given by a permutation of the keys. It matches each element to the first
 * unused key position, so duplicate keys map to successive values. For example, keys [a, b, a],
 * values [x, y, z] and list [a, a, b] give [x, z, y]. mapping() builds a map from each key to the
 * value at its first occurrence.
 */
package com.aliyun.odps.lot.cbo.utils;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.linq4j.Ord;

public class PairMapping<T> {
  private final List<T> keys;
  private final List<T> values;

  private PairMapping(List<T> keys, List<T> values) {
    this.keys = keys;
    this.values = values;
    assert keys.size() == values.size();
  }

  public static <T> PairMapping create(List<T> keys, List<T> values) {
    return new PairMapping(keys, values);
  }

  /**
   * Uses the same first-unused-slot matching as mapping; with equal sizes, true means the list is
   * a permutation of keys.
   */
  private boolean check(List<T> list) {
    assert list.size() == keys.size();
    List<Integer> added = Lists.newArrayList();
    for (T k : list) {
      for (Ord<T> ord : Ord.zip(keys)) {
        if (added.contains(ord.getKey())) {
          continue;
        }
        if (ord.getValue().equals(k)) {
          added.add(ord.getKey());
          break;
        }
      }
    }
    return list.size() == added.size();
  }

  public List<T> mapping(List<T> list) {
    assert(check(list));

    List<T> retList = Lists.newArrayList();
    List<Integer> added = Lists.newArrayList();
    for (T k : list) {
      for (Ord<T> ord : Ord.zip(keys)) {
        Integer nth = ord.getKey();
        if (added.contains(nth)) {
          continue;
        }
        if (ord.getValue().equals(k)) {
          added.add(nth);
          retList.add(values.get(nth));
          break;
        }
      }
    }

    // After a full match every key position is already used, so this loop adds nothing.
    for (Ord<T> ord : Ord.zip(keys)) {
      if (!added.contains(ord.getKey())) {
        added.add(ord.getKey());
        retList.add(ord.getValue());
        break;
      }
    }
    assert retList.size() == values.size();
    return retList;
  }

  public Map<T, T> mapping() {
    Map<T, T> map = new HashMap<>();
    for (Ord<T> ord : Ord.zip(keys)) {
      T key = ord.getValue();
      T val = map.get(key);
      // A later duplicate key does not overwrite the value already stored.
      if (val == null) {
        map.put(key, values.get(ord.getKey()));
      }
    }
    return map;
  }
}
