/* Stand-in for the service SDK's Cupid job submission helper; the repo names it only for its logger. */
package com.aliyun.odps.cupid.requestcupid;

public class SubmitJobUtil {

  private SubmitJobUtil() {
  }
}
