package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

/**
 * consume data from upstream producer
 * 
 */
public interface Consumer<T> {

    /**
     * process in consume in (in)?ward processing stages
     * 
     * @throws Exception
     */
    public void consume(T t) throws Exception;

}
