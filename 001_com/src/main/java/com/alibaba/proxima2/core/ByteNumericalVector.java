/*
 * Wraps a native growable vector of int8_t values through JavaCPP, mapping each method one-to-one
 * onto a native member. Java bytes cross the boundary unchanged, so values range from -128 to 127.
 * The value constructors start from a null address and let allocate() build the native object,
 * while the Pointer constructor wraps one that already exists.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import java.nio.ByteBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Properties;

@Name("ailego::NumericalVector<int8_t>")
@Properties(inherit = proxima.class)
public class ByteNumericalVector extends Pointer {
    static { Loader.load(); }

    public ByteNumericalVector(Pointer p) { super(p); }

    public ByteNumericalVector() { super((Pointer) null); allocate(); }
    private native void allocate();

    public ByteNumericalVector(@Cast("size_t") long dim) { super((Pointer) null); allocate(dim); }
    private native void allocate(@Cast("size_t") long dim);

    /**
     * Builds dim elements that all equal val; for example, (3, 7) gives 7, 7, 7.
     */
    public ByteNumericalVector(@Cast("size_t") long dim, byte val) { super((Pointer) null); allocate(dim, val); }
    private native void allocate(@Cast("size_t") long dim, byte val);

    public ByteNumericalVector(@Const @ByRef ByteNumericalVector rhs) { super((Pointer) null); allocate(rhs); }
    private native void allocate(@Const @ByRef ByteNumericalVector rhs);

    public native @ByRef @Name("operator =")
    ByteNumericalVector put(@Const @ByRef ByteNumericalVector rhs);

    /**
     * Maps operator[] and returns a reference, so writes through the returned BytePointer change
     * the stored element.
     */
    public native @ByRef @Name("operator []")
    BytePointer get(@Cast("size_t") long index);

    public native @ByRef ByteNumericalVector append(byte val);

    public native void assign(@Const BytePointer data, @Cast("size_t") long count);

    public native void assign(@Const ByteBuffer data, @Cast("size_t") long count);

    public native void assign(@Const byte[] data, @Cast("size_t") long count);

    /**
     * Fills the vector with count copies of val, unlike the overloads above, which copy count
     * elements from a source.
     */
    public native void assign(@Cast("size_t") long count, byte val);

    public native @ByRef
    BytePointer at(@Cast("size_t") long index);

    public native BytePointer begin();

    /**
     * Renamed from capacity because JavaCPP's Pointer already defines capacity() for its own
     * buffer bookkeeping.
     */
    public native @Cast("size_t") @Name("capacity")
    long _capacity();

    public native void clear();

    public native BytePointer data();

    public native @Cast("bool")
    boolean empty();

    public native BytePointer end();

    public native @ByRef BytePointer front();

    public native void reserve(@Cast("size_t") long capacity);

    public native void resize(@Cast("size_t") long size);

    /**
     * Like resize(size), but any slots added by growing are set to val; for example, growing from
     * 2 to 4 with val 5 makes elements 2 and 3 equal 5.
     */
    public native void resize(@Cast("size_t") long size, byte val);

    public native @Cast("size_t") long size();

    public native @Cast("size_t") long dimension();

    public native @Cast("size_t") long bytes();

    public native void swap(@ByRef ByteNumericalVector other);
}
