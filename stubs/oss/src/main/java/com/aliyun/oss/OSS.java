/* Stand-in for the object storage client interface: only the calls 001's OssUtil makes. */
package com.aliyun.oss;

import com.aliyun.oss.model.Bucket;
import com.aliyun.oss.model.CreateBucketRequest;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.DeleteObjectsResult;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;

public interface OSS {

  boolean doesBucketExist(String bucketName) throws OSSException, ClientException;

  Bucket createBucket(CreateBucketRequest request) throws OSSException, ClientException;

  PutObjectResult putObject(PutObjectRequest request) throws OSSException, ClientException;

  ObjectListing listObjects(ListObjectsRequest request) throws OSSException, ClientException;

  DeleteObjectsResult deleteObjects(DeleteObjectsRequest request) throws OSSException, ClientException;

  void shutdown();
}
