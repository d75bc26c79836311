/*
 * Binds a native dumper module that writes named entries into an output created at a path. append
 * takes an entry name with its data size, padding size and CRC, the same three values that
 * IndexContainer.Segment reports, and write passes raw bytes and returns a size_t count.
 */
package com.alibaba.proxima2.core;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.StdString;

@Namespace("aitheta2") @Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class IndexDumper extends IndexModule {
    static { Loader.load(); }

    public IndexDumper(Pointer p) { super(p); }

    public native int init(@Const @ByRef IndexParams params);
    public native int cleanup();

    public native int create(@StdString BytePointer path);
    public native int create(@StdString String path);
    /**
     * Mapped to the C++ close() under the Java name _close, leaving Pointer.close(), which
     * releases this wrapper's native memory, untouched.
     */
    public native @Name("close") int _close();

    /**
     * The CRC is a uint32_t passed in an int, so CRC values of 2^31 or more are given as their
     * negative int form.
     */
    public native int append(@StdString BytePointer name, @Cast("size_t") long data_size, @Cast("size_t") long padding_size, @Cast("uint32_t") int data_crc);
    public native int append(@StdString String name, @Cast("size_t") long data_size, @Cast("size_t") long padding_size, @Cast("uint32_t") int data_crc);
    public native @Cast("size_t") long write(@Const Pointer data, @Cast("size_t") long size);

    public native @Cast("uint32_t") int magic();
}
