/*
 * Binds the native ailego::Float16 half-precision value to Java through JavaCPP, so each Java
 * object holds the address of one native value or of an array of them. Constructors either
 * allocate native storage or wrap an address that already exists. The remaining methods map by
 * @Name onto C++ operators: compound assignments change the native value in place and return it by
 * reference, comparisons return a C++ bool, and asFloat widens the value to a Java float.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;

@Namespace("ailego")
@Properties(inherit = proxima.class)
public class Float16 extends Pointer {
    static { Loader.load(); }

    /**
     * Passing null to super leaves the address unset until the native allocate stores the address
     * of one newly created value.
     */
    public Float16() { super((Pointer) null); allocate(); }
    /**
     * Allocates size contiguous values; position and getPointer then select among them by element
     * index.
     */
    public Float16(long size) { super((Pointer) null); allocateArray(size); }
    public Float16(Pointer p) { super(p); }
    private native void allocate();
    private native void allocateArray(long size);

    @Override
    public Float16 position(long position) {
        return (Float16) super.position(position);
    }

    @Override
    public Float16 getPointer(long i) {
        // Offsets a copy of this wrapper by i elements, so this object's own address stays
        // unchanged.
        return (Float16) (new Float16(this)).offsetAddress(i);
    }


    /**
     * Maps to C++ assignment from float and returns a reference to the same native value, so calls
     * can be chained, as in put(1f).addPut(2f).
     */
    public native @ByRef @Name("operator =") Float16 put(float rhs);

    public native @ByRef @Name("operator +=") Float16 addPut(float rhs);
    public native @ByRef @Name("operator -=") Float16 subtractPut(float rhs);
    public native @ByRef @Name("operator *=") Float16 multiplyPut(float rhs);
    public native @ByRef @Name("operator /=") Float16 dividePut(float rhs);

    public native @Name("operator float") float asFloat();

    /**
     * This overload takes a Float16, so it does not override equals(Object); Java chooses it only
     * when the argument's static type is Float16.
     */
    public native @Cast("bool") @Name("operator ==") boolean equals(
            @ByRef @Const Float16 rhs);
    public native @Cast("bool") @Name("operator !=") boolean notEquals(
            @ByRef @Const Float16 rhs);
    public native @Cast("bool") @Name("operator <") boolean lessThan(
            @ByRef @Const Float16 rhs);
    public native @Cast("bool") @Name("operator <=") boolean lessThanEquals(
            @ByRef @Const Float16 rhs);
    public native @Cast("bool") @Name("operator >") boolean greaterThan(
            @ByRef @Const Float16 rhs);
    public native @Cast("bool") @Name("operator >=") boolean greaterThanEquals(
            @ByRef @Const Float16 rhs);

    /**
     * The result comes back by value, so it is a separate native value and rhs is left unchanged.
     */
    public native @ByVal static Float16 Absolute(
            @ByRef @Const Float16 x);
}
