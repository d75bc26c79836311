/*
 * Checks whether a named package exists on a cluster and caches the yes/no answer per cluster and
 * package. isPackageExist goes through the cache to isPackageExistFromPMRun. That method first
 * writes a fresh capability file into the plan scratch directory, then runs an external metadata
 * command that points at that file. A lazily created singleton holds only a logger.
 */
package com.aliyun.odps.sqltask;

import com.aliyun.odps.compiler.util.IOUtil;
import com.aliyun.odps.sqltask.cache.CacheExecutor;
import com.aliyun.odps.sqltask.cache.CacheType;
import com.aliyun.odps.sqltask.cache.GlobalCacheForTenMinutes;
import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.ScratchDirManager;
import com.aliyun.odps.sqltask.logging.Logger;
import com.aliyun.odps.sqltask.logging.SqlTaskLogger;
import com.aliyun.odps.sqltask.project.ClusterInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;

public class FlightingPackageManager {
  private static FlightingPackageManager instance;
  private static final String PACKAGE_CAPABILITY_FILENAME = "packageCapability";

  private Logger logger = SqlTaskLogger.getLogger();

  private FlightingPackageManager() {
  }

  public static FlightingPackageManager getInstance() {
    if (instance == null) {
      synchronized (FlightingPackageManager.class) {
        if (instance == null) {
          instance = new FlightingPackageManager();
        }
      }
    }
    return instance;
  }

  /**
   * Obtains a capability for the cluster, writes it to RESOURCES/packageCapability under the plan
   * scratch directory, and returns the file's absolute path. A write failure becomes
   * OdpsSqlTaskException.
   */
  private String generatePackageCapability(String clusterName, String jobName, ScratchDirManager scratchDirManager) {
    String reletiveId = OdpsCapabilityHelper.generateReletiveId("", "Odps", "SQL", jobName);
    int expireInHours = OdpsCapabilityHelper.getExpreHours();
    String packageCapability = DependencyProvider.getDependencyFactory().getShenshuClient()
        .getPackageMetaCapabilityForSingleCluster(clusterName, expireInHours, reletiveId);

    final String packageCapabilityPath = Paths.get(scratchDirManager.getPlanScratchDir(),
        "RESOURCES", PACKAGE_CAPABILITY_FILENAME).toFile().getAbsolutePath();

    try {
      IOUtil.writeFullText(new File(packageCapabilityPath), packageCapability);
    } catch (IOException e) {
      throw new OdpsSqlTaskException(e);
    }

    return packageCapabilityPath;
  }

  public boolean isPackageExist(String clusterName, String packageName, ScratchDirManager scratchDirManager) {
    // The cache key is clusterName.packageName; the loader runs the shell check only when the
    // cache has no answer for that key.
    return CacheExecutor.get(
        GlobalCacheForTenMinutes.getInstance(),
        String.join(".", clusterName, packageName),
        CacheType.PACKAGE,
        () -> isPackageExistFromPMRun(clusterName, packageName, scratchDirManager)
    );
  }

  private boolean isPackageExistFromPMRun(String clusterName, String packageName, ScratchDirManager scratchDirManager) {
    // Uses the task id as the job name in the capability.
    String capFile = generatePackageCapability(clusterName, Context.getInstance().getTaskId(), scratchDirManager);
    String cmd = "/alsario/deploy_agent/pm_run -pm " +
        quoteShellArgument(ClusterInfo.getNuwaAddress(clusterName)) + " " +
        "GetMeta " + quoteShellArgument("package://" + packageName) + " " +
        "--CapabilityFile=" + quoteShellArgument(capFile);
    logger.info("Run get package meta cmd", cmd);
    ShellExecutor.Result ret = ShellExecutor.executeShellCommand(cmd);
    // A nonzero exit code counts as the package being absent, and the full result is logged.
    if (ret.retCode != 0) {
      logger.warning("result", JsonHelper.create().toJson(ret));
    }
    return ret.retCode == 0;
  }

  /**
   * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
   * quote, reopen), so the shell sees one literal word. A null value becomes the text null.
   */
  private static String quoteShellArgument(String value) {
    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
  }
}
