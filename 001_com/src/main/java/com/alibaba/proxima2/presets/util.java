/*
 * JavaCPP preset for the index_document_util.h header, with its free functions placed in a global
 * util class. map adds no rules, so the whole header is mapped. init repeats the hnsw preset's
 * Linux AVX2 check, adding the arch-broadwell resource to the preload list when /proc/cpuinfo
 * mentions avx2.
 */
package com.alibaba.proxima2.presets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Logger;

import org.bytedeco.javacpp.ClassProperties;
import org.bytedeco.javacpp.LoadEnabled;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.annotation.NoException;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.tools.InfoMap;
import org.bytedeco.javacpp.tools.InfoMapper;

/**
 * No target is set, so only the global class receives generated code.
 */
@Properties(inherit=proxima.class,
        global = "com.alibaba.proxima2.core.global.util",
        value = {@Platform(include= {"aitheta2/index_document_util.h",})})
@NoException
public class util implements InfoMapper, LoadEnabled {
    private final Logger log = Logger.getLogger(getClass().getName());

    // An empty mapper keeps every declaration in the included header.
    @Override
    public void map(InfoMap infoMap) {
	}

    @Override
    public void init(ClassProperties properties) {
        String platform = properties.getProperty("platform");
        List<String> resources = properties.get("platform.preloadresource");

        // Returns early unless library loading is on and the platform starts with linux, so
        // /proc/cpuinfo is read only there.
        if (!Loader.isLoadLibraries() || !platform.startsWith("linux")) {
            return;
        }

        boolean hasAvx2 = false;

        try {
            String content = new String(Files.readAllBytes(
                                            Paths.get("/proc/cpuinfo")));
            // Any occurrence of avx2 in the file's text enables the extra resource.
            hasAvx2 = content.contains("avx2");
        } catch (IOException e) {
            // If the file can't be read, the method returns and the default preload list stays as
            // it is.
            log.warning("Read /proc/cpuinfo failed, use proxima default so:" + e);
            return;
        }

        // The resource is added to the list taken from properties, changing what Loader preloads
        // for this preset.
        if (hasAvx2) {
            // Preload the AVX2-optimized build as well
            resources.add("com/alibaba/proxima2/arch-broadwell");
            log.fine("use broadwell");
        } else {
            log.fine("use default");
        }
    }
}
