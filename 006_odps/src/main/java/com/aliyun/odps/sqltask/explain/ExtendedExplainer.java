/*
 * Produces the plain explain text of a task, followed by the plans of the task and all its
 * dependencies, collected once in the constructor.
 */
package com.aliyun.odps.sqltask.explain;

import com.aliyun.odps.compiler.DataTask;
import com.aliyun.odps.compiler.ExecutionPlan;
import com.aliyun.odps.compiler.OdpsDataTask;

import java.util.List;

public class ExtendedExplainer implements Explainer {

    Explainer innerExplainer;

    public ExtendedExplainer(OdpsDataTask dataTask) {
        innerExplainer = new DefaultExplainer(dataTask);
        explain0(dataTask);
        // When no task has a plan, a fixed message is stored so the extended part is never empty.
        if (explainResult.length() == 0) {
            explainResult.append("No pot in compiler response.");
        }
    }

    /**
     * Visits dependencies before the task itself, so deeper dependencies appear earlier in the
     * text and the root task's plan comes last.
     */
    void explain0(DataTask dataTask) {
        List<? extends DataTask> dependencies = dataTask.getDependencies();
        if (dependencies != null && !dependencies.isEmpty()) {
            for (DataTask dependency : dependencies) {
                explain0(dependency);
            }
        }
        ExecutionPlan taskPlan = dataTask.getPhysicalPlan();
        if (taskPlan == null) {
            taskPlan = dataTask.getLogicalPlan();
        }
        if (taskPlan != null) {
            explainResult.append("\n\n").append(taskPlan.explain(true, true));
        }
    }

    /**
     * Declared below the constructor, but field initializers run before the constructor body, so
     * it exists when explain0 appends to it.
     */
    StringBuilder explainResult = new StringBuilder();

    @Override
    public String explain() {
        return innerExplainer.explain() + "\n\n" + explainResult.toString();
    }
}
