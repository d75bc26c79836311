package com.aliyun.odps.compiler;

import java.util.Objects;

/**
 * Two values kept together; equal when both members are equal, so it can key a map.
 */
public class Pair<A, B> {

  public final A first;
  public final B second;

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public A getFirst() {
    return first;
  }

  public B getSecond() {
    return second;
  }

  /**
   * Members may be null, since Objects.equals and Objects.hash accept null; hashCode agrees with
   * equals.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Pair)) {
      return false;
    }
    Pair<?, ?> other = (Pair<?, ?>) o;
    return Objects.equals(first, other.first) && Objects.equals(second, other.second);
  }

  @Override
  public int hashCode() {
    return Objects.hash(first, second);
  }
}
