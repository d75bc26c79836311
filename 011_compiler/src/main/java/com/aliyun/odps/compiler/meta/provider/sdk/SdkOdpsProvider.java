/*
 * Builds an SdkOdps from a Properties object that supplies credentials, endpoint, default project,
 * scratch directory and optional REST client limits. Missing or non-positive limits leave the
 * client's own settings in place.
 */
package com.aliyun.odps.compiler.meta.provider.sdk;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.AliyunAccount;
import com.aliyun.odps.compiler.meta.OdpsProvider;
import com.aliyun.odps.compiler.util.NumberUtil;

import java.util.Properties;

public class SdkOdpsProvider implements OdpsProvider {
  @Override
  public SdkOdps createOdps(Properties props) {
    String accessId = props.getProperty("access_id");
    String accessKey = props.getProperty("access_key");
    String endPoint = props.getProperty("end_point");
    String project = props.getProperty("project_name");
    String scratchDir = props.getProperty("scratch_dir");
    if (scratchDir == null) {
      // Without a "scratch_dir" property, the JVM temporary directory is used.
      scratchDir = System.getProperty("java.io.tmpdir");
    }

	Integer connectTimeout = NumberUtil.tryParseInteger(props.getProperty("odps_connect_timeout"));
	Integer readTimeout = NumberUtil.tryParseInteger(props.getProperty("odps_read_timeout"));
	Integer retryTimes = NumberUtil.tryParseInteger(props.getProperty("odps_retry_times"));

    Account account = new AliyunAccount(accessId, accessKey);
    Odps odps = new Odps(account);
    // Each limit is applied only when it parsed to a value greater than zero; a value of 0 or
    // below keeps the client default.
    if (null != connectTimeout && connectTimeout > 0) {
      odps.getRestClient().setConnectTimeout(connectTimeout);
    }
    if (null != readTimeout && readTimeout > 0) {
      odps.getRestClient().setReadTimeout(readTimeout);
    }
    if (null != retryTimes && retryTimes > 0) {
      odps.getRestClient().setRetryTimes(retryTimes);
    }

    // The "end_point" property is required, because the next line calls equalsIgnoreCase on it.
    odps.setEndpoint(endPoint);
    // The log view host is set only when the endpoint equals this one exact string, compared
    // without regard to case.
    if (endPoint.equalsIgnoreCase("http://service.odps.aliyun.com/api")) {
      odps.setLogViewHost("http://logview.odps.aliyun.com");
    }
    odps.setDefaultProject(project);
    return new SdkOdps(odps, scratchDir);
  }
}
