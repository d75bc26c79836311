/*
 * Wraps a sequence of partitions and yields only those the filter accepts, testing each one lazily
 * as the iterator advances.
 */
package com.aliyun.odps.compiler.meta;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class PartitionIterable implements Iterable<Partition> {

  public interface PartitionFilter {

    boolean filter(Partition partition);
  }

  private PartitionFilter filter;
  private Iterable<Partition> iterable;

  public PartitionIterable(Iterable<Partition> iterable, PartitionFilter filter) {
    this.iterable = iterable;
    this.filter = filter;
  }

  @Override
  public Iterator<Partition> iterator() {

    return new Iterator<Partition>() {
      // Each call to iterator opens a fresh underlying iterator, so iterations are independent.
      private Iterator<Partition> all = iterable.iterator();
      /**
       * A pending match found by hasNext, kept by each iterator for itself.
       */
      private Partition nextPartition = null;

      @Override
      public boolean hasNext() {
        // A match found by an earlier hasNext is returned without advancing, so repeated hasNext
        // calls skip no partitions.
        if (nextPartition != null) {
          return true;
        }
        while (all.hasNext()) {
          Partition next = all.next();
          if (filter.filter(next)) {
            nextPartition = next;
            break;
          }
        }
        return nextPartition != null;
      }

      @Override
      public Partition next() {
        // Works without a prior hasNext call and throws NoSuchElementException once no remaining
        // partition passes the filter.
        if (nextPartition == null && !hasNext()) {
          throw new NoSuchElementException();
        }
        Partition next = nextPartition;
        nextPartition = null;
        return next;
      }
    };

  }
}
