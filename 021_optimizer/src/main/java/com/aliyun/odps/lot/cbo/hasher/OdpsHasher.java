package com.aliyun.odps.lot.cbo.hasher;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Hash of one column value, as used to place a row in a hash bucket; a null value hashes to 0.
 */
public interface OdpsHasher {

  /**
   * Equal values must hash equally, since rows are bucketed by the result.
   */
  int hash(Integer v);

  int hash(Long v);

  int hash(Double v);

  int hash(Float v);

  int hash(Boolean v);

  int hash(String v);

  int hash(Timestamp v);

  int hash(BigDecimal v);
}
