package com.aliyun.odps.zorder;

import com.aliyun.odps.zorder.serializer.TypedDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Z-sorts buffered input records locally.
 */
public class ZSort {
  /**
   * Z-sorts the given batch (buffer) of records locally.
   *
   * @param zCoType is the type of z columns.
   * @param zColId contains the ids in the column list for z columns, for example, {3, 5, 6},
   *               The order counts! The first column will be changed least frequently, and the
   *               last column will be changed most frequently.
   * @param buffer is all of the given records(rows) where each row is an object array.
   */
  public static void zorder(String zCoType[], int zColId[], List<Object[]> buffer) {
    System.out.println("Entering z-order preparation.");

    // Construct the dictionaries for all columns.
    int zOrderColCount = zCoType.length;
    // There is one dictionary per z column, built fresh for each batch.
    List<TypedDictionary> dictionaries = new ArrayList(zOrderColCount);
    Stream.of(zCoType).forEach(type-> dictionaries.add(TypedDictionary.createInstance(type)));

    // All rows are added before any lookup, so the codes reflect this whole batch.
    buffer.stream().forEach(row -> {
      // Add the z column values of the record(row) to the dictionaries.
      for (int col = 0; col != zOrderColCount; col++)
        dictionaries.get(col).add(row[zColId[col]]);
    });

    // Construct the z-values.
    System.out.println("Compute z-values.");
    for (int i = 0; i != buffer.size(); i++) {
      Object[] objects = buffer.get(i);

      // Get z columns stored in ordinal.
      long[] zOrderColValues = new long[zOrderColCount];
      for (int j = 0; j != zOrderColCount; j++) {
        zOrderColValues[j] = dictionaries.get(j).get(objects[zColId[j]]);
      }

      // Do the Morton curve encoding.
      long zValue = 0;
      // Columns are processed from last to first. Each earlier column ends up one bit higher, so
      // column 0 takes the most significant bit of each interleaved group.
      for (int j = zOrderColCount - 1; j >= 0; j--) {
        long zColValue = zOrderColValues[j];
        long shiftedValue = 0;
        int maxBits = dictionaries.get(j).getMaxBits();

        // Each bit k of the column is pushed in at bit 63 and then shifted down by the column
        // count. Bits end up spaced zOrderColCount apart, with the highest bit on top.
        for (int k = 0; k < maxBits; k++) {
          // Shift one more column at a time.
          // Here >>> for unsigned shift.
          shiftedValue >>>= zOrderColCount;
          shiftedValue |= ((zColValue >>> k) & 1) << 63;
        }

        // The accumulated bits move down by one to make room for this column at the top of each
        // group.
        zValue >>>= 1;
        zValue |= shiftedValue;
      }
      // The z-value overwrites the placeholder in the last slot of the row.
      objects[objects.length - 1] = zValue;
    }

    System.out.println("Begin z-sorting.");

    // Here we have to flip the bits, because the comparison of long will always be signed;
    // rather than this, we just let the comparison to be unsigned.
    buffer.sort((row1, row2)-> {
      Long zvalue1 = (Long)row1[row1.length - 1];
      Long zvalue2 = (Long)row2[row2.length - 1];
      // Adding Long.MIN_VALUE flips the sign bit, so the signed compare gives unsigned order. The
      // top interleaved bit therefore sorts highest.
      return Long.compare(zvalue1 + Long.MIN_VALUE, zvalue2 + Long.MIN_VALUE);
    });

    System.out.println("End z-sorting.");
  }
}
