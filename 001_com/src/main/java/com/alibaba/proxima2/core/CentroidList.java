/*
 * Exposes a native std::vector of centroid records to Java through JavaCPP. Native calls cover
 * size, resize, indexed read and write, insert, erase and iteration. The Java helpers get(),
 * push_back, pop_back and the put overloads are built only from size(), resize() and indexed put,
 * so each one reshapes the native vector before it writes.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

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

@Name("std::vector<aitheta2::IndexCluster::Centroid>")
@Properties(inherit = proxima.class)
public class CentroidList extends Pointer {
    static { Loader.load(); }

    public CentroidList(Pointer p) { super(p); }
    public CentroidList(IndexCluster.Centroid value) { this(1); put(0, value); }
    /**
     * Allocates array.length slots first, so the put(array) that follows finds the sizes equal and
     * skips its resize.
     */
    public CentroidList(IndexCluster.Centroid ... array) { this(array.length); put(array); }


    public CentroidList() { allocate(); }
    public CentroidList(long n) { allocate(n); }
    private native void allocate();
    private native void allocate(@Cast("size_t") long n);


    public native @ByRef @Name("operator =") CentroidList put(@ByRef CentroidList rhs);

    public boolean empty() { return size() == 0; }

    public native long size();

    public void clear() { resize(0); }

    public native void resize(@Cast("size_t") long n);

    /**
     * Reads through the vector's at() member, which checks i against size() on the native side.
     */
    @Index(function = "at") public native @ByRef IndexCluster.Centroid get(@Cast("size_t") long i);

    public native CentroidList put(@Cast("size_t") long i, IndexCluster.Centroid value);

    public native @ByVal Iterator insert(@ByVal Iterator pos, @ByRef IndexCluster.Centroid value);


    public native @ByVal Iterator erase(@ByVal Iterator pos);

    public native @ByVal Iterator begin();
    public native @ByVal Iterator end();
    /**
     * Native iterator. To walk the list, start with it = begin(), stop when it.equals(end()) is
     * true, and call get() then increment() at each step. This equals takes an Iterator and maps
     * operator==, so it does not override Object.equals.
     */
    @NoOffset @Name("iterator") public static class Iterator extends Pointer {
        public Iterator(Pointer p) { super(p); }
        public Iterator() { }

        public native @ByRef @Name("operator ++") Iterator increment();
        public native @Name("operator ==")
        boolean equals(@ByRef Iterator it);
        public native @Const @ByRef @Name("operator *")
        IndexCluster.Centroid get();
    }


    public IndexCluster.Centroid[] get() {
        // The length is capped at Integer.MAX_VALUE because Java arrays use int indexes; an empty
        // list yields an empty array.
        IndexCluster.Centroid[] array = new IndexCluster.Centroid[size() < Integer.MAX_VALUE ? (int)size() : Integer.MAX_VALUE];
        for (int i = 0; i < array.length; i++) {
            array[i] = get(i);
        }
        return array;
    }
    @Override public String toString() {
        return Arrays.toString(get());
    }

    public IndexCluster.Centroid pop_back() {
        // Needs a non-empty list: with size 0 the index becomes -1, which as size_t lies out of
        // range.
        long size = size();
        IndexCluster.Centroid value = get(size - 1);
        resize(size - 1);
        return value;
    }
    public CentroidList push_back(IndexCluster.Centroid value) {
        long size = size();
        // Grows by one and writes at the old size; from size 3 it resizes to 4 and fills index 3.
        resize(size + 1);
        return put(size, value);
    }
    public CentroidList put(IndexCluster.Centroid value) {
        // Shrinks or grows the list to exactly one slot, so any earlier elements are dropped.
        if (size() != 1) {
            resize(1);
        }
        return put(0, value);
    }
    public CentroidList put(IndexCluster.Centroid ... array) {
        if (size() != array.length) {
            resize(array.length);
        }
        for (int i = 0; i < array.length; i++) {
            put(i, array[i]);
        }
        return this;
    }
}
