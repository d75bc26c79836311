/*
 * Exposes a native aitheta2 IndexParams key-value parameter object to Java through JavaCPP, so
 * every call crosses into C++ and the Java object holds only the native address. Values go in
 * through typed set overloads, each bound by @Name to one instantiation of the C++ set template.
 * They come out either through get overloads that fill a caller-supplied pointer, array or buffer
 * and return a C++ bool, or through get_as_* methods that return the value directly. Keyed methods
 * take a String or a BytePointer key, and a String is converted to a std::string on each call.
 * Whole parameter sets can be copied, merged, parsed from a string buffer or serialized to one.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import org.bytedeco.javacpp.BoolPointer;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.CLongPointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.LongPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.ShortPointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Inheriting the proxima presets makes JavaCPP use that class's native library and include
 * settings, which the static Loader.load() call at the bottom relies on when the class is first
 * used.
 */
@Properties(inherit = proxima.class)
@Namespace("aitheta2")
public class IndexParams extends Pointer {
    /**
     * Passing null to the superclass leaves the address empty, then allocate() constructs a new
     * native object and stores its address in this wrapper.
     */
    public IndexParams() { super((Pointer)null); allocate(); }
    private native void allocate();
    /**
     * Builds a new native object from rhs through the C++ copy constructor instead of wrapping
     * rhs's own address.
     */
    public IndexParams(@Const @ByRef IndexParams rhs) { super((Pointer)null); allocate(rhs); }
    private native void allocate(@Const @ByRef IndexParams rhs);
    /**
     * Named put because Java cannot overload '='; it invokes the C++ assignment operator on this
     * object and returns a wrapper for the reference that operator returns.
     */
    public native @ByRef @Name("operator =") IndexParams put(@Const @ByRef IndexParams rhs);

    public native @Cast("bool") boolean has(@StdString BytePointer key);
    public native @Cast("bool") boolean has(@StdString String key);
    public native @Cast("bool") boolean empty();
    public native void clear();
    public native @Cast("bool") boolean erase(@StdString BytePointer key);
    public native @Cast("bool") boolean erase(@StdString String key);
    public native void merge(@Const @ByRef IndexParams rhs);
    /**
     * The Java parameter type picks the template instantiation, so a literal 5 goes to set<int>
     * while 5L goes to set<long>, and the T&& cast hands the value over as an rvalue reference.
     */
    public native @Name("set<bool>") void set(@StdString BytePointer key, @Cast("bool&&") boolean value);
    public native @Name("set<bool>") void set(@StdString String key, @Cast("bool&&") boolean value);
    public native @Name("set<int>") void set(@StdString BytePointer key, @Cast("int&&") int value);
    public native @Name("set<int>") void set(@StdString String key, @Cast("int&&") int value);
    public native @Name("set<long>") void set(@StdString BytePointer key, @Cast("long&&") long value);
    public native @Name("set<long>") void set(@StdString String key, @Cast("long&&") long value);
    public native @Name("set<float>") void set(@StdString BytePointer key, @Cast("float&&") float value);
    public native @Name("set<float>") void set(@StdString String key, @Cast("float&&") float value);
    public native @Name("set<double>") void set(@StdString BytePointer key, @Cast("double&&") double value);
    public native @Name("set<double>") void set(@StdString String key, @Cast("double&&") double value);
    public native @Name("set<short>") void set(@StdString BytePointer key, @Cast("short&&") short value);
    public native @Name("set<short>") void set(@StdString String key, @Cast("short&&") short value);
    /**
     * Java byte is signed, so it maps to int8_t, and no unsigned setter is declared here.
     */
    public native @Name("set<int8_t>") void set(@StdString BytePointer key, @Cast("int8_t&&") byte value);
    public native @Name("set<int8_t>") void set(@StdString String key, @Cast("int8_t&&") byte value);
    public native @Name("set<aitheta2::IndexParams>") void set(@StdString BytePointer key, @ByRef(true) IndexParams value);
    public native @Name("set<aitheta2::IndexParams>") void set(@StdString String key, @ByRef(true) IndexParams value);
    /**
     * This is the only string-valued setter, and it has no BytePointer-key form.
     */
    public native @Name("set<std::string&>") void set(@StdString String key,@StdString @ByRef String value);
    /**
     * Each get overload writes into the memory behind its second argument and returns the native
     * bool; JavaCPP maps arrays and NIO buffers to native pointers, so a one-element array such as
     * new int[1] receives a single value.
     */
    public native @Cast("bool") boolean get(@StdString BytePointer key, @Cast("bool*") BoolPointer value);
    public native @Cast("bool") boolean get(@StdString String key, @Cast("bool*") boolean[] value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, @Cast("char*") BytePointer value);
    public native @Cast("bool") boolean get(@StdString String key, @Cast("char*") ByteBuffer value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, @Cast("char*") byte[] value);
    public native @Cast("bool") boolean get(@StdString String key, @Cast("char*") BytePointer value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, @Cast("char*") ByteBuffer value);
    public native @Cast("bool") boolean get(@StdString String key, @Cast("char*") byte[] value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, ShortPointer value);
    public native @Cast("bool") boolean get(@StdString String key, ShortBuffer value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, short[] value);
    public native @Cast("bool") boolean get(@StdString String key, ShortPointer value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, ShortBuffer value);
    public native @Cast("bool") boolean get(@StdString String key, short[] value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, IntPointer value);
    public native @Cast("bool") boolean get(@StdString String key, IntBuffer value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, int[] value);
    public native @Cast("bool") boolean get(@StdString String key, IntPointer value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, IntBuffer value);
    public native @Cast("bool") boolean get(@StdString String key, int[] value);
    /**
     * CLongPointer receives a C long, whose width follows the platform, whereas LongPointer,
     * LongBuffer and long[] are 64-bit Java long storage.
     */
    public native @Cast("bool") boolean get(@StdString BytePointer key, CLongPointer value);
    public native @Cast("bool") boolean get(@StdString String key, CLongPointer value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, LongPointer value);
    public native @Cast("bool") boolean get(@StdString String key, LongBuffer value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, long[] value);
    public native @Cast("bool") boolean get(@StdString String key, LongPointer value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, LongBuffer value);
    public native @Cast("bool") boolean get(@StdString String key, long[] value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, FloatPointer value);
    public native @Cast("bool") boolean get(@StdString String key, FloatBuffer value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, float[] value);
    public native @Cast("bool") boolean get(@StdString String key, FloatPointer value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, FloatBuffer value);
    public native @Cast("bool") boolean get(@StdString String key, float[] value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, DoublePointer value);
    public native @Cast("bool") boolean get(@StdString String key, DoubleBuffer value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, double[] value);
    public native @Cast("bool") boolean get(@StdString String key, DoublePointer value);
    public native @Cast("bool") boolean get(@StdString BytePointer key, DoubleBuffer value);
    public native @Cast("bool") boolean get(@StdString String key, double[] value);
    /**
     * Java has no long double type, so these forms take an untyped Pointer that must point at
     * native storage large enough for a C++ long double.
     */
    public native @Cast("bool") boolean get(@StdString BytePointer key, @Cast("long double*") Pointer value);
    public native @Cast("bool") boolean get(@StdString String key, @Cast("long double*") Pointer value);

