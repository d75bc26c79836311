/*
 * Backs the ODPS FileSystem API with the local disk and an in-memory directory listing. Paths
 * beginning with "pangu" are rewritten into the JVM temp directory, so open and create read and
 * write real local files, while listStatus answers only from FileStatus lists registered through
 * AddFileStatus. The fileList map is the only state and must be filled before listStatus is
 * called; most other operations are no-ops that return null, false or a fixed status.
 */
package com.aliyun.odps.sqltask.dependency;

import com.aliyun.odps.common.Progressable;
import com.aliyun.odps.conf.Configuration;
import com.aliyun.odps.fs.FSDataInputStream;
import com.aliyun.odps.fs.FSDataOutputStream;
import com.aliyun.odps.fs.FileStatus;
import com.aliyun.odps.fs.FileSystem;
import com.aliyun.odps.fs.Path;
import com.aliyun.odps.fs.PositionedReadable;
import com.aliyun.odps.fs.Seekable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class MockPanguFileSystem extends FileSystem {
    /**
     * Keys must end in "/", because listStatus appends a trailing slash before lookup; a directory
     * registered without it is never found.
     */
    private HashMap<String, ArrayList<FileStatus>> fileList = new HashMap<String, ArrayList<FileStatus> >();
    /**
     * Replaces any earlier list for the same directory; the map holds the caller's list, so later
     * changes to it show up in listStatus.
     */
    public void AddFileStatus(String dir, ArrayList<FileStatus> dirMeta) {
        fileList.put(dir, dirMeta);
    }

    @Override
    public void initialize(URI uri, Configuration configuration) throws IOException {

    }

    @Override
    public URI getUri() {
        return null;
    }

    @Override
    public FSDataInputStream open(Path path, int i) throws IOException {
        return null;
    }

    /**
     * Reads go straight to a local FileInputStream wrapped in MockInputStream, so a file that was
     * never written fails here with FileNotFoundException.
     */
    @Override
    public FSDataInputStream open(Path path) throws IOException {
        String path_string = path.toString();
        if (path_string.startsWith("pangu")) {
            int index = path_string.indexOf("/", 8);
            path_string = System.getProperty("java.io.tmpdir") + path_string.substring(index);
        }
        return new FSDataInputStream(new MockInputStream(new FileInputStream(path_string)));
    }

    /**
     * Same rewrite as open; paths not starting with "pangu" pass through unchanged.
     */
    private String panguPathToLocal(Path path) {
        String path_string = path.toString();

        if (path_string.startsWith("pangu")) {
            int index = path_string.indexOf("/", 8);
            path_string = System.getProperty("java.io.tmpdir") + path_string.substring(index);
        }
        return path_string;

    }
    /**
     * Ignores the overwrite flag, buffer size, replication, block size and progress callback;
     * FileOutputStream without append truncates any existing file.
     */
    @Override
    public FSDataOutputStream create(Path path, boolean b, int i, short i1, long l, Progressable progressable) throws IOException {
        String path_string = panguPathToLocal(path);
        File myFile = null;

        // A "file:/" URL is turned into a File through its URI so escaped characters are decoded;
        // if the URI conversion fails the error is only printed.
        if (path_string.startsWith("file:/")) {
            try {
                myFile = new File(new URL(path_string).toURI());
                path_string = myFile.getAbsolutePath();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            myFile = new File(path_string);
        }
        // Parent directories are made first so that opening the output stream does not fail on a
        // missing directory.
        if (! myFile.getParentFile().exists()) {
            myFile.getParentFile().mkdirs();
        }
        if (! myFile.exists()) {
            myFile.createNewFile();
        }

        return new FSDataOutputStream(new FileOutputStream(path_string));
    }

    @Override
    public FSDataOutputStream append(Path path, int i, Progressable progressable) throws IOException {
        return null;
    }

    @Override
    public boolean rename(Path path, Path path1) throws IOException {
        return false;
    }

    @Override
    public boolean delete(Path path) throws IOException {
        return false;
    }

    @Override
    public boolean delete(Path path, boolean b) throws IOException {
        return false;
    }

    /**
     * A directory with no registered list yields an empty array, not null; a registered list is
     * copied into a new array on each call.
     */
    @Override
    public FileStatus[] listStatus(Path path) throws IOException {
        String dir_name = path.toString();
        if (! dir_name.endsWith("/")) {
            dir_name = dir_name + "/";
        }
        if (! fileList.containsKey(dir_name)) {
            return new FileStatus[0];
        } else {
            ArrayList<FileStatus> status_list = fileList.get(dir_name);
            FileStatus[] ret = new FileStatus[status_list.size()];
            status_list.toArray(ret);

            return ret;
        }
    }

    @Override
    public void setWorkingDirectory(Path path) {

    }

    @Override
    public Path getWorkingDirectory() {
        return null;
    }

    @Override
    public boolean mkdirs(Path path) throws IOException {
        return false;
    }

    /**
     * Returns the same status for every path, existing or not: length 9999, not a directory, every
     * other field zero or null.
     */
    @Override
    public FileStatus getFileStatus(Path path) throws IOException {
        return new FileStatus(9999, false, 0, 0, 0, 0, null, null, null);
    }

    /**
     * Reports false for every path, including files that create has written.
     */
    @Override
    public boolean exists(Path path) throws IOException {
        return false;
    }

    /**
     * Supplies the Seekable and PositionedReadable interfaces that FSDataInputStream is built on;
     * only the sequential read() delegates to the wrapped stream, seek throws, getPos always
     * reports 0, and positional reads return 0 or do nothing.
     */
    class MockInputStream extends  InputStream implements Seekable, PositionedReadable {
        private final InputStream inputStream;

        public MockInputStream(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public void seek(long l) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public long getPos() throws IOException {
            return 0;
        }

        @Override
        public boolean seekToNewSource(long l) throws IOException {
            return false;
        }

        @Override
        public int read() throws IOException {
            return inputStream.read();
        } public int read(long l, byte[] bytes, int i, int i1) throws IOException { return 0; };

        @Override
        public void readFully(long l, byte[] bytes, int i, int i1) throws IOException {

        };

        @Override
        public void readFully(long l, byte[] bytes) throws IOException {

        };
    }

}
