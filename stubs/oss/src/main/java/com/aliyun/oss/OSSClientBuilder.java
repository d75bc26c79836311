/* Stand-in for the object storage client builder: the client keeps buckets in a local directory. */
package com.aliyun.oss;

public class OSSClientBuilder {

  /**
   * Endpoint and keys are ignored here; the SDK's client sends requests signed with them to the
   * endpoint.
   */
  public OSS build(String endpoint, String accessKeyId, String secretAccessKey) {
    return new LocalOSSClient(endpoint);
  }
}
