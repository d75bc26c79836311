/*
 * Holds chart input as parallel arrays, one series name per row of data. The constructor throws
 * when the name count differs from the row count, and size records that count.
 */
package com.aliyun.odps.xlib.common.chart;

public class XSeriesSingleDataset {
  private String series[] = null;;
  private double data[][] = null;
  private int size = 0;

  public XSeriesSingleDataset(String sel[], double da[][]) throws Exception {

    int ds = sel.length;

    if (ds != da.length) {
      throw new Exception("Wrong input infoviz data.");
    }

    series = sel;
    data = da;
    size = ds;
  }

  public String[] getSeries() {
    return series;
  }

  public double[][] getData() {
    return data;
  }

  public int getSize() {
    return size;
  }
}
