/*
 * Builds an Odps through OdpsFactory with the meta-manager provider in OFFLINE mode, fed from a
 * preloaded JSON dump. It checks the project, table and partition lookups it serves, and that
 * lookups still work after close.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsFactory;
import com.aliyun.odps.compiler.meta.Partition;
import com.aliyun.odps.compiler.meta.Project;
import com.aliyun.odps.compiler.meta.Table;
import com.aliyun.odps.compiler.type.PrimitiveTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * The meta-manager provider over the metadata dump that the metadata layer ships for its offline
 * mode.
 */
public class MetaManagerOdpsProviderTest {

  @Test
  public void providerLoadedByNameServesProjectsTablesAndPartitions() {
    Properties props = new Properties();
    props.setProperty("odps_meta_provider", "meta-manager");
    props.setProperty("meta.mode", "OFFLINE");
    // The dump is expected to hold a project demo with tables users and orders, and partitions
    // ds=20240101 and ds=20240102 on orders.
    props.setProperty("meta.metastore.preload.file", "meta/offline/demo.json");
    props.setProperty("metaservice.running.cluster", "local");
    Odps odps = OdpsFactory.create(props);
    // The factory picks the implementation from odps_meta_provider, and meta-manager yields
    // MetaManagerOdps.
    assertTrue(odps instanceof MetaManagerOdps);

    // project names ignore case, and a project is wrapped once
    Project demo = odps.getProjects().get("DEMO");
    assertSame(demo, odps.getProjects().get("demo"));
    Table users = demo.getTables().get("users");
    assertTrue(users instanceof MetaManagerTable);
    assertEquals(PrimitiveTypes.BIGINT, users.getSchema().getColumns().get(0).getType());
    assertEquals("name", users.getSchema().getColumns().get(1).getName());
    assertNull(demo.getTables().get("nope"));

    List<String> parts = new ArrayList<>();
    for (Partition p : demo.getTables().get("orders").getPartitions()) {
      parts.add(p.getPartSpecStr());
    }
    // Sorted first, so the check does not depend on the order in which partitions come back.
    parts.sort(null);
    assertEquals("[ds=20240101, ds=20240102]", parts.toString());

    // closed metadata is opened again on the next lookup
    odps.close();
    // The full chain from project to table must resolve again after close and reach the same users
    // table.
    assertEquals("users", odps.getProjects().get("demo").getTables().get("users").getName());
  }
}
