/*
 * Declares a deprecated callback that executes an execution plan and reports its instance id.
 */
package com.aliyun.odps.sqltask.dependency.localrun;

import alsario.odps.pot.Pot;

@Deprecated
public interface LocalRunNotifiyEx {
    void execute(Pot.ExecutionPlan pot);
    String getInstanceId();
}
