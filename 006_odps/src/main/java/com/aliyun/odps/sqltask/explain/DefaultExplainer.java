/*
 * Renders the plan of a single data task as text, preferring the physical plan and falling back to
 * the logical one.
 */
package com.aliyun.odps.sqltask.explain;

import com.aliyun.odps.compiler.ExecutionPlan;
import com.aliyun.odps.compiler.OdpsDataTask;

public class DefaultExplainer implements Explainer {

    ExecutionPlan plan;

    public DefaultExplainer(OdpsDataTask dataTask) {
        plan = dataTask.getPhysicalPlan();
        if (plan == null) {
            plan = dataTask.getLogicalPlan();
        }
    }

    public String explain() {
        // When neither plan is available, the result is an empty string.
        if (plan == null) {
            return "";
        }
        return plan.explain(false, true);
    }

}
