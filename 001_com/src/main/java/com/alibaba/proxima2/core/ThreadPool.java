/*
 * Binds the native ailego::ThreadPool through JavaCPP, exposing its control calls (stop, wake,
 * wait, bind) and its state and counter queries as direct native methods. Owned instances are
 * built from a worker count and binding flag, from a flag alone, or from defaults, or come as an
 * array of default pools. Other instances wrap an address owned elsewhere.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;

@Namespace("ailego")
@NoOffset
@Properties(inherit = proxima.class)
public class ThreadPool extends Pointer {
    static {
        Loader.load();
    }

    public ThreadPool(Pointer p) {
        super(p);
    }

    public ThreadPool(long size) {
        super((Pointer) null);
        // allocateArray builds size default-constructed pools. position(i) then selects the i-th
        // pool in place, while getPointer(i) returns a fresh wrapper offset by i elements.
        allocateArray(size);
    }

    private native void allocateArray(long size);

    @Override
    public ThreadPool position(long position) {
        return (ThreadPool) super.position(position);
    }

    @Override
    public ThreadPool getPointer(long i) {
        return (ThreadPool) (new ThreadPool(this)).offsetAddress(i);
    }

    /**
     * size crosses as uint32_t, so a negative value wraps: -1 becomes 4294967295.
     */
    public ThreadPool(@Cast({"uint32_t"}) int size, @Cast({"bool"}) boolean binding) {
        super((Pointer) null);
        allocate(size, binding);
    }

    private native void allocate(@Cast({"uint32_t"}) int size, @Cast({"bool"}) boolean binding);

    public ThreadPool(@Cast({"bool"}) boolean binding) {
        super((Pointer) null);
        allocate(binding);
    }

    private native void allocate(@Cast({"bool"}) boolean binding);

    public ThreadPool() {
        super((Pointer) null);
        allocate();
    }

    private native void allocate();

    @Cast({"size_t"})
    public native long count();

    public native void stop();

    public native void wake_any();

    public native void wake_all();

    public native void wait_finish();

    public native void wait_stop();

    @Cast({"bool"})
    public native boolean is_finished();

    @Cast({"bool"})
    public native boolean is_stopped();

    @Cast({"size_t"})
    public native long worker_count();

    @Cast({"size_t"})
    public native long pending_count();

    @Cast({"size_t"})
    public native long active_count();

    public native int indexof_this();

    public native void bind();

    public native void unbind();
}
