/*
 * Binds the native aitheta2 in-memory store. The object from Instance() maps string keys to Ropes,
 * each Rope is an indexed sequence of Blocks, and a Block is a byte region filled by append or
 * write and read back by fetch or read. Ropes come back as shared_ptr, so Java and the store share
 * their ownership.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.annotation.ByPtrPtr;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.StdString;

@Namespace("aitheta2") @NoOffset @Properties(inherit = proxima.class)
public class IndexMemory extends Pointer {
    static { Loader.load(); }
    /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
    public IndexMemory(Pointer p) { super(p); }
    /** Native array allocator. Access with {@link Pointer#position(long)}. */
    public IndexMemory(long size) { super((Pointer)null); allocateArray(size); }
    private native void allocateArray(long size);
    @Override public IndexMemory position(long position) {
        return (IndexMemory)super.position(position);
    }
    /**
     * Returns a new Java wrapper over the same native address advanced by i elements; this
     * object's own position is left unchanged.
     */
    @Override public IndexMemory getPointer(long i) {
        return new IndexMemory((Pointer)this).offsetAddress(i);
    }

    public IndexMemory() { super((Pointer)null); allocate(); }
    private native void allocate();
    public IndexMemory(@ByRef(true) IndexMemory rhs) { super((Pointer)null); allocate(rhs); }
    private native void allocate(@ByRef(true) IndexMemory rhs);
    public native @ByRef @Name("operator =") IndexMemory put(@ByRef(true) IndexMemory rhs);

    @NoOffset public static class Block extends Pointer {
        static { Loader.load(); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public Block(Pointer p) { super(p); }
        public Block(@Cast("size_t") long size) { super((Pointer)null); allocate(size); }
        private native void allocate(@Cast("size_t") long size);
        public Block(@Const @ByRef Block rhs) { super((Pointer)null); allocate(rhs); }
        private native void allocate(@Const @ByRef Block rhs);
        public native @ByRef @Name("operator =") Block put(@Const @ByRef Block rhs);
        public native @Cast("size_t") long size();

        public native @Cast("size_t") long append(@Const Pointer data, @Cast("size_t") long size);
        public native @Cast("size_t") long write(@Cast("size_t") long offset, @Const Pointer data, @Cast("size_t") long size);

        /**
         * fetch receives a caller-supplied destination pointer, while the read overloads pass a
         * const void**, so native code stores an address into data instead of copying bytes into a
         * buffer.
         */
        public native @Cast("size_t") long fetch(@Cast("size_t") long offset, Pointer data, @Cast("size_t") long size);
        public native @Cast("size_t") long read(@Cast("size_t") long offset, @Cast("const void**") PointerPointer data, @Cast("size_t") long size);
        public native @Cast("size_t") long read(@Cast("size_t") long offset, @Cast("const void**") @ByPtrPtr Pointer data, @Cast("size_t") long size);
    }
    @NoOffset public static class Rope extends Pointer {
        static { Loader.load(); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public Rope(Pointer p) { super(p); }
        /** Native array allocator. Access with {@link Pointer#position(long)}. */
        public Rope(long size) { super((Pointer)null); allocateArray(size); }
        private native void allocateArray(long size);
        @Override public Rope position(long position) {
            return (Rope)super.position(position);
        }
        @Override public Rope getPointer(long i) {
            return new Rope((Pointer)this).offsetAddress(i);
        }

        public Rope() { super((Pointer)null); allocate(); }
        private native void allocate();
        public Rope(@Const @ByRef Rope rhs) { super((Pointer)null); allocate(rhs); }
        private native void allocate(@Const @ByRef Rope rhs);
        public native @ByRef @Name("operator =") Rope put(@Const @ByRef Rope rhs);
        /**
         * operator[] returns the Block by reference, so the Java Block addresses the element
         * inside this Rope, not a copy, and is only as valid as the Rope's storage.
         */
        public native @ByRef @Name("operator []") Block get(@Cast("size_t") long index);
        public native @Cast("size_t") long count();
        public native @Cast("size_t") long size();
        public native @Cast("bool") boolean empty();

        /**
         * Like get, this returns the Block by reference into the Rope.
         */
        public native @ByRef Block append(@Cast("size_t") long block_size);
    }

    /**
     * Static accessor to a native IndexMemory, whereas the no-argument constructor allocates a
     * separate native object.
     */
    public static native IndexMemory Instance();

    public native void clear();
    public native @Cast("bool") boolean has(@StdString BytePointer key);
    public native @Cast("bool") boolean has(@StdString String key);

    /**
     * The String overloads convert the key to std::string, and each returned Rope is a shared_ptr
     * whose ownership Java shares with the store.
     */
    public native @SharedPtr Rope create(@StdString BytePointer key);
    public native @SharedPtr Rope create(@StdString String key);
    public native @SharedPtr Rope open(@StdString BytePointer key);
    public native @SharedPtr Rope open(@StdString String key);
    public native void remove(@StdString BytePointer key);
    public native void remove(@StdString String key);
}
