/*
 * Wraps a native aitheta2 IndexPlugin through JavaCPP: the object is created empty, load attempts
 * to load the named file and reports failure text through the error buffer, is_valid and handle
 * expose the loaded state, and unload releases it.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.StdString;

@Properties(inherit = proxima.class)
@Namespace("aitheta2")
public class IndexPlugin extends Pointer {
    public IndexPlugin() { super((Pointer)null); allocate(); }
    private native void allocate();
    public native @Cast("bool") boolean is_valid();
    public native Pointer handle();
    /**
     * error is passed as a std::string pointer, so any message the native loader writes shows up
     * in the caller's BytePointer.
     */
    public native @Cast("bool") boolean load(@StdString String file,
            @StdString @Cast({"char*", "std::string*"}) BytePointer error);
    public native void unload();
    public IndexPlugin(Pointer p) { super(p); }
    public IndexPlugin(long size) { super((Pointer)null); allocateArray(size); }
    private native void allocateArray(long size);
    @Override public IndexPlugin position(long position) {
        return (IndexPlugin)super.position(position);
    }
    @Override public IndexPlugin getPointer(long i) {
        return new IndexPlugin((Pointer)this).offsetAddress(i);
    }

    static { Loader.load(); }
}
