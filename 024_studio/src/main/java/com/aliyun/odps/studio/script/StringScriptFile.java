/*
 * Serves a script held entirely in memory as a VirtualScriptFile, treating null content as empty.
 */
package com.aliyun.odps.studio.script;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StringScriptFile implements VirtualScriptFile {
    private String name;
    private String contents;

    public StringScriptFile(String fileName, String contents) {
        this.name = fileName;
        this.contents = contents;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getContent() {
        return contents;
    }

    @Override
    public long getLength() {
        // Counts the UTF-16 characters of the string, giving 0 for null content.
        return null == contents ? 0 : contents.length();
    }

    @Override
    public InputStream getInputStream() {
        // Each call returns a new stream over the contents, encoded with the platform default
        // charset.
        return new ByteArrayInputStream(null == contents ? new byte[0] : contents.getBytes());
    }
}
