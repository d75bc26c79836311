/*
 * Java peer for the native proxima2::hnsw HnswSearcherEntity, produced through JavaCPP so each
 * native method forwards straight to its C++ counterpart. The @Cast annotations map Java int and
 * long onto the C++ typedefs node_id_t, key_t and level_t. load hands the entity an IndexContainer
 * and IndexMeta, and the lookups get_key, get_vector and get_neighbors then read nodes by id or
 * key. cleanup is the native release call.
 */
package com.alibaba.proxima2.core.hnsw;

import com.alibaba.proxima2.core.IndexContainer;
import com.alibaba.proxima2.core.IndexMeta;
import com.alibaba.proxima2.presets.hnsw;

import java.nio.IntBuffer;

import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.annotation.ByPtrPtr;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;

/**
 * Inheriting hnsw.class brings in that preset's headers and its init hook, which may add the AVX2
 * library to the preload list before loading.
 */
@Namespace("proxima2::hnsw") @NoOffset @Properties(inherit = hnsw.class)
public class HnswSearcherEntity extends HnswEntity {
    static { Loader.load(); }

    /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
    public HnswSearcherEntity(Pointer p) { super(p); }
    /** Native array allocator. Access with {@link Pointer#position(long)}. */
    public HnswSearcherEntity(long size) { super((Pointer)null); allocateArray(size); }
    private native void allocateArray(long size);
    /**
     * Covariant override so that chained position calls keep the HnswSearcherEntity type.
     */
    @Override public HnswSearcherEntity position(long position) {
        return (HnswSearcherEntity)super.position(position);
    }
    @Override public HnswSearcherEntity getPointer(long i) {
        // Wraps this address in a new peer through the cast constructor and moves that copy by i
        // elements, leaving this peer unchanged.
        return new HnswSearcherEntity(this).offsetAddress(i);
    }

    /**
     * Builds a new native object through allocate, rather than wrapping an existing address.
     */
    public HnswSearcherEntity() { super((Pointer)null); allocate(); }
    private native void allocate();
    /**
     * The clone comes back as a shared_ptr-managed HnswEntity, so the native side owns its
     * lifetime.
     */
    @Override
    public native @SharedPtr HnswEntity clone();
    @Override
    public native @Cast("proxima2::hnsw::key_t") long get_key(
            @Cast("proxima2::hnsw::node_id_t") int node_id);
    @Override
    public native @Const Pointer get_vector_by_key(@Cast("proxima2::hnsw::key_t") long key);
    @Override
    public native @Const Pointer get_vector(@Cast("proxima2::hnsw::node_id_t") int node_id);

    /**
     * Reads count vectors for the given node ids in one call; the overloads differ only in how the
     * id array and the const void** output are passed from Java.
     */
    @Override
    public native int get_vector(@Cast("const proxima2::hnsw::node_id_t*") IntPointer node_ids,
            @Cast("uint32_t") int count, @Cast("const void**") PointerPointer vectors);
    @Override
    public native int get_vector(@Cast("const proxima2::hnsw::node_id_t*") IntPointer node_ids,
            @Cast("uint32_t") int count, @Cast("const void**") @ByPtrPtr Pointer vectors);
    @Override
    public native int get_vector(@Cast("const proxima2::hnsw::node_id_t*") IntBuffer node_ids,
            @Cast("uint32_t") int count, @Cast("const void**") @ByPtrPtr Pointer vectors);
    @Override
    public native int get_vector(@Cast("const proxima2::hnsw::node_id_t*") int[] node_ids,
            @Cast("uint32_t") int count, @Cast("const void**") @ByPtrPtr Pointer vectors);

    /**
     * The Neighbors struct is returned by value, so JavaCPP copies it into a separate native
     * Neighbors object.
     */
    @Override
    public native @Const @ByVal Neighbors get_neighbors(@Cast("proxima2::hnsw::level_t") int level,
            @Cast("proxima2::hnsw::node_id_t") int node_id);
    /**
     * The container is passed as a const reference to its shared_ptr, and in_memory is cast to a
     * C++ bool.
     */
    @Override
    public native int load(@Const @ByRef @SharedPtr IndexContainer container,
            @Const @ByRef IndexMeta meta, @Cast("bool") boolean in_memory);
    @Override
    public native int cleanup();
    public native @Const @ByRef IndexMeta index_meta();
    public native @Cast("bool") boolean is_loaded();
    public native void set_neighbors_in_memory(@Cast("bool") boolean in_memory);
}
