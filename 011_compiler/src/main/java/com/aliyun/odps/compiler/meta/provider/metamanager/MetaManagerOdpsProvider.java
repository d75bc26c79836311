/*
 * Builds a MetaManagerOdps from properties. It copies them into a MetaConf, fixes the meta mode
 * (SERVER if unset) and chooses the scratch directory based on that mode.
 */
package com.aliyun.odps.compiler.meta.provider.metamanager;

import com.aliyun.odps.compiler.meta.Odps;
import com.aliyun.odps.compiler.meta.OdpsProvider;
import com.aliyun.odps.meta.client.MetaConf;

import java.util.Properties;

public class MetaManagerOdpsProvider implements OdpsProvider {

  static final String META_SERVICE_SCRATCH_DIR = "metaservice.scratchdir";

  @Override
  public Odps createOdps(Properties props) {
    MetaConf conf = new MetaConf(props);
    String metaMode = props.getProperty(MetaConf.ConfVar.META_MODE.name, "SERVER");
    conf.setProperty(MetaConf.ConfVar.META_MODE.name, metaMode);
    String scratchDir;
    // In SERVER mode the scratch directory comes from metaservice.scratchdir, and any other mode
    // uses ".". A missing property in SERVER mode passes null on, which the MetaManagerOdps
    // assertion rejects when assertions are enabled.
    if ("SERVER".equals(metaMode)) {
      scratchDir = props.getProperty(META_SERVICE_SCRATCH_DIR);
    } else {
      scratchDir = ".";
    }
    conf.setVar(MetaConf.ConfVar.META_SCATCHDIR, scratchDir);
    return new MetaManagerOdps(conf, scratchDir);
  }
}
