/*
 * Binds Java to a native aitheta2 streaming vector index through JavaCPP. Each public method
 * forwards directly to a C++ member function and returns its int result without checking it. A
 * context from create_context is passed through the search, add, update and remove calls, while
 * open, flush, dump, close and init act on the index as a whole. Typed overloads use @Name to pick
 * a C++ template instantiation by element type (FP16, FP32, INT8, INT4, BINARY32), and the Java
 * pointer, NIO buffer and array forms of each call the same native function. Nested Provider,
 * Context and Stats wrap native objects that the streamer hands out or reports.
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
import org.bytedeco.javacpp.LongPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.SizeTPointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.NoOffset;
import org.bytedeco.javacpp.annotation.Opaque;
import org.bytedeco.javacpp.annotation.Properties;
import org.bytedeco.javacpp.annotation.SharedPtr;
import org.bytedeco.javacpp.annotation.UniquePtr;

/**
 * Maps this Java class to the C++ type of the same name in the aitheta2 namespace. The inherited
 * presets supply the headers and libraries JavaCPP needs to generate and load the native glue.
 */
@Namespace("aitheta2")
@Properties(
   inherit = proxima.class
)
public class IndexStreamer extends IndexModule {
   /**
    * Wraps whatever native object p addresses. No streamer is created here, so the wrapper is only
    * as valid as p.
    */
   public IndexStreamer(Pointer p) {
      super(p);
   }

   @UniquePtr
   public native IndexContext create_context();