    /**
     * Unlike get, the get_as_* methods return the converted value itself rather than a success
     * flag.
     */
    public native @Cast("bool") boolean get_as_bool(@StdString BytePointer key);
    public native @Cast("bool") boolean get_as_bool(@StdString String key);
    public native byte get_as_int8(@StdString BytePointer key);
    public native byte get_as_int8(@StdString String key);
    public native short get_as_int16(@StdString BytePointer key);
    public native short get_as_int16(@StdString String key);
    public native int get_as_int32(@StdString BytePointer key);
    public native int get_as_int32(@StdString String key);
    public native @Cast("int64_t") long get_as_int64(@StdString BytePointer key);
    public native @Cast("int64_t") long get_as_int64(@StdString String key);
    /**
     * Unsigned native values come back in signed Java types of the same width, so large values
     * read negative: a stored uint8 of 200 returns byte -56, and (b & 0xFF) restores 200;
     * Short.toUnsignedInt, Integer.toUnsignedLong and Long.toUnsignedString do the same for the
     * wider types.
     */
    public native @Cast("uint8_t") byte get_as_uint8(@StdString BytePointer key);
    public native @Cast("uint8_t") byte get_as_uint8(@StdString String key);
    public native @Cast("uint16_t") short get_as_uint16(@StdString BytePointer key);
    public native @Cast("uint16_t") short get_as_uint16(@StdString String key);
    public native @Cast("uint32_t") int get_as_uint32(@StdString BytePointer key);
    public native @Cast("uint32_t") int get_as_uint32(@StdString String key);
    public native @Cast("uint64_t") long get_as_uint64(@StdString BytePointer key);
    public native @Cast("uint64_t") long get_as_uint64(@StdString String key);
    public native float get_as_float(@StdString BytePointer key);
    public native float get_as_float(@StdString String key);
    public native double get_as_double(@StdString BytePointer key);
    public native double get_as_double(@StdString String key);
    /**
     * The BytePointer form returns the std::string as native bytes, while the String form converts
     * it to a Java String.
     */
    public native @StdString BytePointer get_as_string(@StdString BytePointer key);
    public native @StdString String get_as_string(@StdString String key);

    /**
     * The result is a BytePointer holding the std::string bytes; getString() turns it into a Java
     * String.
     */
    public native @StdString BytePointer debug_string();
    /**
     * Static, so it is called as IndexParams.ParseFromBuffer(text, params); params is passed as a
     * plain pointer for the native parser to fill, and the bool is the native result.
     */
    public static native @Cast("bool") boolean ParseFromBuffer(@StdString BytePointer buffer,
            IndexParams params);
    public static native @Cast("bool") boolean ParseFromBuffer(@StdString String buffer, IndexParams params);
    public static native void ParseFromEnvironment(IndexParams params);
    /**
     * The std::string* cast makes the native code write the serialized text into the supplied
     * BytePointer, which JavaCPP updates after the call.
     */
    public static native void SerializeToBuffer(@Const @ByRef IndexParams params,
            @StdString @Cast({"char*", "std::string*"}) BytePointer buffer);

    /**
     * Wraps an existing native address without allocating; getPointer uses this constructor.
     */
    public IndexParams(Pointer p) { super(p); }
    /**
     * Allocates a native array of size objects, which position or getPointer then index.
     */
    public IndexParams(long size) { super((Pointer)null); allocateArray(size); }
    private native void allocateArray(long size);
    @Override public IndexParams position(long position) {
        return (IndexParams)super.position(position);
    }
    /**
     * Copies this wrapper's address and offsets it by i elements, so new
     * IndexParams(4).getPointer(2) refers to the third object without moving this wrapper's own
     * position.
     */
    @Override public IndexParams getPointer(long i) {
        return new IndexParams((Pointer)this).offsetAddress(i);
    }

    static { Loader.load(); }
}
