package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CompilerComponent;

import java.util.Map;

/**
 * <将任务结果回填到语法树>
 **/
public interface TaskRefiller extends CompilerComponent {
    /**
     * 用任务执行结果回填目标节点
     */
    void refill(SyntaxTreeNode expression, Map<String, Object> taskResults);
}
