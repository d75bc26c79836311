package com.alibaba.proxima2.ce.utils;

import com.alibaba.proxima2.ce.common.Config;
import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Volume;
import com.aliyun.odps.mapred.conf.SessionState;
import com.aliyun.odps.volume.FileSystem;
import com.aliyun.odps.volume.Path;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Names and file transfers of the volume that holds the built indexes and the k-means center
 * matrix: one volume per output table, one volume partition per output partition and kind.
 */
public class VolumeUtil {
    private static final Logger log = LoggerFactory.getLogger(VolumeUtil.class);

    /**
     * The 11-character prefix plus 16 hex digits of the table's MD5 gives derived names of 27
     * characters.
     */
    private static final String VOLUME_PREFIX = "proxima_ce_";

    /**
     * The user's external volume when one is named, else a name derived from the output table,
     * so reruns on the same table reuse the same volume.
     */
    public static String getVolumeName(PipelineContext context) {
        Config config = context.getConfig();
        if (!StringUtils.isBlank(config.getExternalVolumeName())) {
            return config.getExternalVolumeName();
        }
        // Depends only on the output table, so every partition of that table shares one volume.
        // Partitions are kept apart by the volume partition name.
        return VOLUME_PREFIX + md5(config.getOutputTable()).substring(0, 16);
    }

    /** The volume partition of the indexes built for the output partition. */
    public static String getIndexVolumePartition(PipelineContext context) {
        // Signs table and partition together, so each output partition gets its own index
        // partition inside the table's volume.
        return "index_" + outputSign(context);
    }

    /** The volume partition of the k-means center matrix and its partition map. */
    public static String getCenterMatrixIndexVolumePartition(PipelineContext context) {
        // Uses the same sign as the index partition; only the prefix keeps the two kinds apart.
        return "center_matrix_" + outputSign(context);
    }

    /** The file of column instId's index inside the index volume partition. */
    public static String getIndexVolumePath(long instId) {
        // For example, instId 3 gives "3.index".
        return String.format("%d.index", instId);
    }

    /**
     * Replaces an existing local file. The volume stream is closed even when the copy fails.
     */
    public static void downloadVolume(String localPath, String volumePath, FileSystem fs) throws IOException {
        try (InputStream in = fs.open(new Path(volumePath))) {
            Files.copy(in, Paths.get(localPath), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Opens the volume file with overwrite set, so an existing file at volumePath is replaced.
     */
    public static void uploadToVolume(String localPath, String volumePath, FileSystem fs) throws IOException {
        try (OutputStream out = fs.create(new Path(volumePath), true)) {
            Files.copy(Paths.get(localPath), out);
        }
    }

    /**
     * Returns lower-case hex of the UTF-8 bytes, always 32 characters, which the substring(0, 16)
     * calls rely on. A null text throws.
     */
    public static String md5(String text) {
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8, the encoding writeStringToVolume
     * uses.
     */
    public static String readStringFromVolume(String volumePath, FileSystem fs) throws IOException {
        try (InputStream in = fs.open(new Path(volumePath))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Replaces any existing file at volumePath.
     */
    public static void writeStringToVolume(String content, String volumePath, FileSystem fs) throws IOException {
        try (OutputStream out = fs.create(new Path(volumePath), true)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Removes a partition of the external volume from the OSS directory behind it.
     */
    public static void cleanExternalVolumePartition(PipelineContext context, String partition)
            throws ProximaCEException {
        // The partition directory sits under the volume's directory, the one createExternalVolume
        // makes in the bucket.
        String dir = String.format("%s/%s", getVolumeName(context), partition);
        OssUtil ossUtil = ossUtil(context);
        // The client is closed even if removal throws. The log line is written only after a
        // successful removal.
        try {
            ossUtil.removeDirectory(dir);
        } finally {
            ossUtil.closeClient();
        }
        log.info("removed external volume partition {}", dir);
    }

    /**
     * Creates the OSS directory that backs the volume, then the external volume itself.
     */
    public static void createExternalVolume(PipelineContext context, String volumeName, String comment)
            throws ProximaCEException, OdpsException {
        OssUtil ossUtil = ossUtil(context);
        try {
            // Makes the backing directory first. If that throws, the volume is never created, and
            // the client is closed either way.
            ossUtil.createDirectory(volumeName);
        } finally {
            ossUtil.closeClient();
        }
        // Creates the volume in the current session's project.
        Odps odps = SessionState.get().getOdps();
        odps.volumes().create(volumeName, comment, Volume.Type.EXTERNAL);
    }

    private static OssUtil ossUtil(PipelineContext context) throws ProximaCEException {
        Config config = context.getConfig();
        // Only endpoint and bucket are checked. The access id and key are passed on as given.
        if (StringUtils.isAnyBlank(config.getOssEndpoint(), config.getOssBucket())) {
            throw new ProximaCEException(ErrorCode.PARAMETER_MISSED, "oss endpoint and bucket are needed for the external volume");
        }
        return new OssUtil(config.getOssEndpoint(), config.getOssAccessId(), config.getOssAccessKey(),
                config.getOssBucket());
    }

    private static String outputSign(PipelineContext context) {
        Config config = context.getConfig();
        return md5(config.getOutputTable() + "/" + config.getOutputTablePartition()).substring(0, 16);
    }
}
