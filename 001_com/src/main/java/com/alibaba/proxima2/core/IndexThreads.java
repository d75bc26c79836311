/*
 * Wraps a native aitheta2 IndexThreads object, whose only constructor adopts an existing native
 * address rather than creating one.
 */
package com.alibaba.proxima2.core;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;

@Namespace("aitheta2") @Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class IndexThreads extends Pointer {
    static { Loader.load(); }
    /**
     * Adopts an address obtained elsewhere; no native thread object is allocated here.
     */
    public IndexThreads(Pointer p) { super(p); }
    
    /**
     * The size_t result is returned as a signed Java long.
     */
    public native @Cast("size_t") long count();
    public native void stop();
    public native int indexof_this();
}
