/*
 * Writes a jar to disk: the constructor creates the file with a manifest holding only its version,
 * addFile appends one entry per call, and relaseResource must come last because closing the stream
 * completes the archive.
 */
package com.aliyun.odps.xlib.classification.olprediction;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Writes a jar file entry by entry; relaseResource finishes and closes it. */
public class JarCreator {

    private final JarOutputStream out;

    public JarCreator(String path) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        out = new JarOutputStream(new FileOutputStream(path), manifest);
    }

    /**
     * name is the path inside the jar, such as a/b/C.class.
     */
    public void addFile(String name, byte[] content) throws IOException {
        out.putNextEntry(new JarEntry(name));
        out.write(content);
        out.closeEntry();
    }

    public void relaseResource() throws IOException {
        out.close();
    }
}
