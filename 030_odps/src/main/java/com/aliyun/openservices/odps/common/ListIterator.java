package com.aliyun.openservices.odps.common;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Pages come from list() and are fetched by hasNext or next when the cache is empty. An empty
 * page ends iteration.
 */
public abstract class ListIterator<E> implements Iterator<E> {

  private LinkedList<E> cache = new LinkedList<E>();

  protected abstract List<E> list();

  @Override
  public boolean hasNext() {
    if (cache.size() == 0) {
      List<E> list = list();
      cache.addAll(list);
    }
    return cache.size() > 0;
  }

  @Override
  public E next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return cache.pollFirst();
  }

  @Override
  public void remove() {
    throw new RuntimeException("Method not supported.");
  }
}
