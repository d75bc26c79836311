/*
 * Serves as the compiler's output target for one class: javac writes bytecode through
 * openOutputStream into the in-memory buffer, and getByteCode later hands those bytes to the class
 * loader.
 */
package com.aliyun.odps.xlib.classification.olprediction.compiler;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/** The class file the compiler writes for one class, kept in memory. */
public class CompiledCode extends SimpleJavaFileObject {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final String className;

    public CompiledCode(String className) {
        super(URI.create("bytes:///" + className.replace('.', '/') + Kind.CLASS.extension), Kind.CLASS);
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public OutputStream openOutputStream() {
        return out;
    }

    /**
     * Returns a fresh copy of everything written so far.
     */
    public byte[] getByteCode() {
        return out.toByteArray();
    }
}
