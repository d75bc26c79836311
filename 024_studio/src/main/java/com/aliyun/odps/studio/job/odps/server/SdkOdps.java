package com.aliyun.odps.studio.job.odps.server;

import java.util.Map;

import com.aliyun.odps.Instance;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.task.SQLTask;
import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.OdpsUtil;
import com.aliyun.odps.studio.job.odps.InstancesEx;
import com.aliyun.odps.studio.job.odps.OdpsEx;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

/**
 * The service behind a studio project, for submitting and watching jobs: instances come back as
 * {@link SdkInstance}.
 */
public class SdkOdps extends OdpsWrapper implements OdpsEx {
    private final SdkInstances instances;

    public SdkOdps(StudioOdpsProject odpsProject) {
        // odps must be set before SdkInstances is built from it below; built earlier, the
        // instances would get no client.
        odps = OdpsUtil.getOdps(odpsProject.getProjectAccess(), false);
        setDefaultProject(odpsProject.getProjectName());
        instances = new SdkInstances(odps);
    }

    @Override
    public InstancesEx instances() {
        return instances;
    }

    @Override
    public int getJobPriority() {
        return OdpsUtil.getDefaultPriority(odps);
    }

    /**
     * The service's cost estimate of the query ("cost sql"), or null when it gives none.
     */
    @Override
    public String getSQLCost(String sql, Map<String, String> hints) {
        try {
            // Runs the query with "cost sql " put in front, as a task of the default project with
            // the given hints.
            Instance instance = SQLTask.run(odps, getDefaultProject(), "cost sql " + sql, hints, null);
            // Blocks until the task ends; a failed task throws OdpsException, which ends below as
            // a warning and null.
            instance.waitForSuccess();
            Map<String, String> results = instance.getTaskResults();
            // Only the first result value is returned, in the order of the map the service gives.
            return results.isEmpty() ? null : results.values().iterator().next();
        } catch (OdpsException e) {
            // Only OdpsException is caught here; runtime exceptions reach the caller.
            StudioManager.getInstance().getStudioLogger().warn(SdkOdps.class, "get sql cost failed", e);
            return null;
        }
    }

    /**
     * Sets a security (ACL) setting of the project, as "set key=value" run by its security manager.
     */
    @Override
    public OdpsEx setSecurityConfig(String securityConfig, String value) {
        try {
            // The setting is made on the default project.
            odps.projects().get(getDefaultProject()).getSecurityManager()
                .runQuery("set " + securityConfig + "=" + value, false);
        } catch (OdpsException e) {
            StudioManager.getInstance().getStudioLogger().warn(SdkOdps.class, "set security config failed", e);
            // Unlike getSQLCost, a failure is not hidden: it is logged and rethrown unchecked,
            // naming the key, because the method returns this for chaining and has no value that
            // can mean failure.
            throw new IllegalStateException("set security config failed: " + securityConfig, e);
        }
        return this;
    }
}
