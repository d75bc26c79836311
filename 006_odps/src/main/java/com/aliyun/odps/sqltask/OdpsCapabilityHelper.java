/*
 * Builds the capability owner id for the current SQL task from global flags and the task context,
 * and reads the capability duration in hours from a global flag.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.GlobalDependencyFactory;
import com.aliyun.odps.sqltask.dependency.GlobalFlag;

public class OdpsCapabilityHelper {

    /**
     * Joins the parts with $, so project p and user u give p$u.
     */
    public static String generateReletiveId(String... args) {
        return String.join("$", args);
    }

    public static String generateSqlTaskReletiveId() {

        String capOwnerReletiveId = "Odps";

        Context context = Context.getInstance();
        GlobalFlag globalFlag = DependencyProvider.getDependencyFactory().getGlobalFlag();

        // The default id is Odps. With the differentiate flag on, it becomes project$user, or
        // project$user$empId when the embed flag is also on. The embed flag alone changes nothing.
        if (globalFlag
                .getBooleanValue("odps_executor_jobConf_differentiateCapOwner")) {
            if (globalFlag
                    .getBooleanValue("odps_executor_jobConf_embed_empid_into_cap_owner")) {
                capOwnerReletiveId =
                        generateReletiveId(context.getProjectName(), context.getUser(),
                                context.getTaskInfo().getEmpId());
            } else {
                capOwnerReletiveId = generateReletiveId(context.getProjectName(), context.getUser());
            }

        }

        return capOwnerReletiveId;
    }

    public static int getExpreHours() {
        GlobalDependencyFactory dependency = DependencyProvider.getDependencyFactory();
        return dependency.getGlobalFlag().getIntValue("odps_executor_job_capability_duration_h");
    }

}
