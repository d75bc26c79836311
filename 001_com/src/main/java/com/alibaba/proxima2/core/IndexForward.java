/*
 * Binds a native aitheta2 forward store to Java through JavaCPP; each entry it stores has a key
 * and a data buffer of given length. append adds an entry and reports a uint32 forward id. fetch
 * reads an entry back by that id and fetch_by_key reads by key. init, open, flush, close and dump
 * cover setup, storage and output. Every method returns the native int result unchecked.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import java.nio.IntBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.StdString;

@Namespace("aitheta2") @Properties(inherit = proxima.class)
public class IndexForward extends IndexModule {
    static { Loader.load(); }
    public IndexForward(Pointer p) { super(p); }

    public native int init(@Const @ByRef IndexParams params);
    public native int cleanup();
    public native int open(@SharedPtr IndexStorage stg);
    /**
     * Pointer already has a Java close() that frees the native object, so the native close is
     * bound under the Java name _close to keep the two apart.
     */
    public native @Name("close") int _close();
    /**
     * max_buffer_size is a uint64_t. A Java long holds it bit for bit, so values above
     * Long.MAX_VALUE must be passed as negative longs.
     */
    public native int flush(@Cast("uint64_t") long max_buffer_size);

    /**
     * fwd_id is an out slot that receives the uint32_t id. The IntBuffer and int[] overloads
     * differ only in how that slot is supplied, e.g. new int[1].
     */
    public native int append(
            @Cast("uint64_t") long key, 
            @Const Pointer data,
            @Cast("size_t") long len,
            @Cast("uint32_t*") IntPointer fwd_id);
    public native int append(
            @Cast("uint64_t") long key, 
            @Const Pointer data,
            @Cast("size_t") long len,
            @Cast("uint32_t*") IntBuffer fwd_id);
    public native int append(
            @Cast("uint64_t") long key, 
            @Const Pointer data,
            @Cast("size_t") long len,
            @Cast("uint32_t*") int[] fwd_id);

    /**
     * key is a one-element out slot for the uint64_t. data is adapted as both char* and
     * std::string*, so the native call can write string content into the BytePointer.
     */
    public native int fetch(
            @Cast("uint32_t") int forward_id,
            @Cast("uint64_t*") long[] key,
            @Cast({"char*", "std::string*"}) @StdString BytePointer data);
    public native int fetch_by_key(
            @Cast("uint64_t") long key,
            @Cast("uint32_t*") int[] forward_ids,
            @Cast({"char*", "std::string*"}) @StdString BytePointer data);

    public native @Cast("uint32_t") int count();
    /**
     * Returns a uint32_t in a Java int; read it as unsigned above 2147483647.
     */
    public native @Cast("uint32_t") int unque_count();
    public native int dump(@SharedPtr IndexDumper dumper);
}
