/*
 * Checks how parseTableInfo splits a table reference: spaces around it are trimmed, a bare name
 * has no project, one dot splits project from table, and three parts throw a RuntimeException
 * whose message quotes the input.
 */
package com.aliyun.odps.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.aliyun.odps.data.TableInfo;

import org.junit.Test;

public class TableInputFormatUtilsTest {

  @Test
  public void parsesTableAndProjectTable() {
    TableInfo t = TableInputFormatUtils.parseTableInfo(" t1 ");
    assertNull(t.getProjectName());
    assertEquals("t1", t.getTableName());
    TableInfo pt = TableInputFormatUtils.parseTableInfo("proj.t2");
    assertEquals("proj", pt.getProjectName());
    assertEquals("t2", pt.getTableName());
  }

  @Test
  public void refusesMoreThanTwoParts() {
    try {
      TableInputFormatUtils.parseTableInfo("a.b.c");
      fail();
    } catch (RuntimeException e) {
      assertEquals("TableName Invalid: a.b.c", e.getMessage());
    }
  }
}
