/*
 * Binds the native class of the same name: a feature set described by an index meta and an array
 * of feats_count separate feature pointers, rather than one contiguous buffer. The pointers are
 * supplied at construction or later through mount(), and each form comes with and without a meta.
 * The IndexFeatures accessors are overridden to read count, dimension, elements, type and element
 * size from the native object.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.annotation.ByPtrPtr;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;

@Namespace("aitheta2") @NoOffset @Properties(inherit = proxima.class)
public class FlexibleIndexFeatures extends IndexFeatures {
    static { Loader.load(); }

    public FlexibleIndexFeatures(Pointer p) { super(p); }

    /**
     * Allocates a native array of size default-constructed objects; position() and getPointer()
     * index into that array.
     */
    public FlexibleIndexFeatures(long size) { super((Pointer) null); allocateArray(size); }
    private native void allocateArray(long size);

    @Override public FlexibleIndexFeatures position(long position) {
        return (FlexibleIndexFeatures)super.position(position);
    }
    /**
     * Returns a new wrapper offset by i elements, typed as this subclass so chained calls keep the
     * type.
     */
    @Override public FlexibleIndexFeatures getPointer(long i) {
        return new FlexibleIndexFeatures(this).offsetAddress(i);
    }



    public FlexibleIndexFeatures() { super((Pointer) null); allocate(); }
    private native void allocate();

    public FlexibleIndexFeatures(@Const @ByRef IndexMeta meta) { super((Pointer) null); allocate(meta); }
    private native void allocate(@Const @ByRef IndexMeta meta);

    /**
     * feats is a PointerPointer holding one address per feature; the native side reads feats_count
     * of them.
     */
    public FlexibleIndexFeatures(@Const @ByRef IndexMeta meta, @Cast("const void*const*") PointerPointer feats, @Cast("size_t") long feats_count) { super((Pointer) null); allocate(meta, feats, feats_count); }
    private native void allocate(@Const @ByRef IndexMeta meta, @Cast("const void*const*") PointerPointer feats, @Cast("size_t") long feats_count);

    public FlexibleIndexFeatures(@Const @ByRef IndexMeta meta, @Cast("const void*const*") @ByPtrPtr Pointer feats, @Cast("size_t") long feats_count) { super((Pointer) null); allocate(meta, feats, feats_count); }
    private native void allocate(@Const @ByRef IndexMeta meta, @Cast("const void*const*") @ByPtrPtr Pointer feats, @Cast("size_t") long feats_count);


    public native void mount(@Const @ByRef IndexMeta meta, @Cast("const void*const*") PointerPointer feats, @Cast("size_t") long feats_count);


    public native void mount(@Const @ByRef IndexMeta meta, @Cast("const void*const*") @ByPtrPtr Pointer feats, @Cast("size_t") long feats_count);


    /**
     * This form takes no meta and passes only a new set of feature pointers and their count.
     */
    public native void mount(@Cast("const void*const*") PointerPointer feats, @Cast("size_t") long feats_count);


    public native void mount(@Cast("const void*const*") @ByPtrPtr Pointer feats, @Cast("size_t") long feats_count);

    @Override public native @Cast("size_t") long count();

    @Override public native @Cast("size_t") long dimension();

    @Override public native @Const Pointer element(@Cast("size_t") long index);

    /**
     * The FeatureTypes enum comes back as its int value.
     */
    @Override public native @Cast("aitheta2::IndexMeta::FeatureTypes") int type();

    @Override public native @Cast("size_t") long element_size();
}
