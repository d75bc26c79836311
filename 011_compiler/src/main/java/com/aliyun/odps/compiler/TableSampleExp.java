/*
 * Expression node for a TABLESAMPLE clause that records only which kinds of sampling appear,
 * bucket and split, as two flags. Equality and hashing use only those flags, while toString
 * returns the clause's source text taken from the parse-tree info.
 */
package com.aliyun.odps.compiler;

public class TableSampleExp extends Expression {
  // TABLESAMPLE: ( BUCKET ... OUT OF ...)
  boolean hasBucketSample;

  boolean hasSplitSample;

  TableSampleExp(ParseTreeInfo parseTreeInfo, boolean hasBucketSample, boolean hasSplitSample) {
    super(parseTreeInfo);
    this.hasBucketSample = hasBucketSample;
    this.hasSplitSample = hasSplitSample;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TableSampleExp that = (TableSampleExp) o;

    if (hasBucketSample != that.hasBucketSample) return false;
    return hasSplitSample == that.hasSplitSample;

  }

  @Override
  public int hashCode() {
    // Gives 31*bucket + split, so the four flag combinations hash to 0, 1, 31 and 32.
    int result = (hasBucketSample ? 1 : 0);
    result = 31 * result + (hasSplitSample ? 1 : 0);
    return result;
  }

  /**
   * The TABLESAMPLE clause as written, since its parameters are not kept.
   */
  @Override
  public String toString() {
    return pt.text();
  }
}
