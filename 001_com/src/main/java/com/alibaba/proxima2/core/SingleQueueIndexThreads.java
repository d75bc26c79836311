/*
 * Binds the native aitheta2::SingleQueueIndexThreads as a subclass of the IndexThreads binding,
 * overriding count, stop and indexof_this with native calls. It can be created as one owned
 * instance in several ways: from a thread count and binding flag, from a flag alone, or with
 * defaults. It can also be a native array of default instances, or a wrapper over an existing
 * address.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;

@Namespace("aitheta2")
@NoOffset
@Properties(inherit = proxima.class)
public class SingleQueueIndexThreads extends IndexThreads {
    static {
        Loader.load();
    }

    public SingleQueueIndexThreads(Pointer p) {
        super(p);
    }

    public SingleQueueIndexThreads(long size) {
        super((Pointer) null);
        // allocateArray makes size default-constructed native objects, and position and getPointer
        // then pick elements. For example, getPointer(1) returns a new wrapper one element past
        // this address and leaves this one unchanged.
        allocateArray(size);
    }

    private native void allocateArray(long size);

    @Override
    public SingleQueueIndexThreads position(long position) {
        return (SingleQueueIndexThreads) super.position(position);
    }

    @Override
    public SingleQueueIndexThreads getPointer(long i) {
        return (SingleQueueIndexThreads) (new SingleQueueIndexThreads(this)).offsetAddress(i);
    }

    /**
     * size crosses as uint32_t, so a negative int wraps: -1 becomes 4294967295.
     */
    public SingleQueueIndexThreads(@Cast({"uint32_t"}) int size, @Cast({"bool"}) boolean binding) {
        super((Pointer) null);
        allocate(size, binding);
    }

    private native void allocate(@Cast({"uint32_t"}) int size, @Cast({"bool"}) boolean binding);

    public SingleQueueIndexThreads(@Cast({"bool"}) boolean binding) {
        super((Pointer) null);
        allocate(binding);
    }

    private native void allocate(@Cast({"bool"}) boolean binding);

    public SingleQueueIndexThreads() {
        super((Pointer) null);
        allocate();
    }

    private native void allocate();

    @Override
    @Cast({"size_t"})
    public native long count();

    @Override
    public native void stop();

    @Override
    public native int indexof_this();
}
