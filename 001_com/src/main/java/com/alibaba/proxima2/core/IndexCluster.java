/*
 * Exposes a native clustering module and its Centroid record to Java through JavaCPP, with each
 * Java method forwarding to the member of the same name in the aitheta2 C++ class. init takes
 * index metadata and parameters, mount takes a shared feature set, and cluster and classify take a
 * CentroidList by reference, so native code works on the caller's own list. label reads the
 * centroids through a const reference and writes into a vector of unsigned 32-bit labels. Centroid
 * wraps one native centroid holding a feature, a score, a follower count, similar-item pointers
 * and nested subitems.
 */
package com.alibaba.proxima2.core;

import java.nio.IntBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.annotation.ByPtrPtr;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.StdString;
import org.bytedeco.javacpp.annotation.StdVector;

/**
 * The static block runs Loader.load() so the native library is loaded before any native method of
 * this class runs; the inherited preset supplies the headers and link settings.
 */
@Namespace("aitheta2") @Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class IndexCluster extends IndexModule {
    static { Loader.load(); }

    /**
     * Wraps an existing native object at p without allocating, and no deallocator is attached, so
     * this handle does not free that memory.
     */
    public IndexCluster(Pointer p) { super(p); }

    @NoOffset public static class Centroid extends Pointer {
        static { Loader.load(); }

        public Centroid(Pointer p) { super(p); }
        /**
         * Allocates a native array of size default-constructed centroids; position and getPointer
         * then pick elements, e.g. getPointer(2) returns a new handle two elements past this one.
         */
        public Centroid(long size) { super((Pointer)null); allocateArray(size); }
        private native void allocateArray(long size);
        @Override public Centroid position(long position) { return (Centroid)super.position(position); }
        @Override public Centroid getPointer(long i) { return new Centroid((Pointer)this).offsetAddress(i); }

public Centroid() { super((Pointer)null); allocate(); }
private native void allocate();
public Centroid(@Const Pointer feat, @Cast("size_t") long bytes) { super((Pointer)null); allocate(feat, bytes); }
private native void allocate(@Const Pointer feat, @Cast("size_t") long bytes);
public Centroid(@Const @ByRef Centroid rhs) { super((Pointer)null); allocate(rhs); }
private native void allocate(@Const @ByRef Centroid rhs);
/**
 * Maps C++ copy assignment: the contents of rhs are copied into this native centroid.
 */
public native @ByRef @Name("operator =") Centroid put(@Const @ByRef Centroid rhs);

/**
 * Maps the C++ operator<, so Java code that sorts centroids with it gets the same order as native
 * sorting.
 */
public native @Cast("bool") @Name("operator <") boolean lessThan(@Const @ByRef Centroid other);

public native @Cast("bool") boolean is_matched(@Const @ByRef IndexMeta meta);

public native void set_feature(@Const Pointer feature, @Cast("size_t") long size);
public native void set_score(double score);
public native void set_follows(@Cast("size_t") long follows);
public native void set_similars(@Cast("const void**") @StdVector PointerPointer similars);
public native void set_similars(@Cast("const void**") @StdVector @ByPtrPtr Pointer similars);
public native void set_subitems(@Const @ByRef CentroidList subitems);

public native @StdString BytePointer mutable_buffer();
public native @StdString BytePointer buffer();

/**
 * Bind the float and double instances of the C++ member templates mutable_vector and vector; Java
 * cannot name template arguments, so each instance gets its own method.
 */
public native @Name("mutable_vector<float>") FloatNumericalVector float_mutable_vector();
public native @Name("mutable_vector<double>") DoubleNumericalVector double_mutable_vector();

/**
 * Returned by const reference, so the Java object aliases storage inside this centroid and is only
 * valid while the centroid lives.
 */
public native @Const @ByRef @Name("vector<float>") FloatNumericalVector float_vector();
public native @Const @ByRef @Name("vector<double>") DoubleNumericalVector double_vector();

public native @Const Pointer feature();
public native @Cast("size_t") long size();
public native double score();
public native @Cast("size_t") long follows();
public native @Cast("const void**") @StdVector PointerPointer similars();
public native @Cast("const void**") @StdVector PointerPointer mutable_similars();
/**
 * subitems gives a read-only reference to the nested list and mutable_subitems a modifiable one;
 * both point into this centroid rather than a copy.
 */
public native @Const @ByRef CentroidList subitems();
public native CentroidList mutable_subitems();
public native @Cast("size_t") long subcount();
    }

    public native int init(@Const @ByRef IndexMeta meta, @Const @ByRef IndexParams params);
    public native int cleanup();

    public native int reset();
    public native int update(@Const @ByRef IndexParams params);
    /**
     * count is a C++ uint32_t held in a Java int, so passing -1 reaches native code as 4294967295.
     */
    public native void suggest(@Cast("uint32_t") int count);
    public native int mount(@SharedPtr IndexFeatures feats);

    public native int cluster(@ByRef CentroidList centroids);
    /**
     * Overloads with an IndexThreads argument share it with native code through std::shared_ptr,
     * so it stays alive for as long as either side holds it.
     */
    public native int cluster(@SharedPtr IndexThreads threads, @ByRef CentroidList centroids);

    public native int classify(@ByRef CentroidList centroids);
    public native int classify(@SharedPtr IndexThreads threads, @ByRef CentroidList centroids);

    /**
     * Three buffer types for the same uint32_t output vector: IntPointer, NIO IntBuffer or int[].
     * Labels of 2^31 or more read as negative ints, e.g. 4294967295 appears as -1;
     * Integer.toUnsignedLong recovers the value.
     */
    public native int label(@Const @ByRef CentroidList centroids, @Cast("uint32_t*") @StdVector IntPointer labels);
    public native int label(@Const @ByRef CentroidList centroids, @Cast("uint32_t*") @StdVector IntBuffer labels);
    public native int label(@Const @ByRef CentroidList centroids, @Cast("uint32_t*") @StdVector int[] labels);
    public native int label(@SharedPtr IndexThreads threads, @Const @ByRef CentroidList centroids, @Cast("uint32_t*") @StdVector IntPointer labels);
    public native int label(@SharedPtr IndexThreads threads, @Const @ByRef CentroidList centroids, @Cast("uint32_t*") @StdVector IntBuffer labels);
    public native int label(@SharedPtr IndexThreads threads, @Const @ByRef CentroidList centroids, @Cast("uint32_t*") @StdVector int[] labels);
}
