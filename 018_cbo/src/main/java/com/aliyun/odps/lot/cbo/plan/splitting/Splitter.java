package com.aliyun.odps.lot.cbo.plan.splitting;

/**
 * A splitter which receives {@link DataInfo} instances and produce {@link InputSplit}
 */
public interface Splitter extends Consumer<DataInfo>, Producer<DataBlock[]> {

    /**
     * Forces to split and spill which {@link DataInfo} to {@link InputSplit} 
     * 
     * @param all is all or not
     */
    void spill(boolean all) throws InterruptedException;
}
