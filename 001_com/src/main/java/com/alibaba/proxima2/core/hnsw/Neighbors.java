/*
 * Java peer for the native proxima2::hnsw::Neighbors struct, which is a count plus a pointer to
 * node ids. get_neighbors in HnswSearcherEntity returns one of these. Items are read either one at
 * a time through get, which maps to the C++ operator[], or through the raw data pointer paired
 * with cnt.
 */
package com.alibaba.proxima2.core.hnsw;

import com.alibaba.proxima2.presets.hnsw;

import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;

@Namespace("proxima2::hnsw") @Properties(inherit = hnsw.class)
public class Neighbors extends Pointer {
    static { Loader.load(); }
    /**
     * Default constructor allocates a single native Neighbors; the long constructor allocates an
     * array of them.
     */
    public Neighbors() { super((Pointer)null); allocate(); }
    private native void allocate();
    public Neighbors(long size) { super((Pointer)null); allocateArray(size); }
    private native void allocateArray(long size);
    public Neighbors(Pointer p) { super(p); }
    @Override public Neighbors position(long position) {
        return (Neighbors)super.position(position);
    }
    /**
     * Copies the address into a new peer and shifts it by i elements.
     */
    @Override public Neighbors getPointer(long i) {
        return new Neighbors(this).offsetAddress(i);
    }

    public native @Cast("size_t") long size();
    /**
     * Bound to the native operator[], so index is passed through unchanged to C++.
     */
    public native @Cast("const proxima2::hnsw::node_id_t") @Name("operator []") int get(
            @Cast("size_t") long index);
    /**
     * Getter and setter pair for the cnt field; the setter returns this for chaining.
     */
    public native @Cast("uint32_t") int cnt(); public native Neighbors cnt(int cnt);
    public native @Cast("const proxima2::hnsw::node_id_t*") IntPointer data();
    public native Neighbors data(IntPointer data);
}
