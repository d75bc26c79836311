/*
 * Binds the native class of the same name: a feature set built from an index meta plus a single
 * buffer and its length, supplied either at construction or later through mount(). It overrides
 * the IndexFeatures accessors, so count, dimension, element lookup, type, the compaction flag, raw
 * data and element size all come from the native object.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;

@Namespace("aitheta2") @NoOffset @Properties(inherit = proxima.class)
public class CoherentIndexFeatures extends IndexFeatures {
    static { Loader.load(); }

    public CoherentIndexFeatures(Pointer p) { super(p); }

    /**
     * Allocates a native array of size default-constructed objects; position() and getPointer()
     * then step through that array.
     */
    public CoherentIndexFeatures(long size) { super((Pointer) null); allocateArray(size); }
    private native void allocateArray(long size);

    @Override public CoherentIndexFeatures position(long position) {
        return (CoherentIndexFeatures)super.position(position);
    }
    /**
     * Returns a new wrapper moved i elements past this one and keeps the subtype, so calls can be
     * chained.
     */
    @Override public CoherentIndexFeatures getPointer(long i) {
        return new CoherentIndexFeatures(this).offsetAddress(i);
    }



    public CoherentIndexFeatures() { super((Pointer) null); allocate(); }
    private native void allocate();

    public CoherentIndexFeatures(@Const @ByRef IndexMeta meta) { super((Pointer) null); allocate(meta); }
    private native void allocate(@Const @ByRef IndexMeta meta);

    public CoherentIndexFeatures(@Const @ByRef IndexMeta meta, @Const Pointer buf, @Cast("size_t") long len) { super((Pointer) null); allocate(meta, buf, len); }
    private native void allocate(@Const @ByRef IndexMeta meta, @Const Pointer buf, @Cast("size_t") long len);


    public native void mount(@Const @ByRef IndexMeta meta, @Const Pointer buf, @Cast("size_t") long len);


    public native void mount(@Const Pointer buf, @Cast("size_t") long len);

    @Override public native @Cast("size_t") long count();

    @Override public native @Cast("size_t") long dimension();

    @Override public native @Const Pointer element(@Cast("size_t") long index);

    /**
     * The native FeatureTypes enum comes back as its int value.
     */
    @Override public native @Cast("aitheta2::IndexMeta::FeatureTypes") int type();

    @Override public native @Cast("bool") boolean is_compacted();

    @Override public native @Const Pointer data();

    @Override public native @Cast("size_t") long element_size();
}
