/*
 * Adds to the compiler-meta Odps interface access to instances, job priority, SQL cost, a security
 * setting and the endpoint.
 */
package com.aliyun.odps.studio.job.odps;

import com.aliyun.odps.compiler.meta.Odps;

import java.util.Map;

public interface OdpsEx extends Odps {

    InstancesEx instances();

    int getJobPriority();

    String getSQLCost(String sql, Map<String, String> hints);

    OdpsEx setSecurityConfig(String securityConfig, String projName);

    String getEndpoint();

}
