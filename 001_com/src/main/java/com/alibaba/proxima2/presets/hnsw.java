/*
 * JavaCPP preset for the hnsw headers. map keeps listed native names out of the generated
 * bindings. init runs when the preset's classes are loaded; on Linux with library loading enabled,
 * it reads /proc/cpuinfo and adds an AVX2-specific resource to the preload list if the text
 * contains avx2. The peer classes inherit this preset through @Properties.
 */
package com.alibaba.proxima2.presets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Logger;

import org.bytedeco.javacpp.ClassProperties;
import org.bytedeco.javacpp.LoadEnabled;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.annotation.NoException;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.Info;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

/**
 * Generated peers go to target, free functions go to the global class, and the proxima preset's
 * settings are inherited.
 */
@Properties(
    inherit = proxima.class,
    target = "com.alibaba.proxima2.core.hnsw",
    global = "com.alibaba.proxima2.core.global.hnsw",
    value = {@Platform(include = {"proxima2/hnsw/hnsw_entity.h",
        "proxima2/hnsw/hnsw_searcher_entity.h"})})
@NoException
public class hnsw implements InfoMapper, LoadEnabled {
  private final Logger log = Logger.getLogger(getClass().getName());

  @Override
  public void map(InfoMap infoMap) {
    // Each skipped name is left out of the generated Java, so none of these types or methods has a
    // peer.
    infoMap.put(new Info("proxima2::hnsw::HnswEntity::update_neighbors").skip());
    infoMap.put(new Info("proxima2::hnsw::HnswEntity::dump").skip());
    infoMap.put(new Info("proxima2::hnsw::HnswHeader").skip());
    infoMap.put(new Info("proxima2::hnsw::GraphHeader").skip());
    infoMap.put(new Info("proxima2::hnsw::HNSWHeader").skip());
    infoMap.put(new Info("proxima2::hnsw::NeighborsHeader").skip());
    infoMap.put(new Info("proxima2::hnsw::GraphNeighborMeta").skip());
    infoMap.put(new Info("proxima2::hnsw::HnswNeighborMeta").skip());
    infoMap.put(new Info("proxima2::hnsw::DistCalculator").skip());
  }

  @Override
  public void init(ClassProperties properties) {
    String platform = properties.getProperty("platform");
    // This is the live preload list from properties, so adding to it changes what Loader preloads.
    List<String> resources = properties.get("platform.preloadresource");

    // Skips detection when libraries are not being loaded or the platform is not Linux, the only
    // case where /proc/cpuinfo is read.
    if (!Loader.isLoadLibraries() || !platform.startsWith("linux")) {
      return;
    }

    boolean hasAvx2 = false;

    try {
      // A plain substring test over the whole file, so any line mentioning avx2 counts.
      String content = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo")));
      hasAvx2 = content.contains("avx2");
    } catch (IOException e) {
      log.warning("Read /proc/cpuinfo failed, use proxima default so:" + e);
      return;
    }

    // The extra resource is added alongside the existing list, not in place of it.
    if (hasAvx2) {
      // Preload the AVX2-optimized build as well
      resources.add("com/alibaba/proxima2/arch-broadwell");
      log.fine("use broadwell");
    } else {
      log.fine("use default");
    }
  }
}
