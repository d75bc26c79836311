/*
 * Wraps a native ailego::NumericalVector<int16_t> through JavaCPP, so int16 vectors can be built
 * in Java and handed to the Short holders' emplace. Constructors either allocate an owned native
 * vector (empty, sized, filled or copied) or wrap an existing address. All other methods call
 * straight into the native vector.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import java.nio.ShortBuffer;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.ShortPointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Properties;

@Name("ailego::NumericalVector<int16_t>")
@Properties(inherit = proxima.class)
public class ShortNumericalVector extends Pointer {
    static {
        Loader.load();
    }

    public ShortNumericalVector(Pointer p) {
        super(p);
    }


    public ShortNumericalVector() {
        super((Pointer) null);
        allocate();
    }

    private native void allocate();

    public ShortNumericalVector(@Cast({"size_t"}) long dim) {
        super((Pointer) null);
        allocate(dim);
    }

    private native void allocate(@Cast({"size_t"}) long dim);

    public ShortNumericalVector(@Cast({"size_t"}) long dim, short val) {
        super((Pointer) null);
        allocate(dim, val);
    }

    private native void allocate(@Cast({"size_t"}) long dim, short val);

    public ShortNumericalVector(@Const @ByRef ShortNumericalVector rhs) {
        super((Pointer) null);
        allocate(rhs);
    }

    private native void allocate(@Const @ByRef ShortNumericalVector rhs);

    @ByRef
    @Name({"operator ="})
    public native ShortNumericalVector put(@Const @ByRef ShortNumericalVector rhs);

    /**
     * Returns a ShortPointer aimed at element i rather than a copy, so writing through it changes
     * the vector: get(2).put((short) 7) sets the third element.
     */
    @Name({"operator []"})
    @ByRef
    public native ShortPointer get(@Cast({"size_t"}) long i);

    @ByRef
    public native ShortNumericalVector append(short val);

    /**
     * Each assign overload that takes first reads size elements starting at first. For the Java
     * array and buffer forms, JavaCPP turns the data into native memory for the duration of the
     * call.
     */
    public native void assign(@Const ShortPointer first, @Cast({"size_t"}) long size);

    public native void assign(@Const ShortBuffer first, @Cast({"size_t"}) long size);

    public native void assign(@Const short[] first, @Cast({"size_t"}) long size);

    public native void assign(@Cast({"size_t"}) long sz, short val);

    @ByRef
    public native ShortPointer at(@Cast({"size_t"}) long i);

    public native ShortPointer begin();

    @Cast({"size_t"})
    @Name({"capacity"})
    public native long _capacity();

    public native void clear();

    public native ShortPointer data();

    @Cast({"bool"})
    public native boolean empty();

    public native ShortPointer end();

    @ByRef
    public native ShortPointer front();

    public native void reserve(@Cast({"size_t"}) long capacity);

    public native void resize(@Cast({"size_t"}) long sz);

    public native void resize(@Cast({"size_t"}) long sz, short val);

    @Cast({"size_t"})
    public native long size();

    @Cast({"size_t"})
    public native long dimension();

    @Cast({"size_t"})
    public native long bytes();

    public native void swap(@ByRef ShortNumericalVector other);
}
