/*
 * Stand-in for the object storage service behind the client: a bucket is a folder of the directory named by the
 * system property oss.local.root (default oss-standin in the temp folder); each object is one file in it, named by
 * its URL-encoded key, so keys with '/' (directories end in '/') stay flat and list in key order.
 */
package com.aliyun.oss;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.aliyun.oss.model.Bucket;
import com.aliyun.oss.model.CreateBucketRequest;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.DeleteObjectsResult;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;

class LocalOSSClient implements OSS {

  private static final int MAX_KEYS = 100;

  private final Path root;

  /**
   * The endpoint argument is ignored in this stub, which works on the local folder, unlike the
   * real client, which sends every request to that endpoint.
   */
  LocalOSSClient(String endpoint) {
    root = Paths.get(System.getProperty("oss.local.root",
        Paths.get(System.getProperty("java.io.tmpdir"), "oss-standin").toString()));
  }

  private Path bucket(String name) {
    Path dir = root.resolve(name);
    if (!Files.isDirectory(dir)) {
      throw new OSSException("NoSuchBucket: " + name);
    }
    return dir;
  }

  private static String fileName(String key) {
    return URLEncoder.encode(key, StandardCharsets.UTF_8);
  }

  @Override
  public boolean doesBucketExist(String bucketName) {
    return Files.isDirectory(root.resolve(bucketName));
  }

  @Override
  public Bucket createBucket(CreateBucketRequest request) {
    try {
      Files.createDirectories(root.resolve(request.getBucketName()));
    } catch (IOException e) {
      throw new ClientException(e.getMessage(), e);
    }
    return new Bucket(request.getBucketName());
  }

  @Override
  public PutObjectResult putObject(PutObjectRequest request) {
    try (InputStream in = request.getInputStream()) {
      Files.copy(in, bucket(request.getBucketName()).resolve(fileName(request.getKey())),
          StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new ClientException(e.getMessage(), e);
    }
    return new PutObjectResult();
  }

  @Override
  public ObjectListing listObjects(ListObjectsRequest request) {
    String prefix = request.getPrefix() == null ? "" : request.getPrefix();
    String marker = request.getMarker();
    List<String> keys;
    try (Stream<Path> files = Files.list(bucket(request.getBucketName()))) {
      keys = files.map(p -> URLDecoder.decode(p.getFileName().toString(), StandardCharsets.UTF_8))
          .filter(k -> k.startsWith(prefix) && (marker == null || k.compareTo(marker) > 0))
          .sorted().collect(Collectors.toList());
    } catch (IOException e) {
      throw new ClientException(e.getMessage(), e);
    }
    ObjectListing listing = new ObjectListing();
    List<OSSObjectSummary> summaries = new ArrayList<>();
    for (String key : keys.subList(0, Math.min(MAX_KEYS, keys.size()))) {
      summaries.add(new OSSObjectSummary(request.getBucketName(), key,
          bucket(request.getBucketName()).resolve(fileName(key)).toFile().length()));
    }
    listing.setObjectSummaries(summaries);
    listing.setTruncated(keys.size() > MAX_KEYS);
    listing.setNextMarker(listing.isTruncated() ? summaries.get(summaries.size() - 1).getKey() : null);
    return listing;
  }

  @Override
  public DeleteObjectsResult deleteObjects(DeleteObjectsRequest request) {
    Path dir = bucket(request.getBucketName());
    List<String> deleted = new ArrayList<>();
    for (String key : request.getKeys()) {
      try {
        // Only keys whose file existed come back as deleted here, unlike the service, which also
        // reports a key that had no object as deleted.
        if (Files.deleteIfExists(dir.resolve(fileName(key)))) {
          deleted.add("url".equals(request.getEncodingType()) ? fileName(key) : key);
        }
      } catch (IOException e) {
        throw new ClientException(e.getMessage(), e);
      }
    }
    return new DeleteObjectsResult(deleted);
  }

  public OSSObject getObject(String bucketName, String key) {
    try {
      return new OSSObject(Files.newInputStream(bucket(bucketName).resolve(fileName(key))));
    } catch (IOException e) {
      throw new OSSException("NoSuchKey: " + key);
    }
  }

  /**
   * An empty body in this stub, unlike the real client, whose shutdown releases its connections.
   */
  @Override
  public void shutdown() {
  }
}
