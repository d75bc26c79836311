/*
 * Binds a native aitheta2 module that is given a shared IndexContainer through load, copies the
 * entry for a 64-bit key into a std::string output through fetch, and reports an entry count; each
 * method forwards to the C++ member of the same name.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.StdString;

@Namespace("aitheta2") @Properties(inherit = proxima.class)
public class IndexImmutableCloset extends IndexModule {
    static { Loader.load(); }
    /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
    public IndexImmutableCloset(Pointer p) { super(p); }

    public native int init(@Const @ByRef IndexParams params);
    public native int cleanup();

    public native int load(@ByVal @SharedPtr IndexContainer container);
    public native int unload();

    /**
     * key and the count result are uint64_t carried in a Java long, so values at or above 2^63
     * appear negative; compare them with Long.compareUnsigned.
     */
    public native int fetch(@Cast("uint64_t") long key, @Cast({"char*", "std::string*"}) @StdString BytePointer result);
    public native @Cast("uint64_t") long count();
}
