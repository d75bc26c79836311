/*
 * Checks OptimizerConfig's typed settings, their defaults and their overrides, including values
 * given as padded text or as numbers, and that a malformed number fails on read. It also checks
 * that GsonUtils round-trips a statistics map with negative bytes.
 */
package com.aliyun.odps.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;
import org.junit.Test;

public class OptimizerConfigTest {

  @Test
  public void typedSettingsUseDefaultsUntilSet() {
    OptimizerConfig c = new OptimizerConfig();
    // The defaults before anything is set are a split size of 256, shuffle type DEFAULT, and
    // partial partitioning on.
    assertEquals(256, c.getSplitSizeMb());
    assertEquals(OptimizerConfig.ShuffleType.DEFAULT, c.getDPReshuffleType());
    assertTrue(c.enablePartialPartitioning());

    // The padding is trimmed on read, so this gives 64.
    c.set("odps.sql.mapper.ideal.split.size", " 64 ");
    c.set("odps.optimizer.enable.correlated.shuffle", "aggressive");
    c.set("odps.optimizer.hash.partial.max.ratio", 0);
    assertEquals(64, c.getSplitSizeMb());
    assertEquals(OptimizerConfig.CorrelatedShuffleType.AGGRESSIVE, c.getCorrelatedShuffleType());
    // A ratio set to 0 reads back as 1 and turns partial partitioning off.
    assertEquals(1, c.getHashPartialRepartitioningMaxRatio());
    assertFalse(c.enablePartialPartitioning());
    c.set("odps.optimizer.hash.partial.max.ratio", 8);
    // Even with a ratio of 8, turning this option off also disables partial partitioning.
    c.set("odps.optimizer.enable.cluster.table.shuffle.optimization", false);
    assertFalse(c.enablePartialPartitioning());
  }

  @Test(expected = NumberFormatException.class)
  public void malformedNumberIsAnError() {
    OptimizerConfig c = new OptimizerConfig();
    c.set("odps.sql.mapper.ideal.split.size", "big");
    // The value fails only when it is read, not when it is set.
    c.getSplitSizeMb();
  }

  @Test
  public void statisticsJsonRoundTrips() {
    // The negative byte must survive the trip through JSON text and back.
    Map<String, byte[]> stats = Collections.singletonMap("a,b", new byte[] {1, -2, 3});
    Map<String, byte[]> back = GsonUtils.fromJson(GsonUtils.toJson(stats));
    assertEquals(1, back.size());
    assertEquals(-2, back.get("a,b")[1]);
  }
}
