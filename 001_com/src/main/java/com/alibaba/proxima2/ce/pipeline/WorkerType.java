package com.alibaba.proxima2.ce.pipeline;

import java.io.Serializable;

/**
 * 标注 worker 类型 <br>
 */
public enum WorkerType implements Serializable {
    /**
     * Constant names are used by the switch in WorkerFactory; the declaration order here is not
     * the execution order, which is set by the caller of PipelineExecutor.execute.
     */
    TmpTableWorker, // 检查并创建临时表 & 更新pipelineContext
    SegmentationWorker, // 检查分段结果，若没完成则执行切片 & 更新pipelineContext
    KmeansGraphWorker, // 检查是否生成中心点 & 若没有，则采样并生成中心点 & 更新pipelineContext
    BuildJobWorker, // 检查build 否则 提交build
    SeekJobWorker, // 检查seek 完成 否则 提交seek
    TmpResultJoinWorker, // 检查join 完成 否则提交join
    CleanUpWorker, // 清除 中间数据
    RecallWorker, // cr、fr 计算
    CategoryPrepareWorker, // 统计各个category下数据量大小，根据大小将其分为大数据量（需要切片的）和小数据量的（不需要切片）
    SmallCategoryBuildSeek, // 将小数据量的category数据进行合并，并进行build
    CategoryFinishWorker // 对于build后的索引文件和本地文件进行合并，作为最终的搜索基库
}
