/*
 * Binds std::vector<IndexDocument> and adds Java helpers for array copies, stack-style operations
 * and whole-vector replacement. Element reads go through at(). The helpers are built on size and
 * resize, so each put or push_back first sets the length and then writes into the slots.
 */
package com.alibaba.proxima2.core;

import java.util.Arrays;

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

@Name("std::vector<aitheta2::IndexDocument>") @Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class IndexDocumentVector extends Pointer {
    static { Loader.load(); }

    public IndexDocumentVector(Pointer p) { super(p); }
    /**
     * Builds a one-element vector whose single slot is assigned from value.
     */
    public IndexDocumentVector(IndexDocument value) { this(1); put(0, value); }
    public IndexDocumentVector(IndexDocument ... array) { this(array.length); put(array); }
    public IndexDocumentVector()       { allocate();  }
    public IndexDocumentVector(long n) { allocate(n); }
    private native void allocate();
    private native void allocate(@Cast("size_t") long n);
    public native @Name("operator =") @ByRef IndexDocumentVector put(@ByRef IndexDocumentVector x);

    public boolean empty() { return size() == 0; }
    public native long size();
    public void clear() { resize(0); }
    public native void resize(@Cast("size_t") long n);

    /**
     * Uses vector::at, which checks i against the size, so an index out of range makes the native
     * call fail instead of reading past the end.
     */
    @Index(function = "at") public native @ByRef IndexDocument get(@Cast("size_t") long i);
    public native IndexDocumentVector put(@Cast("size_t") long i, IndexDocument value);

    public native @ByVal Iterator insert(@ByVal Iterator pos, @ByRef IndexDocument x);
    public native @ByVal Iterator erase(@ByVal Iterator pos);
    public native @ByVal Iterator begin();
    public native @ByVal Iterator end();
    /**
     * Walk with it = begin(), then loop while !it.equals(end()), reading it.get() and calling
     * it.increment(); equals maps C++ operator== and overloads Object.equals rather than
     * overriding it.
     */
    @NoOffset @Name("iterator") public static class Iterator extends Pointer {
        public Iterator(Pointer p) { super(p); }
        public Iterator() { }

        public native @ByRef @Name("operator ++") Iterator increment();
        public native @Name("operator ==") boolean equals(@ByRef Iterator it);
        public native @Const @ByRef @Name("operator *") IndexDocument get();
    }

    public IndexDocument[] get() {
        // Clamps the length to Integer.MAX_VALUE because Java arrays are int-indexed; each element
        // is a handle into the vector's storage, not a copy.
        IndexDocument[] array = new IndexDocument[size() < Integer.MAX_VALUE ? (int)size() : Integer.MAX_VALUE];
        for (int i = 0; i < array.length; i++) {
            array[i] = get(i);
        }
        return array;
    }
    @Override public String toString() {
        return Arrays.toString(get());
    }

    /**
     * Reads the last element before shrinking; on an empty vector size - 1 is -1, which becomes
     * the largest size_t and is rejected by at(), so resize is never reached.
     */
    public IndexDocument pop_back() {
        long size = size();
        IndexDocument value = get(size - 1);
        resize(size - 1);
        return value;
    }
    /**
     * Grows by one and then writes into the new last slot, e.g. size 3 becomes 4 and value lands
     * at index 3.
     */
    public IndexDocumentVector push_back(IndexDocument value) {
        long size = size();
        resize(size + 1);
        return put(size, value);
    }
    /**
     * Replaces the whole content with one element: a vector of any other length is first resized
     * to 1.
     */
    public IndexDocumentVector put(IndexDocument value) {
        if (size() != 1) { resize(1); }
        return put(0, value);
    }
    /**
     * Makes the length match the array, then assigns each element in order; an empty array leaves
     * an empty vector.
     */
    public IndexDocumentVector put(IndexDocument ... array) {
        if (size() != array.length) { resize(array.length); }
        for (int i = 0; i < array.length; i++) {
            put(i, array[i]);
        }
        return this;
    }
}
