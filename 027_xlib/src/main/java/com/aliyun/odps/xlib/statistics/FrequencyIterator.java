/*
 * Counts occurrences of each distinct value of one column type and copies the counts into a
 * summary column. The type code given at construction allocates exactly one TreeMap and the others
 * stay null. Each typed Visit checks that code before touching its map, so values must be visited
 * in the matching primitive type. Callers construct the counter, call Visit for every value, then
 * call FinalResult. Counts are never reset, so a second FinalResult copies the running totals.
 */
package com.aliyun.odps.xlib.statistics;

import com.aliyun.odps.xlib.common.XLibMap;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class FrequencyIterator {
  char dataType;
  TreeMap<Integer, Long> treeMapInt;
  TreeMap<Long, Long> treeMapLong;
  TreeMap<Float, Long> treeMapFloat;
  TreeMap<Double, Long> treeMapDouble;
  TreeMap<Short, Long> treeMapShort;
  TreeMap<Byte, Long> treeMapByte;
  TreeMap<String, Long> treeMapString;

  /**
   * Codes are validated before the switch, so every valid code has a case and dataType is always
   * set to one of the seven.
   */
  public FrequencyIterator(char dataType) throws Exception {
    if (dataType != 'D' && dataType != 'F' && dataType != 'I'
        && dataType != 'L' && dataType != 'S' && dataType != 'B'
        && dataType != 'C') {
      throw new Exception("dataType must be D, F I, L, S, C or B!");
    }
    switch (dataType) {
    case 'B':
      this.dataType = 'B';
      treeMapByte = new TreeMap<Byte, Long>();
      break;
    case 'C':
      this.dataType = 'C';
      treeMapString = new TreeMap<String, Long>();
      break;
    case 'D':
      this.dataType = 'D';
      treeMapDouble = new TreeMap<Double, Long>();
      break;
    case 'F':
      treeMapFloat = new TreeMap<Float, Long>();
      this.dataType = 'F';
      break;
    case 'I':
      treeMapInt = new TreeMap<Integer, Long>();
      this.dataType = 'I';
      break;
    case 'L':
      treeMapLong = new TreeMap<Long, Long>();
      this.dataType = 'L';
      break;
    case 'S':
      this.dataType = 'S';
      treeMapShort = new TreeMap<Short, Long>();
      break;
    }
  }

  /**
   * Null values are skipped and never counted. Dispatch goes by exact boxed class with no
   * widening, so an Integer visited on an 'L' counter throws from Visit(int).
   */
  public void Visit(Object o) throws Exception {
    if (o == null) {
      return;
    }
    if (o.getClass() == String.class) {
      Visit((String) o);
    } else if (o.getClass() == Byte.class) {
      Visit(((Byte) o).byteValue());
    } else if (o.getClass() == Short.class) {
      Visit(((Short) o).shortValue());
    } else if (o.getClass() == Integer.class) {
      Visit(((Integer) o).intValue());
    } else if (o.getClass() == Long.class) {
      Visit(((Long) o).longValue());
    } else if (o.getClass() == Float.class) {
      Visit(((Float) o).floatValue());
    } else if (o.getClass() == Double.class) {
      Visit(((Double) o).doubleValue());
    } else {
      throw new Exception("Not valid class type!");
    }
  }

  /**
   * Each count is read, incremented and put back as a Long. For example, visiting 2.0, 2.0, 3.5
   * yields {2.0=2, 3.5=1}. TreeMap keys compare with Double.compareTo, so 0.0 and -0.0 are counted
   * separately and every NaN falls into one entry.
   */
  public void Visit(double d) throws Exception {
    if ('D' == dataType) {
      if (treeMapDouble.containsKey(d)) {
        treeMapDouble.put(d, treeMapDouble.get(d) + 1);
      } else {
        treeMapDouble.put(d, new Long(1));
      }
    } else {
      throw new Exception("The dataType must be D!");
    }
  }

  public void Visit(int d) throws Exception {
    if ('I' == dataType) {
      if (treeMapInt.containsKey(d)) {
        treeMapInt.put(d, treeMapInt.get(d) + 1);
      } else {
        treeMapInt.put(d, new Long(1));
      }
    } else {

      throw new Exception("The dataType must be I!");
    }
  }

  /**
   * Float keys follow Float.compareTo, so signed zeros and NaN are handled the same way as in the
   * double counter.
   */
  public void Visit(float d) throws Exception {
    if ('F' == dataType) {
      if (treeMapFloat.containsKey(d)) {
        treeMapFloat.put(d, treeMapFloat.get(d) + 1);
      } else {
        treeMapFloat.put(d, new Long(1));
      }
    } else {
      throw new Exception("The dataType must be F!");
    }
  }

  public void Visit(long d) throws Exception {
    if ('L' == dataType) {
      if (treeMapLong.containsKey(d)) {
        treeMapLong.put(d, treeMapLong.get(d) + 1);
      } else {
        treeMapLong.put(d, new Long(1));
      }
    } else {
      throw new Exception("The dataType must be L!");
    }
  }

  public void Visit(byte d) throws Exception {
    if ('B' == dataType) {
      if (treeMapByte.containsKey(d)) {
        treeMapByte.put(d, treeMapByte.get(d) + 1);
      } else {
        treeMapByte.put(d, new Long(1));
      }
    } else {

      throw new Exception("The dataType must be B!");
    }
  }

  public void Visit(short d) throws Exception {
    if ('S' == dataType) {
      if (treeMapShort.containsKey(d)) {
        treeMapShort.put(d, treeMapShort.get(d) + 1);
      } else {
        treeMapShort.put(d, new Long(1));
      }
    } else {
      throw new Exception("The dataType must be D!");
    }
  }

  /**
   * Strings are ordered by String.compareTo, so keys are case-sensitive. A null passed directly,
   * rather than through Visit(Object), reaches the TreeMap and throws NullPointerException.
   */
  public void Visit(String d) throws Exception {
    if ('C' == dataType) {
      if (treeMapString.containsKey(d)) {
        treeMapString.put(d, treeMapString.get(d) + 1);
      } else {
        treeMapString.put(d, new Long(1));
      }
    } else {
      throw new Exception("The dataType must be D!");
    }
  }

  /**
   * Replaces src.freq with a new map and fills it in the ascending key order of the active
   * TreeMap.
   */
  public void FinalResult(SummaryResultCol src) {
    src.freq = new XLibMap<>();
    if ('D' == dataType) {
      Iterator<Map.Entry<Double, Long>> it = treeMapDouble.entrySet().iterator();

      while (it.hasNext()) {
        Map.Entry<Double, Long> e = it.next();
        src.freq.put(e.getKey(), e.getValue());
      }
    } else if ('L' == dataType) {
      Iterator<Map.Entry<Long, Long>> it = treeMapLong.entrySet().iterator();

      while (it.hasNext()) {
        Map.Entry<Long, Long> e = it.next();
        src.freq.put(e.getKey(), e.getValue());
      }
    } else if ('F' == dataType) {
      Iterator<Map.Entry<Float, Long>> it = treeMapFloat.entrySet().iterator();

      while (it.hasNext()) {
        Map.Entry<Float, Long> e = it.next();
        src.freq.put(e.getKey(), e.getValue());
      }
    } else if ('I' == dataType) {
      Iterator<Map.Entry<Integer, Long>> it = treeMapInt.entrySet().iterator();

      while (it.hasNext()) {
        Map.Entry<Integer, Long> e = it.next();
        src.freq.put(e.getKey(), e.getValue());
      }
    } else if ('B' == dataType) {
      Iterator<Map.Entry<Byte, Long>> it = treeMapByte.entrySet().iterator();

      while (it.hasNext()) {
        Map.Entry<Byte, Long> e = it.next();
        src.freq.put(e.getKey(), e.getValue());
      }
    } else if ('C' == dataType) {
      Iterator<Map.Entry<String, Long>> it = treeMapString.entrySet().iterator();

      while (it.hasNext()) {
        Map.Entry<String, Long> e = it.next();
        src.freq.put(e.getKey(), e.getValue());
      }
    } else {
      // The constructor admits only seven codes, so this branch handles 'S'.
      Iterator<Map.Entry<Short, Long>> it = treeMapShort.entrySet().iterator();

      while (it.hasNext()) {
        Map.Entry<Short, Long> e = it.next();
        src.freq.put(e.getKey(), e.getValue());
      }
    }
  }
}
