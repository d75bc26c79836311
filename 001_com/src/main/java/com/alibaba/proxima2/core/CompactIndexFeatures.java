/*
 * Binds the native class of the same name: a feature set filled one element at a time. emplace
 * appends a feature, replace overwrites the feature at an index, and resize, reserve and clear
 * manage the count. Construction needs an index meta, or another instance to copy from, and the
 * IndexFeatures accessors read their values back from the native object.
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

@Namespace("aitheta2") @NoOffset @Properties(inherit = proxima.class)
public class CompactIndexFeatures extends IndexFeatures {
    static { Loader.load(); }

    public CompactIndexFeatures(Pointer p) { super(p); }

    public CompactIndexFeatures(@Const @ByRef IndexMeta meta) { super((Pointer) null); allocate(meta); }
    private native void allocate(@Const @ByRef IndexMeta meta);

    public CompactIndexFeatures(@Const @ByRef CompactIndexFeatures rhs) { super((Pointer) null); allocate(rhs); }
    private native void allocate(@Const @ByRef CompactIndexFeatures rhs);


    /**
     * Maps C++ copy assignment: it replaces this object's contents with those of rhs and returns
     * this wrapper.
     */
    public native @ByRef @Name("operator =") CompactIndexFeatures put(@Const @ByRef CompactIndexFeatures rhs);

    public native void emplace(@Const Pointer feat);

    public native void replace(@Cast("size_t") long index, @Const Pointer feat);

    /**
     * The parameter is named index, but it is passed as the new size_t count.
     */
    public native void resize(@Cast("size_t") long index);

    public native void reserve(@Cast("size_t") long size);

    public native void clear();

    /**
     * Unlike element(), which returns a const pointer, at() gives a non-const Pointer to the
     * stored element.
     */
    public native Pointer at(@Cast("size_t") long index);

    @Override public native @Cast("size_t") long count();

    @Override public native @Cast("size_t") long dimension();

    @Override public native @Const Pointer element(@Cast("size_t") long index);

    @Override public native @Cast("aitheta2::IndexMeta::FeatureTypes") int type();

    @Override public native @Cast("bool") boolean is_compacted();

    @Override public native @Const Pointer data();

    @Override public native @Cast("size_t") long element_size();
}
