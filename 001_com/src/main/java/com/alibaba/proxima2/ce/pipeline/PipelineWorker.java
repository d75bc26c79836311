package com.alibaba.proxima2.ce.pipeline;

import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;

/**
 * A single pipeline step; its outcome is read back from the PipelineContext, not returned.
 */
public interface PipelineWorker {

    /**
     * 应用pipeline可以接受的参数，执行结果存pipelineContext中
     * 
     * @param context pipeline 运行上下文
     * @throws ProximaCEException 执行失败时抛出
     */
    void apply(PipelineContext context) throws ProximaCEException;
}
