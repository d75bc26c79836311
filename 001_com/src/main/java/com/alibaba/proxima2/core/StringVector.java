/*
 * Wraps a native std::vector<std::string> through JavaCPP so Java code can size, read and write
 * it. The native methods map onto C++ members such as size, resize, at and operator=, and the Java
 * helpers are built from those few calls. Constructors that take values allocate exactly as many
 * elements as they are given, then copy each value into its slot. Strings cross the boundary as
 * std::string, so each put converts its Java or byte value into the native element.
 */
package com.alibaba.proxima2.core;

import java.util.Arrays;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Index;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.StdString;
import org.bytedeco.javacpp.annotation.ValueSetter;

/**
 * Binding for a std::vector of std::string.
 */
@Name("std::vector<std::string>") @Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class StringVector extends Pointer {
    static { Loader.load(); }

    /**
     * Wraps an existing native vector at p without allocating a new one.
     */
    public StringVector(Pointer p) { super(p); }
    /**
     * Allocates a one-element vector, then writes the value into slot 0; the varargs forms below
     * allocate array.length elements before filling them.
     */
    public StringVector(BytePointer value) { this(1); put(0, value); }
    public StringVector(BytePointer ... array) { this(array.length); put(array); }
    public StringVector(String value) { this(1); put(0, value); }
    public StringVector(String ... array) { this(array.length); put(array); }
    public StringVector()       { allocate();  }
    public StringVector(long n) { allocate(n); }
    private native void allocate();
    private native void allocate(@Cast("size_t") long n);
    /**
     * Copy-assigns the other vector's contents into this one through C++ operator=.
     */
    public native @Name("operator =") @ByRef StringVector put(@ByRef StringVector x);

    public boolean empty() { return size() == 0; }
    public native long size();
    /**
     * Clearing is a resize to zero, so all elements are destroyed on the native side.
     */
    public void clear() { resize(0); }
    public native void resize(@Cast("size_t") long n);

    /**
     * Reads through at(), so the C++ side checks the index against the size.
     */
    @Index(function = "at") public native @StdString BytePointer get(@Cast("size_t") long i);
    public native StringVector put(@Cast("size_t") long i, BytePointer value);
    /**
     * As a value setter on at(), it assigns the converted string to an existing element; the index
     * must already be below size().
     */
    @ValueSetter @Index(function = "at") public native StringVector put(@Cast("size_t") long i, @StdString String value);

    public native @ByVal Iterator insert(@ByVal Iterator pos, @StdString BytePointer x);
    public native @ByVal Iterator erase(@ByVal Iterator pos);
    public native @ByVal Iterator begin();
    public native @ByVal Iterator end();
    /**
     * Walk it from begin() with increment() until equals(end()) is true; erase and insert return
     * the iterator to continue from.
     */
    @NoOffset @Name("iterator") public static class Iterator extends Pointer {
        public Iterator(Pointer p) { super(p); }
        public Iterator() { }

        public native @ByRef @Name("operator ++") Iterator increment();
        public native @Name("operator ==") boolean equals(@ByRef Iterator it);
        public native @Const @StdString @Name("operator *") BytePointer get();
    }

    public BytePointer[] get() {
        // Java arrays are int-indexed, so the copy is capped at Integer.MAX_VALUE elements; a size
        // of 3 gives an array of 3 BytePointers, each read by get(i).
        BytePointer[] array = new BytePointer[size() < Integer.MAX_VALUE ? (int)size() : Integer.MAX_VALUE];
        for (int i = 0; i < array.length; i++) {
            array[i] = get(i);
        }
        return array;
    }
    @Override public String toString() {
        return Arrays.toString(get());
    }

    /**
     * Needs a non-empty vector. The last element is read before resize drops it.
     */
    public BytePointer pop_back() {
        long size = size();
        BytePointer value = get(size - 1);
        resize(size - 1);
        return value;
    }
    /**
     * Grows by one and writes into the old size as index: with size 2 it resizes to 3 and puts the
     * value at index 2.
     */
    public StringVector push_back(BytePointer value) {
        long size = size();
        resize(size + 1);
        return put(size, value);
    }
    /**
     * Leaves the vector with exactly one element, whatever its size was before.
     */
    public StringVector put(BytePointer value) {
        if (size() != 1) { resize(1); }
        return put(0, value);
    }
    public StringVector put(BytePointer ... array) {
        // Resizes only when the length differs, then overwrites every slot in order, so the result
        // equals the array.
        if (size() != array.length) { resize(array.length); }
        for (int i = 0; i < array.length; i++) {
            put(i, array[i]);
        }
        return this;
    }

    /**
     * Same growth as the BytePointer push_back, with the String converted by the value setter.
     */
    public StringVector push_back(String value) {
        long size = size();
        resize(size + 1);
        return put(size, value);
    }
    public StringVector put(String value) {
        if (size() != 1) { resize(1); }
        return put(0, value);
    }
    /**
     * String form of the varargs put: the vector ends with exactly array.length elements.
     */
    public StringVector put(String ... array) {
        if (size() != array.length) { resize(array.length); }
        for (int i = 0; i < array.length; i++) {
            put(i, array[i]);
        }
        return this;
    }
}
