/*
 * Groups static native helpers that move an IndexMeta between Java and index I/O objects. The
 * SerializeTo* methods write a meta through an IndexDumper or IndexStorage. The DeserializeFrom*
 * methods read one from an IndexContainer or IndexStorage into an IndexMeta the caller supplies.
 * Each comes with and without an explicit name. MakeTwoPassHolder wraps an existing shared
 * IndexHolder into a new one.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.StdString;

/**
 * Apart from allocation, every operation here is static, so no IndexHelper object is needed to
 * call them.
 */
@Namespace("aitheta2") @Properties(inherit = proxima.class)
public class IndexHelper extends Pointer {
    static { Loader.load(); }
    /** Default native constructor. */
    public IndexHelper() { super((Pointer)null); allocate(); }
    /** Native array allocator. Access with {@link Pointer#position(long)}. */
    public IndexHelper(long size) { super((Pointer)null); allocateArray(size); }
    /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
    public IndexHelper(Pointer p) { super(p); }
    private native void allocate();
    private native void allocateArray(long size);

    @Override public IndexHelper position(long position) {
        return (IndexHelper)super.position(position);
    }
    @Override public IndexHelper getPointer(long i) {
        return (IndexHelper)new IndexHelper(this).offsetAddress(i);
    }

    /**
     * name crosses as std::string; the String overload converts the Java string and makes the same
     * call.
     */
    public native static int SerializeToDumper(
        @Const @ByRef IndexMeta meta, IndexDumper dumper, @StdString BytePointer name);
    public native static int SerializeToDumper(
        @Const @ByRef IndexMeta meta, IndexDumper dumper, @StdString String name);

    /**
     * meta is filled in place rather than returned, so pass an existing IndexMeta. The int result
     * is returned unchecked.
     */
    public native static int DeserializeFromContainer(
        IndexContainer container, @StdString BytePointer name, IndexMeta meta);
    public native static int DeserializeFromContainer(
        IndexContainer container, @StdString String name, IndexMeta meta);

    public native static int SerializeToStorage(
        @Const @ByRef IndexMeta meta, IndexStorage storage, @StdString BytePointer name);
    public native static int SerializeToStorage(
        @Const @ByRef IndexMeta meta, IndexStorage storage, @StdString String name);

    public native static int DeserializeFromStorage(
        IndexStorage storage, @StdString BytePointer name, IndexMeta meta);
    public native static int DeserializeFromStorage(
        IndexStorage storage, @StdString String name, IndexMeta meta);

    /**
     * These forms omit name and otherwise take the same arguments as the named forms above.
     */
    public native static int SerializeToDumper(
        @Const @ByRef IndexMeta meta, IndexDumper dumper);
    public native static int DeserializeFromContainer(
        IndexContainer container, IndexMeta meta);
    public native static int SerializeToStorage(
        @Const @ByRef IndexMeta meta, IndexStorage storage);
    public native static int DeserializeFromStorage(
        IndexStorage storage, IndexMeta meta);

    /**
     * holder crosses as a shared_ptr, so the returned holder can keep a reference to it while the
     * Java object keeps its own.
     */
    public native @SharedPtr static IndexHolder MakeTwoPassHolder(@SharedPtr IndexHolder holder);
}
