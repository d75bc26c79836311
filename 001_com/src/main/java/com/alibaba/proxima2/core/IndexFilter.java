/*
 * Wraps a native filter that is called with a uint64 key and answers with a bool. set installs a
 * FilterFunction, reset clears it, is_valid reports the filter's state, and apply invokes the
 * native call operator. The copy constructor and put map to the native copy constructor and
 * assignment operator.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;

@Namespace("aitheta2") @NoOffset @Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class IndexFilter extends Pointer {
    static { Loader.load(); }
    /** Default native constructor. */
    public IndexFilter() { super((Pointer)null); allocate(); }
    /** Native array allocator. Access with {@link Pointer#position(long)}. */
    public IndexFilter(long size) { super((Pointer)null); allocateArray(size); }
    /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
    public IndexFilter(Pointer p) { super(p); }
    private native void allocateArray(long size);
    @Override public IndexFilter position(long position) {
        return (IndexFilter)super.position(position);
    }
    @Override public IndexFilter getPointer(long i) {
        return new IndexFilter((Pointer)this).offsetAddress(i);
    }

    private native void allocate();
    /**
     * Invokes the native copy constructor, so the new wrapper holds its own native filter rather
     * than sharing the address of rhs.
     */
    public IndexFilter(@Const @ByRef IndexFilter rhs) { super((Pointer)null); allocate(rhs); }
    private native void allocate(@Const @ByRef IndexFilter rhs);

    /**
     * Assigns rhs into this object's existing native filter and returns a wrapper for it.
     */
    public native @ByRef @Name("operator =") IndexFilter put(@Const @ByRef IndexFilter rhs);

    /**
     * The Java long is passed as uint64_t, so a key whose top bit is set arrives with the same
     * bits even though it looks negative in Java.
     */
    public native @Cast("bool") @Name("operator ()") boolean apply(@Cast("uint64_t")long key);

    /**
     * The function is passed as an rvalue reference, so the native side may move its contents into
     * the filter.
     */
    public native void set(@ByRef(true) proxima.FilterFunction filter);
    public native void reset();

    public native @Cast("bool") boolean is_valid();
}
