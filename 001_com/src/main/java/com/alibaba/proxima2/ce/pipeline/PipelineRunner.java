package com.alibaba.proxima2.ce.pipeline;

import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;

/**
 * pipeline 执行逻辑接口 <br>
 */
public abstract class PipelineRunner {

    /**
     * Called once by PipelineExecutor's constructor before any run().
     */
    public abstract void setup();

    /**
     * 执行pipeline 中指定workerType的逻辑。 <br>
     * 
     * @param context pipeline 运行上下文
     * @param workerType 要执行的 worker 类型
     * @throws ProximaCEException 执行失败时抛出
     */
    public abstract void run(PipelineContext context, WorkerType workerType) throws ProximaCEException;

}
