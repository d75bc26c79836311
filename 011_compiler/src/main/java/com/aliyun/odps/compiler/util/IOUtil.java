/*
 * Small file helpers: they read a Reader or a UTF-8 file into one String, write a String as UTF-8,
 * read or write a whole file as bytes, and copy a stream into a file. Each method that opens a
 * file closes it in a finally block, even when the read or write fails.
 */
package com.aliyun.odps.compiler.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;

public class IOUtil {

    /**
     * Reads one char at a time until -1; the caller keeps ownership of the Reader and must close
     * it.
     */
    public static String readFullText(Reader r) throws IOException {
        StringBuilder buf = new StringBuilder();
        int c;
        while ((c = r.read()) != -1) {
            buf.append((char)c);
        }
        return buf.toString();
    }

    public static String readFullText(String fileName) throws IOException {
        Reader r = new InputStreamReader(new FileInputStream(fileName), "UTF8");
        try {
            return readFullText(r);
        } finally {
            r.close();
        }
    }

    public static void writeFullText(File file, String content) throws IOException {
        // Creates the file, or truncates an existing one, before writing.
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF8");
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }

    public static byte[] readAllBytes(String fileName) throws IOException {
        File file = new File(fileName);
        // The buffer is sized from the file length, taken before the file is opened and cast to
        // int, and is filled by a single read call.
        byte[] bytes = new byte[(int)file.length()];
        FileInputStream s = null;
        try {
            s = new FileInputStream(file);
            s.read(bytes);
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return bytes;
    }

    public static void writeInputStream(String fileName, InputStream content) throws IOException {
        FileOutputStream s = null;
        try {
            s = new FileOutputStream(fileName);
            // Copies in 4096-byte chunks until end of stream; content is not closed here, so the
            // caller still owns it.
            byte[] buf = new byte[4096];
            int read;
            while ((read = content.read(buf)) != -1) {
                s.write(buf, 0, read);
            }
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    public static void writeAllBytes(String fileName, byte[] content) throws IOException {
        FileOutputStream s = null;
        try {
            // Replaces any existing file contents.
            s = new FileOutputStream(fileName);
            s.write(content);
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }
}
