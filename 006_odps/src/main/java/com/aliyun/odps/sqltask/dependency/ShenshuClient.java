/*
 * Declares calls that get capability strings at a given nuwa address for storage paths, cluster
 * homes, package metadata and user-defined resources. Each call takes a bit mask of permissions. A
 * static helper trims a path to its parent directory.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.sqltask.OdpsSqlTaskException;

import java.util.Collection;
import java.util.Map;

public interface ShenshuClient {
  int PERMISSION_NONE = 0;

  /**
   * The Pangu, Fuxi package and Fuxi execute flags reuse bits 1 and 2, so a mask only has meaning
   * for the method it is passed to. Each ROOT value is 3. PERMISSION_ALL is -1, which has every
   * bit set in two's complement.
   */
  int PANGU_READ = 1 << 0;

  int PANGU_WRITE = 1 << 1;

  int PANGU_ROOT = PANGU_READ | PANGU_WRITE;


  int FUXI_PACKAGE_READ = 1 << 0;

  int FUXI_PACKAGE_WRITE = 1 << 1;

  int FUXI_PACKAGE_ROOT = FUXI_PACKAGE_READ | FUXI_PACKAGE_WRITE;


  int FUXI_EXECUTE_READ = 1 << 0;

  int FUXI_EXECUTE_WRITE = 1 << 1;

  int FUXI_EXECUTE_ROOT = FUXI_EXECUTE_READ | FUXI_EXECUTE_WRITE;

  int FUXI_EXECUTE_SYS = 1 << 2;


  /**
   * nuwa public 包和 xml 替换属性的权限
   */
  int NUWA_WRITE = 1 << 0;


  /**
   * 集群完全权限
   */
  int PERMISSION_ALL = -1;


  /**
   * 获取盘古路径权限
   */
  String getPanguPathsCapability(Map<String, Integer> panguPaths, int perm, String nuwaAddr);


  /**
   * 获取集群权限
   */
  String getClusterHomeCapability(Collection<String> cluster, int perm, String nuwaAddr);


  /**
   * 获取某个集群读元信息的权限
   */
  String getPackageMetaCapabilityForSingleCluster(String cluster, int perm, String nuwaAddr);


  /**
   * 用户自定义资源 nuwa pub/xml 路径权限
   */
  String getUserDefinedCapability(String userId, Map<String, Integer> paths, int perm,
                                  String nuwaAddr);


  static String getParentDir(String s) {
    // Example: "/a/b/c" gives "/a/b/", and "/a/b/" skips its trailing slash to give "/a/"; "abc"
    // and "/" have no usable slash and throw.
    int pos = s.endsWith("/") ? s.lastIndexOf("/", s.length() - 2) : s.lastIndexOf("/");
    if (pos == -1) {
      throw new OdpsSqlTaskException("invalid parameter, " + s);
    }

    return s.substring(0, pos + 1);
  }
}
