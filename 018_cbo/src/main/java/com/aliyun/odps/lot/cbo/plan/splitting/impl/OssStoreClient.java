package com.aliyun.odps.lot.cbo.plan.splitting.impl;

import com.aliyun.odps.lot.cbo.plan.splitting.DataClient;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataInfo;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.PathEvent;
import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;

/**
 * OssStoreClient list不依赖正则表达式
 * oss://<access_id>:<access_key>@oss-cn-hangzhou.aliyuncs.com/bucket/a/b/c?security_token=<sts_token>
 */
public class OssStoreClient implements DataClient {
    @Override
    public void list(PathEvent path, List<DataInfo> infos, List<PathEvent> paths)
            throws IOException {
        OssPath ossPath = new OssPath(path.getPath());
        DefaultCredentialProvider cred = new DefaultCredentialProvider(ossPath.accessId,
                                                                       ossPath.accessKey,
                                                                       ossPath.securityToken);
        OSSClient ossClient = new OSSClient(ossPath.endpoint, cred, new ClientConfiguration());
        OssSemanticFilter filter = getSemanticFilter(ossClient, ossPath);
        try {
            // List Objects in the Bucket
            ListObjectsRequest req = new ListObjectsRequest(ossPath.bucket).withPrefix
                    (ossPath.prefix);
            ObjectListing bucketList;
            do {
                bucketList = ossClient.listObjects(req);
                for (OSSObjectSummary summary : bucketList.getObjectSummaries()) {
                    // A zero-size key ending in "/" is an ordinary pseudo-directory marker and is
                    // skipped by the size check below; only a non-zero one aborts.
                    if (summary.getSize() > 0 && summary.getKey().endsWith("/")) {
                        throw new RuntimeException(
                                "Non-empty pseudo directory found: " + summary.getKey());
                    }
                    // Zero-size objects are dropped whatever their key.
                    if (summary.getSize() > 0 && filter.accept(ossPath, summary)) {
                        infos.add(getDataInfo(ossPath, summary));
                    }
                }
                // The next page starts after the marker from this page; the loop stops once a
                // listing is not truncated.
                req = req.withMarker(bucketList.getNextMarker());
            } while (bucketList.isTruncated());
        } finally {
            ossClient.shutdown();
        }
    }

    private DataInfo getDataInfo(OssPath ossPath, OSSObjectSummary summary) {
        DataInfo di = new DataInfo();
        di.setUri(ossPath.buildObjPath(summary));
        di.setSize(summary.getSize());
        return di;
    }

    private class OssSemanticFilter {
        /**
         * Filled by Gson from the JSON field dirs; when it is null or empty, no filtering is done.
         */
        Set<String> dirs;

        public boolean accept(OssPath ossPath, OSSObjectSummary summary) {
            if (dirs == null || dirs.size() == 0) {
                return true;
            }
            // has filter semantic
            if (!summary.getKey().substring(ossPath.prefix.length()).startsWith(".odps/")) {
                return true;
            }
            String relaPath = summary.getKey().substring(ossPath.prefix.length()).substring(
                    ".odps/".length());
            // For example, with prefix x/ the key x/.odps/abc/part0 gives relaPath abc/part0 and
            // instance id abc, and the object is kept only if dirs contains abc.
            String instanceId = relaPath.split("/")[0];
            return dirs.contains(instanceId);
        }
    }

    public OssSemanticFilter getSemanticFilter(OSSClient ossClient, OssPath ossPath)
            throws IOException {
        ListObjectsRequest req = new ListObjectsRequest(ossPath.bucket)
                .withPrefix(ossPath.prefix + ".odps/.meta");
        ObjectListing bucketList;
        bucketList = ossClient.listObjects(req);
        if (bucketList.getObjectSummaries().size() == 0) {
            // No meta object gives a filter whose dirs is null, and that filter accepts
            // everything.
            return new OssSemanticFilter();
        }
        OSSObject metaObj = ossClient.getObject(ossPath.bucket, ossPath.prefix + ".odps/.meta");

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(metaObj.getObjectContent()));
        StringBuilder content = new StringBuilder();
        // Lines are joined without separators, which JSON parsing doesn't need.
        while (true) {
            String line = reader.readLine();
            if (line == null) { break; }
            content.append(line);
        }
        reader.close();

        Gson gson = new Gson();
        return gson.fromJson(content.toString(), OssSemanticFilter.class);
    }

    public class OssPath {
        String scheme;
        String accessId;
        String accessKey;
        String endpoint;
        String bucket;
        String prefix;
        String securityToken;

        public String getPrefix() {
            return prefix;
        }

        public OssPath(String path) {
            try {
                URI uri = new URI(path);
                scheme = uri.getScheme();
                assert scheme.equals("oss");
                endpoint = uri.getHost();
                assert endpoint != null;
                String auth = uri.getUserInfo();
                assert auth != null && auth.contains(":");
                // A split limit of 2 keeps any further ':' as part of the key.
                accessId = auth.split(":", 2)[0];
                accessKey = auth.split(":", 2)[1];
                // For the path /b/x/y/, trimming gives b/x/y and the bucket is b.
                String relaPath = trim(uri.getPath(), "/");
                bucket = relaPath.split("/")[0];
                // The prefix ends with a single "/" unless empty; for "/b/x/y/" it is "x/y/", and
                // for a bare bucket it is empty.
                String rest = trim(relaPath.substring(bucket.length()), "/");
                prefix = rest.isEmpty() ? "" : rest + "/";
                // The whole query must be security_token=..., and the token is everything after
                // the '='.
                String params = uri.getQuery() == null ? "" : uri.getQuery();
                assert params.isEmpty() || params.startsWith("security_token=");
                securityToken = params.isEmpty() ? null :
                        params.substring("security_token=".length());
                // Access ids starting with STS. must come with a non-empty token.
                if (accessId.startsWith("STS.")) {
                    assert securityToken != null && !securityToken.isEmpty();
                }
            } catch (URISyntaxException e) {
                throw new RuntimeException("invalid path: " + path + ". " + e.toString());
            }
        }

        private String trim(String value, String trim) {
            // Strips every repeated copy at each end, so trim("//a/b//", "/") gives "a/b".
            while (value.startsWith(trim)) {
                value = value.substring(trim.length());
            }
            while (value.endsWith(trim)) {
                value = value.substring(0, value.length() - trim.length());
            }
            return value;
        }

        public String buildObjPath(OSSObjectSummary summary) {
            return scheme + "://" + accessId + ":" + accessKey + "@" + endpoint + "/" + bucket +
                           "/" + summary.getKey();
        }
    }
}
