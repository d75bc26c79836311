/*
 * Binds a native container that loads named segments, together with two helper types for reading
 * what was loaded. load and has accept a name as a BytePointer or a Java String, and the String
 * form is encoded into a std::string for each call. Segment reports the size, CRC and padding of
 * one stored segment and reads ranges from it, while SegmentData carries an offset, a length and a
 * data address describing one such range.
 */
package com.alibaba.proxima2.core;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.annotation.ByPtrPtr;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.StdString;

@Namespace("aitheta2") @Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class IndexContainer extends IndexModule {
    static { Loader.load(); }

    public IndexContainer(Pointer p) { super(p); }

    @NoOffset public static class SegmentData extends Pointer {
        static { Loader.load(); }

        public SegmentData(Pointer p) { super(p); }
        public SegmentData(long size) { super((Pointer)null); allocateArray(size); }
        private native void allocateArray(long size);
        @Override public SegmentData position(long position) { return (SegmentData)super.position(position); }
        @Override public SegmentData getPointer(long i) { return new SegmentData(this).offsetAddress(i); }

public SegmentData() { super((Pointer)null); allocate(); }
private native void allocate();
public SegmentData(@Cast("size_t") long off, @Cast("size_t") long len) { super((Pointer)null); allocate(off, len); }
private native void allocate(@Cast("size_t") long off, @Cast("size_t") long len);
/**
 * Each pair reads and writes a public field of the C++ struct; the setter form returns this
 * object, so calls chain as new SegmentData().offset(64).length(128).
 */
public native @Cast("size_t") long offset(); public native SegmentData offset(long offset);
public native @Cast("size_t") long length(); public native SegmentData length(long length);
public native @Const Pointer data(); public native SegmentData data(Pointer data);
    }

    /**
     * Has no allocating constructor, so Java can only wrap segments whose addresses come from
     * native code.
     */
    public static class Segment extends Pointer {
        static { Loader.load(); }

        public Segment(Pointer p) { super(p); }

        public native @Cast("size_t") long data_size();
        /**
         * The CRC is an unsigned 32-bit value held in an int, so any CRC of 2^31 or more reads
         * negative.
         */
        public native @Cast("uint32_t") int data_crc();
        public native @Cast("size_t") long padding_size();

        /**
         * offset and size select the range to read; through the const void** argument the native
         * call can change the address the caller's PointerPointer holds.
         */
        public native @Cast("size_t") long read(@Cast("size_t") long offset, @Cast("const void**") PointerPointer data, @Cast("size_t") long size);
        public native @Cast("size_t") long read(@Cast("size_t") long offset, @Cast("const void**") @ByPtrPtr Pointer data, @Cast("size_t") long size);
        /**
         * This form fills the caller's SegmentData and reports the outcome as a boolean instead of
         * a size_t.
         */
        public native @Cast("bool") boolean read(SegmentData output, @Cast("size_t") long size);
    }

    public native int init(@Const @ByRef IndexParams params);
    public native int cleanup();

    public native int load(@StdString BytePointer name);
    public native int load(@StdString String name);
    public native int load();
    public native int unload();

    public native @Cast("bool") boolean has(@StdString BytePointer name);
    public native @Cast("bool") boolean has(@StdString String name);
    public native @Cast("uint32_t") int magic();
}
