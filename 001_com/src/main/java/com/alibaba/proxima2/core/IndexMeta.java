/*
 * Binds the native aitheta2 description of indexed features: feature type, dimension, unit and
 * element sizes, major order and space id. For each stage (measure, converter, reformer, trainer,
 * builder, searcher, reducer, streamer) it also holds a name, a revision and IndexParams. Setters
 * and set_meta change it, serialize and deserialize convert it to and from bytes, and static
 * helpers compute per-type sizes without an instance.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.StdString;

@Namespace("aitheta2") @NoOffset @Properties(inherit = proxima.class)
public class IndexMeta extends Pointer {
    static { Loader.load(); }
    /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
    public IndexMeta(Pointer p) { super(p); }
    /** Native array allocator. Access with {@link Pointer#position(long)}. */
    public IndexMeta(long size) { super((Pointer)null); allocateArray(size); }
    private native void allocateArray(long size);
    @Override public IndexMeta position(long position) {
        return (IndexMeta)super.position(position);
    }
    @Override public IndexMeta getPointer(long i) {
        return new IndexMeta((Pointer)this).offsetAddress(i);
    }

    public static final int FT_UNDEFINED = 0;
    public static final int FT_BINARY32 = 1;
    public static final int FT_BINARY64 = 2;
    public static final int FT_FP16 = 3;
    public static final int FT_FP32 = 4;
    public static final int FT_FP64 = 5;
    public static final int FT_INT8 = 6;
    public static final int FT_INT16 = 7;
    public static final int FT_INT4 = 8;
    /**
     * MO_ values are likewise cast to MajorOrders by major_order and set_major_order.
     */
    public static final int MO_UNDEFINED = 0;
    public static final int MO_ROW = 1;
    public static final int MO_COLUMN = 2;

    public IndexMeta() { super((Pointer)null); allocate(); }
    private native void allocate();

    /**
     * type takes one of the FT_ constants; dimension is a uint32_t carried in a Java int.
     */
    public IndexMeta(@Cast("aitheta2::IndexMeta::FeatureTypes") int type, @Cast("uint32_t") int dimension) {
        super((Pointer)null); allocate(type, dimension);
    }
    private native void allocate(@Cast("aitheta2::IndexMeta::FeatureTypes") int type, @Cast("uint32_t") int dimension);

    /**
     * The copy constructor and put take a const reference, so rhs is left unchanged, unlike the
     * rvalue forms in IndexMemory.
     */
    public IndexMeta(@Const @ByRef IndexMeta rhs) { super((Pointer)null); allocate(rhs); }
    private native void allocate(@Const @ByRef IndexMeta rhs);
    public native @ByRef @Name("operator =") IndexMeta put(@Const @ByRef IndexMeta rhs);

    public native void clear();
    public native @Cast("aitheta2::IndexMeta::MajorOrders") int major_order();
    public native @Cast("aitheta2::IndexMeta::FeatureTypes") int type();
    /**
     * uint32_t results arrive in Java ints, so 3000000000 reads as -1294967296; widen with
     * Integer.toUnsignedLong when values may exceed 2147483647.
     */
    public native @Cast("uint32_t") int dimension();
    public native @Cast("uint32_t") int unit_size();
    public native @Cast("uint32_t") int element_size();
    /**
     * space_id is a uint64_t carried in a long; use Long.toUnsignedString to display it when the
     * top bit may be set.
     */
    public native @Cast("uint64_t") long space_id();
    public native @Cast("uint32_t") int measure_revision();
    public native @Cast("uint32_t") int converter_revision();
    public native @Cast("uint32_t") int reformer_revision();
    public native @Cast("uint32_t") int trainer_revision();
    public native @Cast("uint32_t") int builder_revision();
    public native @Cast("uint32_t") int searcher_revision();
    public native @Cast("uint32_t") int reducer_revision();
    public native @Cast("uint32_t") int streamer_revision();
    public native @StdString BytePointer measure_name();
    public native @StdString BytePointer converter_name();
    public native @StdString BytePointer reformer_name();
    public native @StdString BytePointer trainer_name();
    public native @StdString BytePointer builder_name();
    public native @StdString BytePointer reducer_name();
    public native @StdString BytePointer searcher_name();
    public native @StdString BytePointer streamer_name();
    public native @Const @ByRef IndexParams measure_params();
    public native @Const @ByRef IndexParams converter_params();
    public native @Const @ByRef IndexParams reformer_params();
    public native @Const @ByRef IndexParams trainer_params();
    public native @Const @ByRef IndexParams builder_params();
    public native @Const @ByRef IndexParams reducer_params();
    public native @Const @ByRef IndexParams searcher_params();
    public native @Const @ByRef IndexParams streamer_params();
    /**
     * attributes gives a const view, while mutable_attributes returns a plain pointer whose
     * changes land in this meta's native attributes.
     */
    public native @Const @ByRef IndexParams attributes();
    public native IndexParams mutable_attributes();
    public native void set_major_order(@Cast("aitheta2::IndexMeta::MajorOrders") int order);
    public native void set_dimension(@Cast("uint32_t") int dimension);
    public native void set_meta(@Cast("aitheta2::IndexMeta::FeatureTypes") int type, @Cast("uint32_t") int dimension, @Cast("uint32_t") int unit_size);
    public native void set_meta(@Cast("aitheta2::IndexMeta::FeatureTypes") int type, @Cast("uint32_t") int dimension);
    public native void set_space_id(@Cast("uint64_t") long space_id);

    /**
     * serialize writes into output through std::string*, and deserialize takes raw bytes with
     * their size and reports its outcome as a bool.
     */
    public native void serialize(@Cast({"char*", "std::string*"}) @StdString BytePointer output);
    public native @Cast("bool") boolean deserialize(@Const Pointer data, @Cast("size_t") long size);
    public native @StdString BytePointer debug_string();
    /**
     * These static helpers need no instance; ElementSizeof works from a type, a dimension and, in
     * one overload, a unit_size.
     */
    public static native @Cast("uint32_t") int UnitSizeof(@Cast("aitheta2::IndexMeta::FeatureTypes") int type);
    public static native @Cast("uint32_t") int AlignSizeof(@Cast("aitheta2::IndexMeta::FeatureTypes") int type);
    public static native @Cast("uint32_t") int ElementSizeof(@Cast("aitheta2::IndexMeta::FeatureTypes") int type, @Cast("uint32_t") int dimension, @Cast("uint32_t") int unit_size);
    public static native @Cast("uint32_t") int ElementSizeof(@Cast("aitheta2::IndexMeta::FeatureTypes") int type, @Cast("uint32_t") int dimension);
}
