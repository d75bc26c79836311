/*
 * Describes the layout of a query vector for native aitheta2 code: its feature type, unit size and
 * dimension, with element_size reported from them. It can be built with or without an explicit
 * unit size. The two set_meta forms later reset the same fields in the same two ways, while
 * set_dimension changes only the dimension.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;

@Properties(inherit = proxima.class)
@Namespace("aitheta2")
@NoOffset
public class IndexQueryMeta extends Pointer {
    public IndexQueryMeta() { super((Pointer)null); allocate(); }
    private native void allocate();
    /**
     * The three-argument form sets type, unit size and dimension explicitly; type is an int cast
     * to the native FeatureTypes enum, so it has to be one of that enum's values.
     */
    public IndexQueryMeta(@Cast("aitheta2::IndexMeta::FeatureTypes") int type,
            @Cast("uint32_t") int unit_size, @Cast("uint32_t") int dimension) {
        super((Pointer)null);
        allocate(type, unit_size, dimension);
    }
    private native void allocate(@Cast("aitheta2::IndexMeta::FeatureTypes") int type,
            @Cast("uint32_t") int unit_size, @Cast("uint32_t") int dimension);
    /**
     * The two-argument form leaves the unit size to the native constructor.
     */
    public IndexQueryMeta(@Cast("aitheta2::IndexMeta::FeatureTypes") int type,
            @Cast("uint32_t") int dimension) {
        super((Pointer)null);
        allocate(type, dimension);
    }
    private native void allocate(@Cast("aitheta2::IndexMeta::FeatureTypes") int type,
            @Cast("uint32_t") int dimension);
    public native @Cast("aitheta2::IndexMeta::FeatureTypes") int type();
    /**
     * uint32_t values arrive in a Java int, so anything above Integer.MAX_VALUE reads negative;
     * Integer.toUnsignedLong recovers it, turning -1 into 4294967295.
     */
    public native @Cast("uint32_t") int dimension();
    public native @Cast("uint32_t") int unit_size();
    public native @Cast("uint32_t") int element_size();
    public native void set_dimension(@Cast("uint32_t") int dimension);
    public native void set_meta(@Cast("aitheta2::IndexMeta::FeatureTypes") int type,
            @Cast("uint32_t") int unit_size, @Cast("uint32_t") int dimension);
    public native void set_meta(@Cast("aitheta2::IndexMeta::FeatureTypes") int type,
            @Cast("uint32_t") int dimension);
    public IndexQueryMeta(Pointer p) { super(p); }
    /**
     * Allocates a native array of size metas, which position or getPointer then index.
     */
    public IndexQueryMeta(long size) { super((Pointer)null); allocateArray(size); }
    private native void allocateArray(long size);
    @Override public IndexQueryMeta position(long position) {
        return (IndexQueryMeta)super.position(position);
    }
    @Override public IndexQueryMeta getPointer(long i) {
        return new IndexQueryMeta((Pointer)this).offsetAddress(i);
    }

    static { Loader.load(); }
}
