/*
 * File-system helpers that create, move, delete and empty folders, extract jar resource folders
 * and zip archives, copy streams to files, and write strings to temporary files. The folder and
 * jar helpers report failures through StudioUtil dialogs or log-and-notice calls and return
 * normally; writeTo and both unZipFile variants throw IOException to the caller. Both unzip paths
 * resolve each entry through entryDestination, which rejects names that land outside the target
 * folder, and write file entries with writeTo.
 */
package com.aliyun.odps.studio.component.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.JarURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FileUtil {

    /**
     * Returns true when the folder exists or was created; after an error dialog it returns false
     * when creation fails or the path is not a folder.
     */
    public static boolean ensureDirectoryExists(String path) {
        File metaDir = new File(path);
        if(!metaDir.exists()){
            boolean created = metaDir.mkdirs();
            if (!created) {

                StudioUtil.showErrorMessage("Failed to mkdir, please ensure the following directory exists in file system: \n" +
                        path, "Failed to mkdir");
                return false;
            }
        }else if(!metaDir.isDirectory()){
           StudioUtil.showErrorMessage( path + " is not directory", "Is Not Directory");
           return false;
        }
        return true;
    }

    /**
     * Like deleteDir and cleanDir, failures go to logErrorAndNotice rather than to the caller.
     */
    public static void moveDirectory(String from, String to) {
        try {
            FileUtils.moveDirectory(new File(from), new File(to));
        } catch (IOException e) {
            StudioUtil.logErrorAndNotice(FileUtil.class, "moveDir exception", e);
        }
    }

    public static void deleteDir(String path) {
        try {
            FileUtils.deleteDirectory(new File(path));
        } catch (IOException e) {
            StudioUtil.logErrorAndNotice(FileUtil.class, "deleteDir exception", e);
        }
    }

    /**
     * Empties the folder; a folder not made yet is left as it is.
     */
    public static void cleanDir(String path) {
        try {
            if (new File(path).exists()) {
                FileUtils.cleanDirectory(new File(path));
            }
        } catch (IOException e) {
            StudioUtil.logErrorAndNotice(FileUtil.class, "cleanDir exception", e);
        }
    }

    public static void copyJarResourceToFolder(JarURLConnection jarConnection, File destDir) {
        try {
            JarFile jarFile = jarConnection.getJarFile();
            // Entries under this name are copied with the prefix removed; e.g. for "templates/",
            // entry "templates/a/b.txt" becomes destDir/a/b.txt, and the folder entry itself maps
            // to destDir.
            String jarConnectionEntryName = jarConnection.getEntryName();

            /**
             * Iterate all entries in the jar file.
             */
            Enumeration<JarEntry> e = jarFile.entries();
            while (e.hasMoreElements()) {
                JarEntry jarEntry = e.nextElement();
                String jarEntryName = jarEntry.getName();

                /**
                 * Extract files only if they match the path.
                 */
                if (jarEntryName.startsWith(jarConnectionEntryName)) {

                    String filename = jarEntryName.substring(jarConnectionEntryName.length());

                    File currentFile = new File(destDir, filename);

                    if (jarEntry.isDirectory()) {
                        currentFile.mkdirs();
                    } else {
                        InputStream is = jarFile.getInputStream(jarEntry);
                        // openOutputStream creates missing parent folders, so file entries listed
                        // before their folder entries still land correctly.
                        OutputStream out = FileUtils.openOutputStream(currentFile);
                        IOUtils.copy(is, out);
                        is.close();
                        out.close();
                    }
                }
            }
        } catch (IOException e) {
            StudioUtil.logErrorAndNotice(FileUtil.class, "copyJarResourceToFolder error", e);
        }

    }

    public static void writeTo(InputStream in, File outFile, boolean closeInputStream) throws IOException {

        // Copies in 1 KB chunks until read returns -1.
        byte[] buf = new byte[1024];
        int received;
        BufferedOutputStream out = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(outFile));
            bufferedInputStream = new BufferedInputStream(in);
            while ((received = bufferedInputStream.read(buf)) != -1) {
                out.write(buf, 0, received);
            }
        } finally {
            // With closeInputStream false the caller's stream stays open for further reads; the
            // output file is closed whenever it was opened.
            if(closeInputStream){
                if(bufferedInputStream != null)
                    bufferedInputStream.close();
            }

            if (out != null) {
                out.close();
            }

        }
    }

    public static void writeTo(InputStream in, File outFile) throws IOException {
        writeTo(in, outFile, true);
    }

    public static void unZipFile(File zipFile, File destDirectory) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                // Every name is checked before anything is written for that entry, so one bad name
                // aborts with IOException and leaves earlier entries on disk.
                File entryDest = entryDestination(destDirectory, entry.getName());
                if (entry.isDirectory()) {
                    entryDest.mkdirs();
                } else {
                    // Parent folders are created because an archive need not list a folder entry
                    // before its files.
                    entryDest.getParentFile().mkdirs();
                    // Uses the closing overload, so each entry's stream is released after copying.
                    writeTo(zip.getInputStream(entry), entryDest);
                }
            }
        } finally {
            zip.close();
        }

    }

    /**
     * Canonical paths resolve ".." and symbolic links before the check. With target /out, entry
     * "../etc/x" becomes /etc/x, which neither equals /out nor starts with "/out/", so it is
     * rejected, while "a/b" gives /out/a/b and passes. The trailing separator keeps a sibling such
     * as /outside from matching.
     */
    private static File entryDestination(File destDirectory, String entryName) throws IOException {
        File entryDest = new File(destDirectory, entryName);
        String basePath = destDirectory.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String destPath = entryDest.getCanonicalPath();
        if (!destPath.equals(basePath) && !destPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return entryDest;
    }

    public static void unZipFile(InputStream inputStream, File destDirectory) throws IOException {
        // Entry names are decoded as UTF-8.
        ZipInputStream zis = new ZipInputStream(inputStream, StandardCharsets.UTF_8);

        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            File entryDest = entryDestination(destDirectory, entry.getName());
            if (entry.isDirectory()) {
                entryDest.mkdirs();
            } else {
                entryDest.getParentFile().mkdirs();
                // keep the zip stream open for the following entries
                writeTo(zis, entryDest, false);
            }
        }

        // Closing the ZipInputStream also closes the caller's inputStream.
        zis.close();
    }

    /**
     * Writes input as UTF-8 to a new temp file named from prefix and suffix and returns its path,
     * or null after printing an I/O error.
     */
    public static String string2File(String input, String prefix, String suffix) {
        OutputStreamWriter writer = null;
        try {
            File f = File.createTempFile(prefix, suffix);
            writer = new OutputStreamWriter(new FileOutputStream(f), "UTF8");
            writer.write(input);
            return f.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
