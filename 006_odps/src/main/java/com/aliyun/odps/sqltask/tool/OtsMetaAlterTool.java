/*
 * Command-line tool that writes or clears the encoded private key in the service meta store. It
 * installs a mock dependency factory and puts the store's host, credentials and table name from
 * the arguments into the file-based global flag. It then attaches the store client to the factory.
 * Finally it stores args[4] as the key, or an empty string when args[4] is "rollback".
 */
package com.aliyun.odps.sqltask.tool;

import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.dependency.DependencyProvider;
import com.aliyun.odps.sqltask.dependency.FileGlobalFlag;
import com.aliyun.odps.sqltask.dependency.MockDependencyFactory;
import com.aliyun.odps.sqltask.dependency.OTSProvider;
import com.aliyun.odps.sqltask.project.ServiceMetaManagerCacheImpl;

public class OtsMetaAlterTool {

  public static void main(String[] args) {
    MockDependencyFactory dependencyFactory = new MockDependencyFactory();
    // setting the factory starts the provider (mock mode) that the global flag is read from
    Context.getInstance().setDependencyFactory(dependencyFactory);
    // The cast assumes the mock factory's global flag is a FileGlobalFlag.
    FileGlobalFlag globalFlag = (FileGlobalFlag) DependencyProvider.getDependencyFactory()
        .getGlobalFlag();

    // Five arguments are expected: access key id, secret, table name, endpoint, then the key or
    // the word rollback. Fewer throws ArrayIndexOutOfBoundsException.
    String accessKeyId = args[0];
    String accessKeySecret = args[1];
    String otsTable = args[2];
    String endpoint = args[3];
    String key = null;

    if (!args[4].equals("rollback")) {
      key = args[4];
    }

    globalFlag.addValue("odps_g_ots_host", endpoint);
    globalFlag.addValue("odps_g_ots_accessId", accessKeyId);
    globalFlag.addValue("odps_g_ots_accessKey", accessKeySecret);
    globalFlag.addValue("odps_g_ots_tableName", otsTable);

    // The client is fetched here, after all four flag values have been added.
    dependencyFactory.setOts(OTSProvider.getInstance().getOts());

    if (key != null) {
      ServiceMetaManagerCacheImpl.getInstance().putEncodedPrivateKey(key);
    } else {
      ServiceMetaManagerCacheImpl.getInstance().putEncodedPrivateKey("");
    }
  }
}
