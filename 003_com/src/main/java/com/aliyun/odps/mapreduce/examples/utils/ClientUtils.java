/*
 * Points a table resource at the named table by overwriting it, and creates it only when the
 * service reports the error code NoSuchObject; any other ODPS error is rethrown to the caller.
 */
package com.aliyun.odps.mapreduce.examples.utils;

import com.aliyun.openservices.ClientException;
import com.aliyun.openservices.odps.ODPSException;
import com.aliyun.openservices.odps.SaveOption;
import com.aliyun.openservices.odps.resources.Resource;

public class ClientUtils {
  public static void updateTableResource(Resource resource, String tableName)
      throws ODPSException, ClientException {
    try {
      resource.fromTable(tableName, null, SaveOption.OVERWRITE);
    } catch (ODPSException e) {
      if (e.getErrorCode().trim().equals("NoSuchObject")) {
        resource.fromTable(tableName, null, SaveOption.CREATE_NEW);
      } else {
        throw e;
      }
    }
  }
}
