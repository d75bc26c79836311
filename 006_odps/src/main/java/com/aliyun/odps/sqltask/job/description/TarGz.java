/*
 * Packs a list of files into one gzip-compressed tar archive. createJobDataTarGz and the
 * two-argument overload delegate to the three-argument createTarGz, which appends .tar.gz, writes
 * each file as a flat entry under its base name, and wraps any failure in OdpsSqlTaskException.
 */
package com.aliyun.odps.sqltask.job.description;

import com.aliyun.odps.sqltask.OdpsSqlTaskException;
import com.aliyun.odps.sqltask.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class TarGz {

    /**
     * default implement
     */
    public static String createJobDataTarGz(String localDir, List<String> srcFiles, Logger logger) {
        // Example: localDir /w/job1 gives /w/job1_job_tmp/JobData.tar.gz; the _job_tmp directory
        // must already exist, since FileOutputStream does not create it.
        String destinationFileName = localDir + "_job_tmp/JobData";

        return createTarGz(destinationFileName, srcFiles, logger);
    }

    /**
     * @param destinationFileName destinationFileName not contain file extension
     * @return result full path filename contain file extension
     */
    public static String createTarGz(String destinationFileName, List<String> srcFiles) {
        return createTarGz(destinationFileName, srcFiles, null);
    }

    /**
     * @param destinationFileName destinationFileName not contain file extension
     * @param logger              can be null
     * @return result full path filename contain file extension
     */
    public static String createTarGz(String destinationFileName, List<String> srcFiles, Logger logger) {
        String tarGzFileName = destinationFileName + ".tar.gz";
        // Tar output is gzipped, buffered, then written to the file.
        try (TarArchiveOutputStream tos =
                     new TarArchiveOutputStream(
                             new GZIPOutputStream(
                                     new BufferedOutputStream(
                                             new FileOutputStream(tarGzFileName))))) {
            // GNU long-name mode lets entry names exceed the plain tar limit of 100 characters.
            tos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
            for (int i = 0; i < srcFiles.size(); i++) {
                String sourceFileName = srcFiles.get(i);
                // Only the base name is kept, so /a/x.txt and /b/x.txt both become entries named
                // x.txt.
                String fileName = Paths.get(sourceFileName).getFileName().toString();
                TarArchiveEntry tEntry = new TarArchiveEntry(new File(sourceFileName), fileName);
                File fi = new File(sourceFileName);

                // The size goes into the entry header written by putArchiveEntry, so it must be
                // set first and match the bytes copied.
                tEntry.setSize(fi.length());
                tos.putArchiveEntry(tEntry);
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fi))) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = bis.read(buffer)) != -1) {
                        tos.write(buffer, 0, read);
                    }
                }
                tos.closeArchiveEntry();
            }
            tos.close();
        } catch (Exception e) {
            throw new OdpsSqlTaskException(e);
        }

        return tarGzFileName;
    }
}
