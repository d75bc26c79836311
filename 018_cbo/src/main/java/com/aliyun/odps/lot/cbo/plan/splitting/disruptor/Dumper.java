/*
 * Marker type for a consumer of finished input splits.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

public interface Dumper extends Consumer<InputSplit> {
}
