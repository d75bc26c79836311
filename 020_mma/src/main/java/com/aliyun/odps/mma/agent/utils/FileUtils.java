/*
 * Writes bytes to a path, creating or replacing the file.
 */
package com.aliyun.odps.mma.agent.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {
    public static void writeFile(String path, byte[] content) throws IOException {
        Files.write(Paths.get(path), content);
    }
}
