/*
 * Checks how statistic definitions are parsed from JSON and how over-long values are handled:
 * jsonToDef builds a StatisticDef or rejects its input, and checkStatisticValue is run on the same
 * twenty-element JSON array string under two statistics, once under topk and once under
 * column_sum.
 */
package com.aliyun.odps.sqltask.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class StatisticRulesTest {

  @Test
  public void defsFromJson() throws Exception {
    // The name is given padded and in mixed case, yet the assertions expect "topk", so the lookup
    // trims and lower-cases it.
    StatisticDef def = StatisticUtils.jsonToDef(new JSONObject("{\"id\":3,\"name\":\" TopK \",\"expr\":\"c1\"}"));
    assertEquals(3, def.getId());
    assertEquals("topk", def.getStatistic().getName());
    // Without an expr field jsonToDef returns null rather than throwing.
    assertNull(StatisticUtils.jsonToDef(new JSONObject("{\"id\":4,\"name\":\"topk\"}")));
    try {
      // An unknown statistic name throws a RuntimeException whose message names it.
      StatisticUtils.jsonToDef(new JSONObject("{\"id\":5,\"name\":\"median\",\"expr\":\"c1\"}"));
      fail();
    } catch (RuntimeException e) {
      assertEquals("invalid statistic: median", e.getMessage());
    }
  }

  @Test
  public void longValuesAreCutOnlyForTopk() throws Exception {
    JSONArray topk = new JSONArray();
    for (int i = 0; i < 20; i++) {
      topk.put(new JSONObject().put("value" + i, i));
    }
    // Under topk the value is cut in place: the kept array is shorter than twenty but not empty,
    // and it still starts with the first element.
    StatisticValue topkValue = new StatisticValue(
        new StatisticDef(1, StatisticUtils.getStatistic("topk"), "c1", null), topk.toString());
    StatisticCheck.checkStatisticValue(topkValue);
    JSONArray kept = new JSONArray(topkValue.getValue());
    assertTrue(kept.length() > 0 && kept.length() < 20);
    assertEquals(topk.getJSONObject(0).toString(), kept.getJSONObject(0).toString());

    StatisticValue sum = new StatisticValue(
        new StatisticDef(2, StatisticUtils.getStatistic("column_sum"), "c2", null), topk.toString());
    // The same twenty-element string under column_sum is not cut but rejected with the
    // length-exceeded message.
    try {
      StatisticCheck.checkStatisticValue(sum);
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().startsWith("ODPS-0130041:Statistics exception - length of value exceed"));
    }
  }
}
