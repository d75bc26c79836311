/*
 * A stage that consumes path events and produces data info records.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

public interface DataExplorer extends Consumer<PathEvent>, Producer<DataInfo> {

}