   /**
    * Raw search whose query is plain bytes, with layout and element type described by queryMeta
    * rather than by a template parameter. It returns the native status code unchanged.
    */
   public native int search_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta queryMeta, @UniquePtr IndexContext context);

   /**
    * Like the raw search above but also passes count. Count crosses as uint32_t, so a negative
    * Java int reaches native code as a large unsigned value.
    */
   public native int search_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta queryMeta, @Cast({"uint32_t"}) int count, @UniquePtr IndexContext context);

   /**
    * The _bf counterpart of search_impl, with the same raw-bytes-plus-meta calling convention. The
    * two differ only in which native function is called.
    */
   public native int search_bf_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta queryMeta, @UniquePtr IndexContext context);

   public native int search_bf_impl(@Const ByteBuffer query, @Const @ByRef IndexQueryMeta queryMeta, @Cast({"uint32_t"}) int count, @UniquePtr IndexContext context);

   /**
    * Adds a raw vector under key. Key crosses as uint64_t, so a negative Java long stands for a
    * key at or above 2^63 rather than being rejected.
    */
   public native int add_impl(@Cast({"uint64_t"}) long key, @Const ByteBuffer vector, @Const @ByRef IndexQueryMeta queryMeta, @UniquePtr IndexContext context);

   /**
    * Native update for key, taking the vector in the same raw form and with the same uint64_t key
    * conversion as add_impl.
    */
   public native int update_impl(@Cast({"uint64_t"}) long key, @Const ByteBuffer vector, @Const @ByRef IndexQueryMeta queryMeta, @UniquePtr IndexContext context);

   /**
    * Needs only the key and a context; no vector or meta is passed.
    */
   public native int remove_impl(@Cast({"uint64_t"}) long key, @UniquePtr IndexContext context);

   /**
    * Hands threads over as a shared_ptr, so native code may keep its own reference after the call
    * returns.
    */
   public native int optimize_impl(@SharedPtr IndexThreads threads);

   /**
    * Storage is passed as a shared_ptr, letting the streamer keep hold of it after open returns.
    */
   public native int open(@SharedPtr IndexStorage storage);

   /**
    * checkPoint is converted to uint64_t, so a negative Java long arrives as a large unsigned
    * value.
    */
   public native int flush(@Cast({"uint64_t"}) long checkPoint);

   /**
    * Bound under another Java name because Pointer already declares a void close(), and a
    * same-named method returning int could not coexist with it. Calling close() acts on the Java
    * wrapper, while _close() runs the streamer's own close.
    */
   @Name({"close"})
   public native int _close();

   /**
    * The dumper is shared with native code as a shared_ptr, so it may be referenced beyond this
    * call.
    */
   public native int dump(@SharedPtr IndexDumper dumper);

   /**
    * Returned by const reference, so the Stats wraps the address of the streamer's own object
    * instead of a copy. Later native changes show through it, and it lives only as long as that
    * object.
    */
   @Const
   @ByRef
   public native IndexStreamer.Stats stats();

   /**
    * Same by-reference view, here of the streamer's meta rather than a copy.
    */
   @Const
   @ByRef
   public native IndexMeta meta();

   /**
    * Native code reads meta and params through const references, so these calls cannot change
    * them.
    */
   public native int init(@Const @ByRef IndexMeta meta, @Const @ByRef IndexParams params);

   public native int init(@ByVal @SharedPtr IndexContainer container, @Const @ByRef IndexParams params);

   /**
    * Native cleanup; its status code is returned as is.
    */
   public native int cleanup();

   /**
    * Returned as a shared pointer, so the provider can be held by Java and by native code at once.
    */
   @SharedPtr
   public native IndexProvider create_provider();

   @Name({"search_bf<aitheta2::IndexMeta::FT_FP16>"})
   public native int search_bf(@Const Float16 query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   /**
    * FloatPointer, FloatBuffer and float[] all map to the single FT_FP32 instantiation, so any of
    * the three calls the same C++ function.
    */
   @Name({"search_bf<aitheta2::IndexMeta::FT_FP32>"})
   public native int search_bf(@Const FloatPointer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_FP32>"})
   public native int search_bf(@Const FloatBuffer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_FP32>"})
   public native int search_bf(@Const float[] query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   /**
    * The three INT8 forms take Java bytes as signed 8-bit elements.
    */
   @Name({"search_bf<aitheta2::IndexMeta::FT_INT8>"})
   public native int search_bf(@Const BytePointer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_INT8>"})
   public native int search_bf(@Const ByteBuffer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_INT8>"})
   public native int search_bf(@Const byte[] query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   /**
    * INT4 needs its own Java name because its BytePointer, ByteBuffer and byte[] parameters would
    * otherwise repeat the INT8 signatures exactly. The cast to const uint8_t* lets native code
    * read the same bytes as unsigned.
    */
   @Name({"search_bf<aitheta2::IndexMeta::FT_INT4>"})
   public native int search_bf_int4(@Cast({"const uint8_t*"}) BytePointer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_INT4>"})
   public native int search_bf_int4(@Cast({"const uint8_t*"}) ByteBuffer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_INT4>"})
   public native int search_bf_int4(@Cast({"const uint8_t*"}) byte[] query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   /**
    * BINARY32 forms pass Java ints as const uint32_t*. Bit patterns are kept, and only the
    * signedness seen by native code changes.
    */
   @Name({"search_bf<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int search_bf(@Cast({"const uint32_t*"}) IntPointer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int search_bf(@Cast({"const uint32_t*"}) IntBuffer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int search_bf(@Cast({"const uint32_t*"}) int[] query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   /**
    * Second set of search_bf overloads, adding count as a size_t after dim. The element-type
    * mapping matches the set without count.
    */
   @Name({"search_bf<aitheta2::IndexMeta::FT_FP16>"})
   public native int search_bf(@Const Float16 query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_FP32>"})
   public native int search_bf(@Const FloatPointer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_FP32>"})
   public native int search_bf(@Const FloatBuffer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_FP32>"})
   public native int search_bf(@Const float[] query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_INT8>"})
   public native int search_bf(@Const BytePointer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_INT8>"})
   public native int search_bf(@Const ByteBuffer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_INT8>"})
   public native int search_bf(@Const byte[] query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_INT4>"})
   public native int search_bf_int4(@Cast({"const uint8_t*"}) BytePointer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_INT4>"})
   public native int search_bf_int4(@Cast({"const uint8_t*"}) ByteBuffer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_INT4>"})
   public native int search_bf_int4(@Cast({"const uint8_t*"}) byte[] query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int search_bf(@Cast({"const uint32_t*"}) IntPointer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int search_bf(@Cast({"const uint32_t*"}) IntBuffer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search_bf<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int search_bf(@Cast({"const uint32_t*"}) int[] query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   /**
    * search mirrors search_bf in overload layout and type mapping, differing only in the native
    * template it calls.
    */
   @Name({"search<aitheta2::IndexMeta::FT_FP16>"})
   public native int search(@Const Float16 query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_FP32>"})
   public native int search(@Const FloatPointer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_FP32>"})
   public native int search(@Const FloatBuffer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_FP32>"})
   public native int search(@Const float[] query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_INT8>"})
   public native int search(@Const BytePointer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_INT8>"})
   public native int search(@Const ByteBuffer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_INT8>"})
   public native int search(@Const byte[] query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   /**
    * Named search_int4 to avoid the same signature clash with the INT8 byte overloads that forces
    * search_bf_int4.
    */
   @Name({"search<aitheta2::IndexMeta::FT_INT4>"})
   public native int search_int4(@Cast({"const uint8_t*"}) BytePointer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_INT4>"})
   public native int search_int4(@Cast({"const uint8_t*"}) ByteBuffer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_INT4>"})
   public native int search_int4(@Cast({"const uint8_t*"}) byte[] query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int search(@Cast({"const uint32_t*"}) IntPointer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int search(@Cast({"const uint32_t*"}) IntBuffer query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int search(@Cast({"const uint32_t*"}) int[] query, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   /**
    * search overloads with count, laid out like the search_bf ones with count.
    */
   @Name({"search<aitheta2::IndexMeta::FT_FP16>"})
   public native int search(@Const Float16 query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_FP32>"})
   public native int search(@Const FloatPointer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_FP32>"})
   public native int search(@Const FloatBuffer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_FP32>"})
   public native int search(@Const float[] query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_INT8>"})
   public native int search(@Const BytePointer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_INT8>"})
   public native int search(@Const ByteBuffer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_INT8>"})
   public native int search(@Const byte[] query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_INT4>"})
   public native int search_int4(@Cast({"const uint8_t*"}) BytePointer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_INT4>"})
   public native int search_int4(@Cast({"const uint8_t*"}) ByteBuffer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_INT4>"})
   public native int search_int4(@Cast({"const uint8_t*"}) byte[] query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int search(@Cast({"const uint32_t*"}) IntPointer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int search(@Cast({"const uint32_t*"}) IntBuffer query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   @Name({"search<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int search(@Cast({"const uint32_t*"}) int[] query, @Cast({"size_t"}) long dim, @Cast({"size_t"}) long count, @UniquePtr IndexContext context);

   /**
    * add takes the key plus a typed vector of dim elements and picks the instantiation by element
    * type in the same way as search.
    */
   @Name({"add<aitheta2::IndexMeta::FT_FP16>"})
   public native int add(@Cast({"uint64_t"}) long key, @Const Float16 vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"add<aitheta2::IndexMeta::FT_FP32>"})
   public native int add(@Cast({"uint64_t"}) long key, @Const FloatPointer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"add<aitheta2::IndexMeta::FT_FP32>"})
   public native int add(@Cast({"uint64_t"}) long key, @Const FloatBuffer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"add<aitheta2::IndexMeta::FT_FP32>"})
   public native int add(@Cast({"uint64_t"}) long key, @Const float[] vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"add<aitheta2::IndexMeta::FT_INT8>"})
   public native int add(@Cast({"uint64_t"}) long key, @Const BytePointer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"add<aitheta2::IndexMeta::FT_INT8>"})
   public native int add(@Cast({"uint64_t"}) long key, @Const ByteBuffer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"add<aitheta2::IndexMeta::FT_INT8>"})
   public native int add(@Cast({"uint64_t"}) long key, @Const byte[] vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   /**
    * add_int4 exists because of the same Java signature clash as search_int4.
    */
   @Name({"add<aitheta2::IndexMeta::FT_INT4>"})
   public native int add_int4(@Cast({"uint64_t"}) long key, @Cast({"const uint8_t*"}) BytePointer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"add<aitheta2::IndexMeta::FT_INT4>"})
   public native int add_int4(@Cast({"uint64_t"}) long key, @Cast({"const uint8_t*"}) ByteBuffer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"add<aitheta2::IndexMeta::FT_INT4>"})
   public native int add_int4(@Cast({"uint64_t"}) long key, @Cast({"const uint8_t*"}) byte[] vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"add<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int add(@Cast({"uint64_t"}) long key, @Cast({"const uint32_t*"}) IntPointer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"add<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int add(@Cast({"uint64_t"}) long key, @Cast({"const uint32_t*"}) IntBuffer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"add<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int add(@Cast({"uint64_t"}) long key, @Cast({"const uint32_t*"}) int[] vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   /**
    * update repeats the add layout of key, typed vector, dim and context, calling the update
    * instantiations.
    */
   @Name({"update<aitheta2::IndexMeta::FT_FP16>"})
   public native int update(@Cast({"uint64_t"}) long key, @Const Float16 vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"update<aitheta2::IndexMeta::FT_FP32>"})
   public native int update(@Cast({"uint64_t"}) long key, @Const FloatPointer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"update<aitheta2::IndexMeta::FT_FP32>"})
   public native int update(@Cast({"uint64_t"}) long key, @Const FloatBuffer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"update<aitheta2::IndexMeta::FT_FP32>"})
   public native int update(@Cast({"uint64_t"}) long key, @Const float[] vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"update<aitheta2::IndexMeta::FT_INT8>"})
   public native int update(@Cast({"uint64_t"}) long key, @Const BytePointer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"update<aitheta2::IndexMeta::FT_INT8>"})
   public native int update(@Cast({"uint64_t"}) long key, @Const ByteBuffer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"update<aitheta2::IndexMeta::FT_INT8>"})
   public native int update(@Cast({"uint64_t"}) long key, @Const byte[] vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   /**
    * update_int4 keeps INT4 updates apart from INT8 ones for the same signature clash.
    */
   @Name({"update<aitheta2::IndexMeta::FT_INT4>"})
   public native int update_int4(@Cast({"uint64_t"}) long key, @Cast({"const uint8_t*"}) BytePointer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"update<aitheta2::IndexMeta::FT_INT4>"})
   public native int update_int4(@Cast({"uint64_t"}) long key, @Cast({"const uint8_t*"}) ByteBuffer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"update<aitheta2::IndexMeta::FT_INT4>"})
   public native int update_int4(@Cast({"uint64_t"}) long key, @Cast({"const uint8_t*"}) byte[] vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"update<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int update(@Cast({"uint64_t"}) long key, @Cast({"const uint32_t*"}) IntPointer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"update<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int update(@Cast({"uint64_t"}) long key, @Cast({"const uint32_t*"}) IntBuffer vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   @Name({"update<aitheta2::IndexMeta::FT_BINARY32>"})
   public native int update(@Cast({"uint64_t"}) long key, @Cast({"const uint32_t*"}) int[] vector, @Cast({"size_t"}) long dim, @UniquePtr IndexContext context);

   /**
    * Typed remove has no element type, so it needs only this single overload.
    */
   public native int remove(@Cast({"uint64_t"}) long key, @UniquePtr IndexContext context);

   /**
    * Public optimize taking the same shared thread handle as optimize_impl.
    */
   public native int optimize(@SharedPtr IndexThreads threads);

   static {
      // Loads the native library when the class is first initialized, so the native methods are
      // linked before any can run.
      Loader.load();
   }

   /**
    * Opaque because Java does not know the C++ layout, so JavaCPP generates no allocator.
    * Instances only wrap addresses obtained elsewhere.
    */
   @Opaque
   public static class Provider extends IndexProvider {
      /**
       * Creates a wrapper with a null address; no native provider is allocated.
       */
      public Provider() {
         super((Pointer)null);
      }

      public Provider(Pointer p) {
         super(p);
      }
   }

   /**
    * Opaque for the same reason as Provider: it is handled only by address.
    */
   @Opaque
   public static class Context extends IndexContext {
      /**
       * Null-address wrapper; nothing is allocated.
       */
      public Context() {
         super((Pointer)null);
      }

      public Context(Pointer p) {
         super(p);
      }
   }

   @NoOffset
   public static class Stats extends IndexStats {
      /**
       * Wraps an existing native stats object, such as the one returned by stats(), without
       * allocating.
       */
      public Stats(Pointer p) {
         super(p);
      }

      /**
       * Allocates a native array of size stats objects; getPointer and position then address its
       * elements.
       */
      public Stats(long size) {
         super((Pointer)null);
         this.allocateArray(size);
      }

      /**
       * Returns a new wrapper without moving this one. It copies this wrapper, then shifts the
       * address by i elements, so i = 2 on the start of an allocateArray block addresses its third
       * element.
       */
      public IndexStreamer.Stats getPointer(long i) {
         return (IndexStreamer.Stats)(new IndexStreamer.Stats(this)).offsetAddress(i);
      }

      /**
       * Allocates one native stats object that this wrapper then points at.
       */
      public Stats() {
         super((Pointer)null);
         this.allocate();
      }

      /**
       * Native allocation backing the no-argument constructor, as allocateArray backs the sized
       * one.
       */
      private native void allocate();

      private native void allocateArray(long size);

      /**
       * Narrows the return type of Pointer.position so calls on a Stats can be chained without a
       * cast.
       */
      public IndexStreamer.Stats position(long position) {
         return (IndexStreamer.Stats)super.position(position);
      }

      /**
       * Setters write each counter straight into the native object. size_t and uint64_t values
       * travel as Java long, so anything above Long.MAX_VALUE is carried as a negative number.
       */
      public native void set_revision_id(@Cast({"size_t"}) long value);

      public native void set_loaded_count(@Cast({"size_t"}) long value);

      public native void set_added_count(@Cast({"size_t"}) long value);

      public native void set_discarded_count(@Cast({"size_t"}) long value);

      public native void set_updated_count(@Cast({"size_t"}) long value);

      public native void set_deleted_count(@Cast({"size_t"}) long value);

      public native void set_index_size(@Cast({"size_t"}) long value);

      public native void set_dumped_size(@Cast({"size_t"}) long value);

      public native void set_create_time(@Cast({"uint64_t"}) long value);

      public native void set_update_time(@Cast({"uint64_t"}) long value);

      /**
       * Getters convert each size_t or uint64_t back to a Java long with the same signedness rule
       * as the setters.
       */
      @Cast({"size_t"})
      public native long revision_id();

      @Cast({"size_t"})
      public native long loaded_count();

      @Cast({"size_t"})
      public native long added_count();

      @Cast({"size_t"})
      public native long discarded_count();

      @Cast({"size_t"})
      public native long updated_count();

      @Cast({"size_t"})
      public native long deleted_count();

      @Cast({"size_t"})
      public native long index_size();

      @Cast({"size_t"})
      public native long dumped_size();

      /**
       * check_point has a getter but no setter in this class, so from Java it can be written only
       * through mutable_check_point.
       */
      @Cast({"uint64_t"})
      public native long check_point();

      @Cast({"uint64_t"})
      public native long create_time();

      @Cast({"uint64_t"})
      public native long update_time();

      /**
       * Each mutable_ accessor returns a pointer into the native object, so writing through the
       * SizeTPointer changes the stats in place. The pointer is valid only while that object
       * lives.
       */
      @Cast({"size_t*"})
      public native SizeTPointer mutable_loaded_count();

      @Cast({"size_t*"})
      public native SizeTPointer mutable_added_count();

      @Cast({"size_t*"})
      public native SizeTPointer mutable_discarded_count();

      @Cast({"size_t*"})
      public native SizeTPointer mutable_updated_count();

      @Cast({"size_t*"})
      public native SizeTPointer mutable_deleted_count();

      @Cast({"size_t*"})
      public native SizeTPointer mutable_index_size();

      @Cast({"size_t*"})
      public native SizeTPointer mutable_dumped_size();

      /**
       * uint64_t fields come back as LongPointer and allow the same in-place writes as the size_t
       * ones.
       */
      @Cast({"uint64_t*"})
      public native LongPointer mutable_check_point();

      @Cast({"uint64_t*"})
      public native LongPointer mutable_create_time();

      @Cast({"uint64_t*"})
      public native LongPointer mutable_update_time();

      static {
         // Loads native code for the nested class itself, since its own native methods need
         // linking separately from the outer class.
         Loader.load();
      }
   }
}
