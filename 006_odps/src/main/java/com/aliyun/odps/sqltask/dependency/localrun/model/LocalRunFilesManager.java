/*
 * Reads and writes byte ranges of local files for local run data. Each operation holds the
 * caller's lock object for its whole run, so callers sharing one lock per file take turns on it.
 * Positional writes either append or rebuild the file through a sibling ".tmp" copy. I/O failures
 * are printed, not thrown, so callers get null or an unchanged file.
 */
package com.aliyun.odps.sqltask.dependency.localrun.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 本地跑数中读写数据的类，入口通过getInstance()使用。
 *
 */
public class LocalRunFilesManager {
    private static LocalRunFilesManager _instance = null;

    private LocalRunFilesManager(){}

    /**
     * Double-checked creation: the outer test skips locking once the instance exists, and the
     * inner test keeps two threads that both saw null from each creating one.
     */
    public static LocalRunFilesManager getInstance(){
        if(_instance == null){
            synchronized (LocalRunFilesManager.class){
                if(_instance == null){
                    _instance = new LocalRunFilesManager();
                }
            }
        }
        return _instance;
    }

    public byte[] getFileContentBlock(String fileName, long startPosition, int length, Object obj) {
        synchronized (obj){
            // The array always has exactly length bytes; if the file ends before startPosition +
            // length, the unread tail keeps its zero value.
            byte[] ret = new byte[length];
            try (FileInputStream fis = new FileInputStream(fileName)){
                fis.skip(startPosition);
                int actualRead = 0;
                // One read may return fewer bytes than asked, so this loops until length bytes are
                // in or end of file (-1) is reached.
                while(actualRead < length) {
                    int curRead = fis.read(ret, actualRead, length-actualRead);
                    if(curRead == -1) {
                        break;
                    }
                    actualRead += curRead;
                }
                return ret;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after an exception was printed, for example for a missing file.
        return null;
    }

    public void appendFileContent(String fileName, byte[] newContent, int length, Object obj) {
        synchronized (obj){
            // The true flag opens the file in append mode and creates it if absent; only the first
            // length bytes of newContent are written.
            try (FileOutputStream fos = new FileOutputStream(fileName, true)){
                fos.write(newContent, 0, length);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void writeFileFrom(String fileName, long startPosition, byte[] newContent, int length, Object obj)
    {
        synchronized (obj){
            File file = new File(fileName);
            long fileLength = file.length();
            // startPosition must lie in 0..file length, and exactly at the end is the append case;
            // File.length() is 0 for a missing file, so position 0 creates it.
            if(startPosition > fileLength) {
                throw new IllegalArgumentException("Attempting to write file at " + startPosition +
                        " but the file length is only" + fileLength);
            } else if (startPosition == fileLength) {
                // just append
                appendFileContent(fileName, newContent, length, obj);
                return;
            }

            // The first startPosition bytes go into fileName + ".tmp", then newContent; original
            // bytes after startPosition are not copied, so a 10000-byte file written at 5000 with
            // length 100 becomes 5100 bytes.
            String tmpFileName = fileName + ".tmp";
            byte buf[] = new byte[4096];
            try (FileInputStream fis = new FileInputStream(fileName)){
                try (FileOutputStream fos = new FileOutputStream(tmpFileName)){
                    long actualRead = 0;
                    while(actualRead < startPosition) {
                        int toRead = buf.length;
                        // The last chunk is trimmed so nothing past startPosition is copied: for
                        // 5000, chunks of 4096 then 904.
                        if(startPosition - actualRead < buf.length) {
                            toRead = (int)(startPosition - actualRead);
                        }
                        int ret = fis.read(buf, 0, toRead);
                        if(ret == -1) {
                            throw new IllegalStateException("File read finish after reading " + actualRead +
                                    " bytes, while the start position is " + startPosition);
                        }
                        actualRead += ret;
                        fos.write(buf, 0, ret);
                    }

                    fos.write(newContent, 0, length);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // Runs only when the copy above completed; an IOException is printed and the
            // original file is kept.
            File oldFile = new File(fileName);
            File newFile = new File(tmpFileName);
            oldFile.delete();
            newFile.renameTo(oldFile);
        }
    }
}
