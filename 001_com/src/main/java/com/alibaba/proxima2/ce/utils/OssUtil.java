/*
 * Wraps an OSS client bound to one bucket so callers can manage "directories" inside it. The
 * constructor builds the client and creates the bucket if it does not exist yet, so later calls
 * can assume it is there. A directory is an object whose key ends in '/': createDirectory writes
 * an empty object under that key, and removeDirectory deletes every object under that prefix, one
 * listing page at a time. OSS request and client errors are rethrown as ProximaCEException with
 * OSS_RUNNING_ERROR. The single client is shared by all methods and is released by closeClient.
 */
package com.alibaba.proxima2.ce.utils;

import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.CreateBucketRequest;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.DeleteObjectsResult;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssUtil {

    private static final Logger log = LoggerFactory.getLogger(OssUtil.class);

    private String endpoint;
    private String accessKeyId;
    private String accessSecretId;
    private String bucketName;
    /**
     * Built once in the constructor and used by every method until closeClient shuts it down.
     */
    private OSS ossClient;

    public OssUtil(String endpoint, String accessKeyId, String accessSecretId,
                   String bucketName) throws ProximaCEException {
        this.endpoint = endpoint;
        this.accessKeyId = accessKeyId;
        this.accessSecretId = accessSecretId;
        this.bucketName = bucketName;
        this.ossClient = new OSSClientBuilder().build(this.endpoint, this.accessKeyId, this.accessSecretId);
        // doesBucketExist runs outside any try block, so its errors are not converted to
        // ProximaCEException, unlike the errors from createBucket.
        if (!this.ossClient.doesBucketExist(this.bucketName)) {
            this.createBucket(this.bucketName);
        }
    }

    /**
     * Uses the bucketName argument rather than the field, so it can create any bucket. The two
     * catch blocks differ only in the message tag, which tells a server-side request error from a
     * client-side one.
     */
    public void createBucket(String bucketName) throws ProximaCEException {
        try {
            CreateBucketRequest createBucketRequest = new CreateBucketRequest(bucketName);
            this.ossClient.createBucket(createBucketRequest);
        } catch (OSSException oe) {
            throw new ProximaCEException(ErrorCode.OSS_RUNNING_ERROR, String.format("创建 oss bucket %s 异常, request error, error msg: %s", bucketName, oe.getErrorMessage()));
        } catch (ClientException ce) {
            throw new ProximaCEException(ErrorCode.OSS_RUNNING_ERROR, String.format("创建 oss bucket %s 异常, client error, error msg: %s", bucketName, ce.getErrorMessage()));
        }
    }

    public void createDirectory(String ossDir) throws ProximaCEException {
        String dirObjectName = ossDir;
        // Normalizes the key to end in '/', so "idx/v1" becomes "idx/v1/" and "idx/v1/" is left as
        // is. An empty ossDir has no last character, and charAt throws
        // StringIndexOutOfBoundsException.
        if (ossDir.charAt(ossDir.length() - 1) != '/') {
            dirObjectName = String.format("%s/", ossDir);
        }

        try {
            String content = "";
            // A zero-length body under the slash-terminated key makes the directory marker object.
            PutObjectRequest putObjectRequest = new PutObjectRequest(this.bucketName, dirObjectName, new ByteArrayInputStream(content.getBytes()));
            this.ossClient.putObject(putObjectRequest);
        } catch (OSSException oe) {
            throw new ProximaCEException(ErrorCode.OSS_RUNNING_ERROR, String.format("创建 oss 目录 %s 异常, request error, error msg: %s", dirObjectName, oe.getErrorMessage()));
        } catch (ClientException ce) {
            throw new ProximaCEException(ErrorCode.OSS_RUNNING_ERROR, String.format("创建 oss 目录 %s 异常, client error, error msg: %s", dirObjectName, ce.getErrorMessage()));
        }
    }

    public void removeDirectory(String ossDir) throws ProximaCEException {
        String prefix = ossDir;
        // The trailing slash keeps the prefix from matching sibling names: for "logs" the prefix
        // "logs/" matches "logs/a" but not "logs2/a". The marker key "logs/" also matches, so the
        // directory object itself is deleted too.
        if (ossDir.charAt(ossDir.length() - 1) != '/') {
            prefix = String.format("%s/", ossDir);
        }

        try {
            String nextMarker = null;
            ObjectListing objectListing = null;
            // Pages through the listing. The first request has a null marker and starts from the
            // beginning. Each later request starts after the marker returned by the previous page.
            // The loop ends once a page reports it is not truncated.
            do {
                ListObjectsRequest listObjectsRequest = new ListObjectsRequest(this.bucketName).withPrefix(prefix).withMarker(nextMarker);
                objectListing = this.ossClient.listObjects(listObjectsRequest);
                // An empty page sends no delete request and only moves on to the next marker.
                if (objectListing.getObjectSummaries().size() > 0) {
                    List<String> keys = new ArrayList<>();
                    for (OSSObjectSummary s : objectListing.getObjectSummaries()) {
                        keys.add(s.getKey());
                    }

                    // Deletes all keys of the current page in one batch request. The "url"
                    // encoding type makes the deleted keys come back URL-encoded, which is why
                    // they are decoded with UTF-8 below.
                    DeleteObjectsRequest deleteObjectsRequest = new DeleteObjectsRequest(this.bucketName).withKeys(keys).withEncodingType("url");
                    DeleteObjectsResult deleteObjectsResult = this.ossClient.deleteObjects(deleteObjectsRequest);
                    List<String> deletedObjects = deleteObjectsResult.getDeletedObjects();
                    try {
                        for (String obj : deletedObjects) {
                            URLDecoder.decode(obj, "UTF-8");
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new ProximaCEException(ErrorCode.OSS_RUNNING_ERROR, String.format("删除 oss 目录 %s 下对象异常, delete unsupported, error msg: %s", ossDir, e.getMessage()));
                    }
                }
                nextMarker = objectListing.getNextMarker();
            } while (objectListing.isTruncated());
        } catch (OSSException oe) {
            throw new ProximaCEException(ErrorCode.OSS_RUNNING_ERROR, String.format("删除 oss 目录 %s 异常, request error, error msg: %s", ossDir, oe.getErrorMessage()));
        } catch (ClientException ce) {
            throw new ProximaCEException(ErrorCode.OSS_RUNNING_ERROR, String.format("删除 oss 目录 %s 异常, client error, error msg: %s", ossDir, ce.getErrorMessage()));
        }
    }

    /**
     * The null check makes this a no-op when no client is held.
     */
    public void closeClient() {
        if (this.ossClient != null) {
            this.ossClient.shutdown();
        }
    }
}
