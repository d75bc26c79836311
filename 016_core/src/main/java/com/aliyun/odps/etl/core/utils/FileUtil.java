package com.aliyun.odps.etl.core.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

/**
 * File helpers of the ETL engine.
 */
public class FileUtil {

    /**
     * The leading slash resolves the path from the classpath root, not from this class's package.
     */
    private static final String VERSION_RESOURCE = "/com/aliyun/odps/etl/core/VERSION";

    /**
     * Opens every file at once, so a missing one fails here, and reads them one after the other
     * as a single stream.
     */
    public static InputStream InputStreamFromFilenames(Collection<String> filenames) throws FileNotFoundException {
        // SequenceInputStream takes an Enumeration, which Vector.elements supplies.
        Vector<InputStream> streams = new Vector<InputStream>();
        for (String filename : filenames) {
            streams.add(new FileInputStream(filename));
        }
        // An empty collection gives a stream that is at its end at once.
        return new SequenceInputStream(streams.elements());
    }

    /**
     * The engine's version, read from the VERSION resource shipped beside the classes.
     */
    public static String retrieveVersion() {
        // A missing resource yields null, which is reported as "unknown".
        InputStream in = FileUtil.class.getResourceAsStream(VERSION_RESOURCE);
        if (in == null) {
            return "unknown";
        }
        try {
            // trim drops the trailing newline of the file. A read failure also gives "unknown".
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "unknown";
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
        }
    }
}
