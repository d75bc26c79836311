/*
 * Exposes two static native functions that return version text as C strings. The static calls need
 * no instance, and the constructors exist only to create or wrap native IndexVersion objects.
 */
package com.alibaba.proxima2.core;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;

@Namespace("aitheta2") @Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class IndexVersion extends Pointer {
    static { Loader.load(); }
    public IndexVersion(Pointer p) { super(p); }
    /**
     * Allocates a native array of size objects; position and getPointer address single elements.
     */
    public IndexVersion(long size) { super((Pointer)null); allocateArray(size); }
    private native void allocateArray(long size);
    @Override public IndexVersion position(long position) {
        return (IndexVersion)super.position(position);
    }
    @Override public IndexVersion getPointer(long i) {
        return new IndexVersion(this).offsetAddress(i);
    }
    
    public IndexVersion() { super((Pointer)null); allocate(); }
    private native void allocate();
    
    /**
     * Returns a pointer to a C string; BytePointer.getString() copies it, up to its terminating
     * zero, into a Java String.
     */
    public static native @Cast("const char*") BytePointer String();
    public static native @Cast("const char*") BytePointer Details();
}
