/*
 * Stand-in for the object storage client built from an endpoint and credentials; it reads and
 * writes the local folder of LocalOSSClient (the credentials are not checked).
 */
package com.aliyun.oss;

import com.aliyun.oss.common.auth.DefaultCredentialProvider;

public class OSSClient extends LocalOSSClient {

  public OSSClient(String endpoint, DefaultCredentialProvider credentialProvider,
                   ClientConfiguration config) {
    super(endpoint);
  }
}
