/*
 * Chooses the splitter for a scheme: MEMORY gets CacheStreamableSplitter, and every other scheme
 * gets a plain StreamableSplitter.
 */
package com.aliyun.odps.lot.cbo.plan.splitting;

/**
 * A factory producing streamable splitters
 *
 */
public class SplitterFactory {
  public static StreamableSplitter getStreamableSplitter(DataSourceDesc.Scheme scheme, SplitterContext ctx) {
    if (scheme.equals(DataSourceDesc.Scheme.MEMORY)) {
      return new CacheStreamableSplitter(ctx);
    }
    return new StreamableSplitter(ctx);
  }
}
