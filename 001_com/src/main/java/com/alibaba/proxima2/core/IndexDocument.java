/*
 * Binds a single native search hit holding an unsigned 64-bit key, a float score and an unsigned
 * 32-bit index. Instances are built here or taken from native lists such as IndexDocumentVector,
 * and they are compared with the mapped C++ < and > operators. Fields are changed either through
 * the setters or through the mutable_ pointers, which write straight into the native object.
 */
package com.alibaba.proxima2.core;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.LongPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;

@Namespace("aitheta2") @NoOffset @Properties(inherit = com.alibaba.proxima2.presets.proxima.class)
public class IndexDocument extends Pointer {
    static { Loader.load(); }

    public IndexDocument(Pointer p) { super(p); }
    /**
     * Allocates a native array of size documents; position and getPointer then select elements,
     * e.g. getPointer(1) returns a handle one element further on.
     */
    public IndexDocument(long size) { super((Pointer)null); allocateArray(size); }
    private native void allocateArray(long size);
    @Override public IndexDocument position(long position) {
        return (IndexDocument)super.position(position);
    }
    @Override public IndexDocument getPointer(long i) {
        return new IndexDocument((Pointer)this).offsetAddress(i);
    }

    public IndexDocument() { super((Pointer)null); allocate(); }
    private native void allocate();
    /**
     * Keys are uint64_t and index is uint32_t, both passed through signed Java types, so -1 as
     * index reaches native code as 4294967295.
     */
    public IndexDocument(@Cast("uint64_t") long key, float score) { super((Pointer)null); allocate(key, score); }
    private native void allocate(@Cast("uint64_t") long key, float score);
    public IndexDocument(@Cast("uint64_t") long key, float score, @Cast("uint32_t") int index) { super((Pointer)null); allocate(key, score, index); }
    private native void allocate(@Cast("uint64_t") long key, float score, @Cast("uint32_t") int index);
    public IndexDocument(@Const @ByRef IndexDocument rhs) { super((Pointer)null); allocate(rhs); }
    private native void allocate(@Const @ByRef IndexDocument rhs);
    /**
     * Maps C++ copy assignment, copying the key, score and index of rhs into this native document.
     */
    public native @ByRef @Name("operator =") IndexDocument put(@Const @ByRef IndexDocument rhs);

    /**
     * Both comparisons run the C++ operators, so Java ordering of documents matches native
     * sorting.
     */
    public native @Cast("bool") @Name("operator <") boolean lessThan(@Const @ByRef IndexDocument other);
    public native @Cast("bool") @Name("operator >") boolean greaterThan(@Const @ByRef IndexDocument other);

    /**
     * The key is a uint64_t read into a Java long: a key of 2^63 comes back as Long.MIN_VALUE, so
     * Long.toUnsignedString or Long.compareUnsigned is needed when keys can be that large.
     */
    public native @Cast("uint64_t") long key();
    public native float score();
    public native @Cast("uint32_t") int index();

    /**
     * Each pointer addresses a field of this native document, so writes through it change the
     * document directly, and the pointer is only valid while the document lives.
     */
    public native @Cast("uint64_t*") LongPointer mutable_key();
    public native FloatPointer mutable_score();
    public native @Cast("uint32_t*") IntPointer mutable_index();

    public native void set_key(@Cast("uint64_t") long key);
    public native void set_score(float score);
    public native void set_index(@Cast("uint32_t") int index);
}
