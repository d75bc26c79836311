/*
 * Declares JavaCPP bindings for a native aitheta2 IndexFlow and its nested Context, so Java code
 * can configure an index pipeline, load it from a path and run queries against it. The set_*
 * methods pick native components by class name and params. load and unload attach or release the
 * index. create_context hands out a Context, and each search or search_bf overload passes a query
 * buffer and that Context into a C++ template chosen by element type. Top-k, filter, debug state
 * and results are reached through the Context. Every native int return is passed back unchanged,
 * so callers must check it themselves.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.StdString;
import org.bytedeco.javacpp.annotation.UniquePtr;

@Namespace("aitheta2") @Properties(inherit = proxima.class)
public class IndexFlow extends Pointer {
    static { Loader.load(); }
    /** Default native constructor. */
    public IndexFlow() { super((Pointer)null); allocate(); }
    /** Native array allocator. Access with {@link Pointer#position(long)}. */
    public IndexFlow(long size) { super((Pointer)null); allocateArray(size); }
    /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
    public IndexFlow(Pointer p) { super(p); }
    /**
     * Constructs one native IndexFlow with its default constructor and binds its address and
     * deallocator to this Java object.
     */
    private native void allocate();
    /**
     * Allocates size native IndexFlow objects in one block; pick an element with position, e.g.
     * position(2) addresses the third.
     */
    private native void allocateArray(long size);
    /**
     * Moves this object's own position and returns it typed as IndexFlow, so calls can be chained
     * without a cast.
     */
    @Override public IndexFlow position(long position) {
        return (IndexFlow)super.position(position);
    }
    @Override public IndexFlow getPointer(long i) {
        // Returns a new Java view offset by i elements and leaves this object's position
        // untouched, unlike position().
        return (IndexFlow)new IndexFlow(this).offsetAddress(i);
    }

    @NoOffset
    public static class Context extends Pointer {
        static { Loader.load(); }
        /** Pointer cast constructor. Invokes {@link Pointer#Pointer(Pointer)}. */
        public Context(Pointer p) { super(p); }
        public native @UniquePtr IndexContext searcher_context();
        /**
         * topk is a C++ uint32_t, so a negative Java int arrives as a large unsigned value, e.g.
         * -1 becomes 4294967295.
         */
        public native void set_topk(@Cast("uint32_t") int topk);
        /**
         * Returns the native list by reference, typed here as IndexDocumentVector through the
         * cast. The Java object is therefore a view on memory the Context still owns and must not
         * be used after the Context is gone.
         */
        public native @Cast("const aitheta2::IndexDocumentList*") @ByRef IndexDocumentVector result();
        /**
         * Same as result() but takes a size_t batch_cursor to choose among the result lists of a
         * batch search.
         */
        public native @Cast("const aitheta2::IndexDocumentList*") @ByRef IndexDocumentVector result(@Cast("size_t") long batch_cursor);
        public native void set_filter(@ByRef(true) proxima.FilterFunction filter);
        public native void reset_filter();
        public native void set_debug_mode(@Cast("bool") boolean enabled);
        public native int update(@Const @ByRef IndexParams params);
        /**
         * The std::string comes back as a BytePointer over its characters; call getString() on it
         * to get a Java String.
         */
        public native @StdString BytePointer debug_string();
        /**
         * A uint32_t read into a Java int: values above 2147483647 come out negative, so use
         * Integer.toUnsignedLong before comparing.
         */
        public native @Cast("uint32_t") int magic();
        public native @Cast("bool") boolean debug_mode();
        public native @StdString BytePointer mutable_features();
        public native @StdString BytePointer features();
    }

    public native @Const @ByRef IndexMeta meta();
    /**
     * Returns a const reference to the shared_ptr inside IndexFlow. mutable_container instead
     * returns a shared_ptr by value, so the Java object then holds its own reference.
     */
    public native @Const @ByRef @SharedPtr IndexContainer container();
    public native @SharedPtr IndexContainer mutable_container();
    /**
     * The reformer comes back as a bare Pointer and must be cast to a concrete binding before its
     * methods can be called.
     */
    public native @Const @ByRef Pointer reformer();
    public native @SharedPtr IndexSearcher searcher();
    public native @SharedPtr IndexMeasure measure();

    /**
     * Chooses the native container implementation by class name and configures it with params. The
     * String overload converts the Java string to std::string and otherwise matches the
     * BytePointer one; the same holds for the other set_* pairs.
     */
    public native int set_container(@StdString BytePointer cls_name, @Const @ByRef IndexParams params);
    public native int set_container(@StdString String cls_name, @Const @ByRef IndexParams params);
    public native int set_reformer(@StdString BytePointer cls_name, @Const @ByRef IndexParams params);
    public native int set_reformer(@StdString String cls_name, @Const @ByRef IndexParams params);
    public native int set_searcher(@StdString BytePointer cls_name, @Const @ByRef IndexParams params);
    public native int set_searcher(@StdString String cls_name, @Const @ByRef IndexParams params);
    public native int set_measure(@StdString BytePointer cls_name, @Const @ByRef IndexParams params);
    public native int set_measure(@StdString String cls_name, @Const @ByRef IndexParams params);
    /**
     * path crosses as std::string. The int result is not checked here, so a failed load shows only
     * through that value.
     */
    public native int load(@StdString BytePointer path);
    public native int load(@StdString String path);
    public native int unload();
    /**
     * Query bytes are read according to the IndexQueryMeta rather than a Java element type, unlike
     * the typed search_bf and search overloads below.
     */
    public native int search_bf_impl(
            @Const ByteBuffer query, @Const @ByRef IndexQueryMeta meta, @UniquePtr Context ctx);
    public native int search_impl(
            @Const ByteBuffer query, @Const @ByRef IndexQueryMeta meta, @UniquePtr Context ctx);

    /**
     * Adds query_count, a C++ uint32_t, so several queries can go through one call.
     */
    public native int search_bf_impl(
            @Const ByteBuffer query, @Const @ByRef IndexQueryMeta meta,
            @Cast("uint32_t") int query_count, @UniquePtr Context ctx);
    public native int search_impl(
            @Const ByteBuffer query, @Const @ByRef IndexQueryMeta meta,
            @Cast("uint32_t") int query_count, @UniquePtr Context ctx);

    @Name("search_bf<aitheta2::IndexMeta::FT_FP16>") 
    public native int search_bf(@Const Float16 query, @Cast("size_t") long len, @UniquePtr Context ctx);
    /**
     * len is passed through unchanged as size_t; nothing on the Java side checks it against the
     * buffer's real size.
     */
    @Name("search_bf<aitheta2::IndexMeta::FT_FP32>") 
    public native int search_bf(@Const FloatPointer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_FP32>") 
    public native int search_bf(@Const FloatBuffer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_FP32>") 
    public native int search_bf(@Const float[] query, @Cast("size_t") long len, @UniquePtr Context ctx);

    /**
     * INT8 queries use the signed byte types; BytePointer, ByteBuffer and byte[] all map to
     * search_bf<FT_INT8>.
     */
    @Name("search_bf<aitheta2::IndexMeta::FT_INT8>") 
    public native int search_bf(@Const BytePointer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_INT8>") 
    public native int search_bf(@Const ByteBuffer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_INT8>") 
    public native int search_bf(@Const byte[] query, @Cast("size_t") long len, @UniquePtr Context ctx);

    /**
     * INT4 takes the same byte-typed arguments as INT8, and Java cannot overload on identical
     * parameter types, so this instantiation needs its own Java name. The cast passes the bytes as
     * const uint8_t*.
     */
    @Name("search_bf<aitheta2::IndexMeta::FT_INT4>") 
    public native int search_bf_int4(@Cast("const uint8_t*") BytePointer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_INT4>") 
    public native int search_bf_int4(@Cast("const uint8_t*") ByteBuffer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_INT4>") 
    public native int search_bf_int4(@Cast("const uint8_t*") byte[] query, @Cast("size_t") long len, @UniquePtr Context ctx);

    /**
     * BINARY32 queries use Java int storage cast to const uint32_t*. Bit 31 is an ordinary data
     * bit here, even though Java reads it as a sign.
     */
    @Name("search_bf<aitheta2::IndexMeta::FT_BINARY32>") 
    public native int search_bf(@Cast("const uint32_t*") IntPointer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_BINARY32>") 
    public native int search_bf(@Cast("const uint32_t*") IntBuffer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_BINARY32>") 
    public native int search_bf(@Cast("const uint32_t*") int[] query, @Cast("size_t") long len, @UniquePtr Context ctx);

    /**
     * The four-argument forms add a size_t count after len. Otherwise they bind the same template
     * instantiations as the three-argument forms above.
     */
    @Name("search_bf<aitheta2::IndexMeta::FT_FP16>") 
    public native int search_bf(@Const Float16 query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_FP32>") 
    public native int search_bf(@Const FloatPointer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_FP32>") 
    public native int search_bf(@Const FloatBuffer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_FP32>") 
    public native int search_bf(@Const float[] query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);

    @Name("search_bf<aitheta2::IndexMeta::FT_INT8>") 
    public native int search_bf(@Const BytePointer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_INT8>") 
    public native int search_bf(@Const ByteBuffer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_INT8>") 
    public native int search_bf(@Const byte[] query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);

    /**
     * The separate search_bf_int4 name again avoids a clash with the four-argument INT8 overloads.
     */
    @Name("search_bf<aitheta2::IndexMeta::FT_INT4>") 
    public native int search_bf_int4(@Cast("const uint8_t*") BytePointer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_INT4>") 
    public native int search_bf_int4(@Cast("const uint8_t*") ByteBuffer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_INT4>") 
    public native int search_bf_int4(@Cast("const uint8_t*") byte[] query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);

    @Name("search_bf<aitheta2::IndexMeta::FT_BINARY32>") 
    public native int search_bf(@Cast("const uint32_t*") IntPointer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_BINARY32>") 
    public native int search_bf(@Cast("const uint32_t*") IntBuffer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search_bf<aitheta2::IndexMeta::FT_BINARY32>") 
    public native int search_bf(@Cast("const uint32_t*") int[] query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);

    /**
     * search mirrors search_bf overload for overload but binds the search<...> instantiations
     * instead of search_bf<...>.
     */
    @Name("search<aitheta2::IndexMeta::FT_FP16>") 
    public native int search(@Const Float16 query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_FP32>") 
    public native int search(@Const FloatPointer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_FP32>") 
    public native int search(@Const FloatBuffer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_FP32>") 
    public native int search(@Const float[] query, @Cast("size_t") long len, @UniquePtr Context ctx);

    @Name("search<aitheta2::IndexMeta::FT_INT8>") 
    public native int search(@Const BytePointer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_INT8>") 
    public native int search(@Const ByteBuffer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_INT8>") 
    public native int search(@Const byte[] query, @Cast("size_t") long len, @UniquePtr Context ctx);

    /**
     * search_int4 has its own name for the same overload reason as search_bf_int4.
     */
    @Name("search<aitheta2::IndexMeta::FT_INT4>") 
    public native int search_int4(@Cast("const uint8_t*") BytePointer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_INT4>") 
    public native int search_int4(@Cast("const uint8_t*") ByteBuffer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_INT4>") 
    public native int search_int4(@Cast("const uint8_t*") byte[] query, @Cast("size_t") long len, @UniquePtr Context ctx);

    @Name("search<aitheta2::IndexMeta::FT_BINARY32>") 
    public native int search(@Cast("const uint32_t*") IntPointer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_BINARY32>") 
    public native int search(@Cast("const uint32_t*") IntBuffer query, @Cast("size_t") long len, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_BINARY32>") 
    public native int search(@Cast("const uint32_t*") int[] query, @Cast("size_t") long len, @UniquePtr Context ctx);

    /**
     * The four-argument search forms, with count after len, mirror the four-argument search_bf
     * forms.
     */
    @Name("search<aitheta2::IndexMeta::FT_FP16>") 
    public native int search(@Const Float16 query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_FP32>") 
    public native int search(@Const FloatPointer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_FP32>") 
    public native int search(@Const FloatBuffer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_FP32>") 
    public native int search(@Const float[] query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);

    @Name("search<aitheta2::IndexMeta::FT_INT8>") 
    public native int search(@Const BytePointer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_INT8>") 
    public native int search(@Const ByteBuffer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_INT8>") 
    public native int search(@Const byte[] query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);

    @Name("search<aitheta2::IndexMeta::FT_INT4>") 
    public native int search_int4(@Cast("const uint8_t*") BytePointer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_INT4>") 
    public native int search_int4(@Cast("const uint8_t*") ByteBuffer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_INT4>") 
    public native int search_int4(@Cast("const uint8_t*") byte[] query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);

    @Name("search<aitheta2::IndexMeta::FT_BINARY32>") 
    public native int search(@Cast("const uint32_t*") IntPointer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_BINARY32>") 
    public native int search(@Cast("const uint32_t*") IntBuffer query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);
    @Name("search<aitheta2::IndexMeta::FT_BINARY32>") 
    public native int search(@Cast("const uint32_t*") int[] query, @Cast("size_t") long len, @Cast("size_t") long count, @UniquePtr Context ctx);

    /**
     * Creates a new Context for this IndexFlow, delivered from a native std::unique_ptr. This is
     * the object the search methods take as ctx.
     */
    public native @UniquePtr Context create_context();
}
