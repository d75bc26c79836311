/*
 * Wraps a native growable vector of double values through JavaCPP, mapping each method one-to-one
 * onto a native member. Element access returns DoublePointer references into native memory rather
 * than Java copies. The value constructors start from a null address and let allocate() build the
 * native object, while the Pointer constructor wraps one that already exists.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import java.nio.DoubleBuffer;

import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Properties;

@Name("ailego::NumericalVector<double>")
@Properties(inherit = proxima.class)
public class DoubleNumericalVector extends Pointer {
    static { Loader.load(); }

    public DoubleNumericalVector(Pointer p) { super(p); }

    public DoubleNumericalVector() { super((Pointer) null); allocate(); }
    private native void allocate();

    public DoubleNumericalVector(@Cast("size_t") long dim) { super((Pointer) null); allocate(dim); }
    private native void allocate(@Cast("size_t") long dim);

    /**
     * Builds dim elements that all equal val; for example, (4, 0.5) gives 0.5, 0.5, 0.5, 0.5.
     */
    public DoubleNumericalVector(@Cast("size_t") long dim, double val) { super((Pointer) null); allocate(dim, val);}
    private native void allocate(@Cast("size_t") long dim, double val);

    public DoubleNumericalVector(@Const @ByRef DoubleNumericalVector rhs) { super((Pointer) null); allocate(rhs); }
    private native void allocate(@Const @ByRef DoubleNumericalVector rhs);

    public native @ByRef @Name("operator =") DoubleNumericalVector put(@Const @ByRef DoubleNumericalVector rhs);

    /**
     * Maps operator[] and returns a reference, so writes through the returned DoublePointer change
     * the stored element.
     */
    public native @ByRef @Name("operator []")
    DoublePointer get(@Cast("size_t") long index);

    public native @ByRef DoubleNumericalVector append(double val);

    public native void assign(@Const DoublePointer data, @Cast("size_t") long count);

    public native void assign(@Const DoubleBuffer data, @Cast("size_t") long count);

    public native void assign(@Const double[] data, @Cast("size_t") long count);

    /**
     * Fills the vector with count copies of val, unlike the overloads above, which copy count
     * elements from a pointer, buffer or array.
     */
    public native void assign(@Cast("size_t") long count, double val);

    public native @ByRef
    DoublePointer at(@Cast("size_t") long index);

    public native DoublePointer begin();

    /**
     * Renamed from capacity because JavaCPP's Pointer already defines capacity() for its own
     * buffer bookkeeping.
     */
    public native @Cast("size_t") @Name("capacity")
    long _capacity();

    public native void clear();

    public native DoublePointer data();

    public native @Cast("bool")
    boolean empty();

    public native DoublePointer end();

    public native @ByRef DoublePointer front();

    public native void reserve(@Cast("size_t") long capacity);

    public native void resize(@Cast("size_t") long size);

    /**
     * Like resize(size), but any slots added by growing are set to val; for example, growing from
     * 1 to 3 with val 2.0 makes elements 1 and 2 equal 2.0.
     */
    public native void resize(@Cast("size_t") long size, double val);

    public native @Cast("size_t")
    long size();

    public native @Cast("size_t") long dimension();

    public native @Cast("size_t") long bytes();

    public native void swap(@ByRef DoubleNumericalVector other);
}
