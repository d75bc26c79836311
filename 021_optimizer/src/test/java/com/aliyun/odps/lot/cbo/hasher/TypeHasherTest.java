/*
 * Checks that version names resolve case- and space-insensitively, with anything else falling back
 * to the default. It also checks that both versions hash equal keys alike and null to 0, that
 * legacy leaves ints unchanged, and that CombineHashVal depends on order and never goes negative.
 */
package com.aliyun.odps.lot.cbo.hasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import org.junit.Test;

public class TypeHasherTest {

  @Test
  public void versionsResolveAndSettingsFallBackToDefault() {
    // The name is trimmed and matched ignoring case.
    assertEquals(TypeHasher.getLegacyVersion(), TypeHasher.getVersion(" LEGACY "));
    assertEquals(TypeHasher.getDefaultVersion(), TypeHasher.getVersion(null));
    assertEquals(TypeHasher.getDefaultVersion(), TypeHasher.getVersion("no-such-version"));
  }

  @Test
  public void equalKeysLandInTheSameBucket() {
    for (String v : Arrays.asList(TypeHasher.getLegacyVersion(), TypeHasher.getDefaultVersion())) {
      OdpsHasher h = TypeHasher.getHasher("bigint", v);
      // Both give the same hash: the long 42 folds to (int)(42 ^ 0) = 42, the same input the int
      // 42 gives.
      assertEquals(h.hash(42), h.hash(42L));
      // stripTrailingZeros turns both values into the text "1.5" before hashing.
      assertEquals(h.hash(new BigDecimal("1.50")), h.hash(new BigDecimal("1.5")));
      assertEquals(0, h.hash((String) null));
    }
    OdpsHasher legacy = TypeHasher.getHasher("int", TypeHasher.getLegacyVersion());
    OdpsHasher mixed = TypeHasher.getHasher("int", TypeHasher.getDefaultVersion());
    // The legacy hasher applies no mixing, so an int hashes to itself.
    assertEquals(42, legacy.hash(42));
    assertNotEquals(legacy.hash(42), mixed.hash(42));
  }

  @Test
  public void combinedHashIsOrderSensitiveAndNeverNegative() {
    OdpsHasher h = TypeHasher.getHasher("string", TypeHasher.getDefaultVersion());
    // The combine is 31*first + second, so swapping the order gives a different value.
    long ab = TypeHasher.CombineHashVal(Arrays.asList(h.hash("a"), h.hash("b")));
    long ba = TypeHasher.CombineHashVal(Arrays.asList(h.hash("b"), h.hash("a")));
    assertNotEquals(ab, ba);
    for (int i = -1000; i < 1000; i++) {
      long c = TypeHasher.CombineHashVal(Arrays.asList(h.hash(i), h.hash((long) i * 7919)));
      // c >= 0 holds because CombineHashVal masks off the sign bit, so c % 16 is a bucket between
      // 0 and 15.
      assertTrue(c >= 0 && c % 16 < 16);
    }
  }
}
