/*
 * Base binding shared by native aitheta2 modules, exposing a debug string, a name and a revision;
 * IndexImmutableCloset, IndexLogger and IndexMeasure extend it and inherit these calls.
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

@Namespace("aitheta2") @Properties(inherit = proxima.class)
public class IndexModule extends Pointer {
    static { Loader.load(); }
    /**
     * Allocates a fresh native module, whereas the Pointer constructor wraps an existing address
     * without allocating.
     */
    public IndexModule() { super((Pointer)null); allocate(); }
    private native void allocate();
    public IndexModule(long size) { super((Pointer)null); allocateArray(size); }
    private native void allocateArray(long size);
    /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
    public IndexModule(Pointer p) { super(p); }
    @Override public IndexModule position(long position) {
        return (IndexModule)super.position(position);
    }
    /**
     * Wraps the same native address offset by i elements in a new object through the cast
     * constructor, so nothing new is allocated.
     */
    @Override public IndexModule getPointer(long i) {
        return new IndexModule(this).offsetAddress(i);
    }

    public native @StdString BytePointer debug_string();
    public native @StdString BytePointer name();
    public native @Cast("uint32_t") int revision();
}
