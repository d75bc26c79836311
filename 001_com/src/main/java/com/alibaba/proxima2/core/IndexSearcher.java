/*
 * Exposes a native searcher object to Java through JavaCPP. Each native method forwards its
 * arguments to the C++ member of the same name, or of the name given in @Name, after the
 * conversions its annotations name, and hands back the native int or reference unchanged. The
 * nested Stats, Context and Provider types wrap native objects that the searcher reports or
 * creates. The typed search and search_bf overloads all lead into template instantiations, and
 * @Name picks the feature type for each, so the Java container type chooses the native code path.
 * The _impl variants take raw bytes plus an IndexQueryMeta instead.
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

@Namespace("aitheta2")
@Properties(inherit = proxima.class)
public class IndexSearcher extends IndexModule {
    static { Loader.load(); }
    /**
     * Wraps an existing native address without allocating, which is how objects handed back from
     * native code are seen in Java.
     */
    public IndexSearcher(Pointer p) { super(p); }


  
  @NoOffset public static class Stats extends IndexStats {
      static { Loader.load(); }
      public Stats(Pointer p) { super(p); }
      /**
       * Allocates a native array of size Stats objects. For example, getPointer(2) on an array of
       * 4 yields a new wrapper two elements past this one's address and leaves this wrapper where
       * it was.
       */
      public Stats(long size) { super((Pointer)null); allocateArray(size); }
      private native void allocateArray(long size);
      @Override public Stats position(long position) {
          return (Stats)super.position(position);
      }
      @Override public Stats getPointer(long i) {
          return new Stats(this).offsetAddress(i);
      }
  
    /**
     * Allocates one native Stats owned by this Java wrapper.
     */
    public Stats() { super((Pointer)null); allocate(); }
    private native void allocate();
    public native void set_loaded_count(@Cast("size_t") long count);
    /**
     * costtime is cast to uint64_t, so a Java long with its top bit set is stored as a large
     * unsigned value and reads back from loaded_costtime as negative.
     */
    public native void set_loaded_costtime(@Cast("uint64_t") long costtime);

    public native @Cast("size_t") long loaded_count();
    public native @Cast("uint64_t") long loaded_costtime();

    /**
     * These return pointers into the native object's own fields, so a put on them changes what
     * loaded_count and loaded_costtime report without going through the setters. They are valid
     * only while that object lives.
     */
    public native @Cast("size_t*") SizeTPointer mutable_loaded_count();
    public native @Cast("uint64_t*") LongPointer mutable_loaded_costtime();
  }

  @Opaque public static class Context extends IndexContext {
    public Context() { super((Pointer)null); }
    public Context(Pointer p) { super(p); }
  }

  /**
   * Opaque in the same way as Context: it is either null or wraps an address from native code.
   */
  @Opaque public static class Provider extends IndexProvider {
    public Provider() { super((Pointer)null); }
    public Provider(Pointer p) { super(p); }
  }


  

  /**
   * params are passed by const reference, so the native side reads the Java-held IndexParams
   * during the call.
   */
  public native int init(@Const @ByRef IndexParams params);

  public native int cleanup();

  /**
   * Both the container and the measure go through shared_ptr adapters, so the native searcher can
   * retain them past the call.
   */
  public native int load(@ByVal @SharedPtr IndexContainer container, @SharedPtr IndexMeasure measure);

  public native int unload();

  /**
   * Unlike the typed overloads below, this signature fixes no element type: features arrive as
   * bytes, and meta goes along by const reference.
   */
  public native int search_bf_impl(@Const ByteBuffer features, @Const @ByRef IndexQueryMeta meta,
                                   @UniquePtr IndexContext context);

  public native int search_impl(@Const ByteBuffer features, @Const @ByRef IndexQueryMeta meta,
                                @UniquePtr IndexContext context);

  /**
   * Same as the overload above with an extra term_id cast to uint32_t, so a negative Java int
   * arrives as a large unsigned value (-1 becomes 4294967295).
   */
  public native int search_bf_impl(@Const ByteBuffer features, @Const @ByRef IndexQueryMeta meta,
                                   @Cast("uint32_t") int term_id,
                                   @UniquePtr IndexContext context);

  public native int search_impl(@Const ByteBuffer features, @Const @ByRef IndexQueryMeta meta,
                                @Cast("uint32_t") int term_id,
                                @UniquePtr IndexContext context);

  /**
   * Returned by reference, so the Java object wraps memory inside the searcher rather than a copy
   * and must not be used once the searcher is gone. meta and params below work the same way.
   */
  public native @Const @ByRef Stats stats();

  public native @Const @ByRef IndexMeta meta();

  public native @Const @ByRef IndexParams params();

  /**
   * The context comes back through JavaCPP's unique_ptr adapter and has the IndexContext type that
   * every search overload takes as its last parameter.
   */
  public native @UniquePtr IndexContext create_context();

  /**
   * The provider is returned through a shared_ptr, so it shares ownership with the native side.
   */
  public native @SharedPtr IndexProvider create_provider();




  
  @Name("search_bf<aitheta2::IndexMeta::FT_FP16>")
  public native int search_bf(@Const Float16 vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  /**
   * FloatPointer, FloatBuffer and float[] all reach the same FT_FP32 instantiation and differ only
   * in which Java container holds the query.
   */
  @Name("search_bf<aitheta2::IndexMeta::FT_FP32>")
  public native int search_bf(@Const FloatPointer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_FP32>")
  public native int search_bf(@Const FloatBuffer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_FP32>")
  public native int search_bf(@Const float[] vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  /**
   * FT_INT8 takes signed bytes as they are, from BytePointer, ByteBuffer or byte[].
   */
  @Name("search_bf<aitheta2::IndexMeta::FT_INT8>")
  public native int search_bf(@Const BytePointer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_INT8>")
  public native int search_bf(@Const ByteBuffer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_INT8>")
  public native int search_bf(@Const byte[] vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  /**
   * FT_INT4 needs its own method name because its Java parameter types match the FT_INT8 overloads
   * exactly, and Java cannot overload on the native cast alone. Here the bytes are read as const
   * uint8_t*.
   */
  @Name("search_bf<aitheta2::IndexMeta::FT_INT4>")
  public native int search_bf_int4(@Cast("const uint8_t*") BytePointer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_INT4>")
  public native int search_bf_int4(@Cast("const uint8_t*") ByteBuffer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_INT4>")
  public native int search_bf_int4(@Cast("const uint8_t*") byte[] vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  /**
   * FT_BINARY32 reads Java ints as const uint32_t* bit for bit, so a stored -1 is seen natively as
   * 0xFFFFFFFF.
   */
  @Name("search_bf<aitheta2::IndexMeta::FT_BINARY32>")
  public native int search_bf(@Cast("const uint32_t*") IntPointer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_BINARY32>")
  public native int search_bf(@Cast("const uint32_t*") IntBuffer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_BINARY32>")
  public native int search_bf(@Cast("const uint32_t*") int[] vec, @Cast("size_t") long n, @UniquePtr IndexContext context);




  @Name("search_bf<aitheta2::IndexMeta::FT_FP16>")
  public native int search_bf(@Const Float16 vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_FP32>")
  public native int search_bf(@Const FloatPointer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_FP32>")
  public native int search_bf(@Const FloatBuffer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_FP32>")
  public native int search_bf(@Const float[] vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_INT8>")
  public native int search_bf(@Const BytePointer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_INT8>")
  public native int search_bf(@Const ByteBuffer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_INT8>")
  public native int search_bf(@Const byte[] vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_INT4>")
  public native int search_bf_int4(@Cast("const uint8_t*") BytePointer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_INT4>")
  public native int search_bf_int4(@Cast("const uint8_t*") ByteBuffer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_INT4>")
  public native int search_bf_int4(@Cast("const uint8_t*") byte[] vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_BINARY32>")
  public native int search_bf(@Cast("const uint32_t*") IntPointer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_BINARY32>")
  public native int search_bf(@Cast("const uint32_t*") IntBuffer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search_bf<aitheta2::IndexMeta::FT_BINARY32>")
  public native int search_bf(@Cast("const uint32_t*") int[] vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);




  /**
   * search mirrors search_bf group by group, with the same type mapping, the same _int4 naming
   * rule and the same size_t casts, but it calls the native search template.
   */
  @Name("search<aitheta2::IndexMeta::FT_FP16>")
  public native int search(@Const Float16 vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_FP32>")
  public native int search(@Const FloatPointer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_FP32>")
  public native int search(@Const FloatBuffer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_FP32>")
  public native int search(@Const float[] vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_INT8>")
  public native int search(@Const BytePointer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_INT8>")
  public native int search(@Const ByteBuffer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_INT8>")
  public native int search(@Const byte[] vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  /**
   * Named search_int4 for the same clash with the FT_INT8 signatures.
   */
  @Name("search<aitheta2::IndexMeta::FT_INT4>")
  public native int search_int4(@Cast("const uint8_t*") BytePointer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_INT4>")
  public native int search_int4(@Cast("const uint8_t*") ByteBuffer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_INT4>")
  public native int search_int4(@Cast("const uint8_t*") byte[] vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_BINARY32>")
  public native int search(@Cast("const uint32_t*") IntPointer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_BINARY32>")
  public native int search(@Cast("const uint32_t*") IntBuffer vec, @Cast("size_t") long n, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_BINARY32>")
  public native int search(@Cast("const uint32_t*") int[] vec, @Cast("size_t") long n, @UniquePtr IndexContext context);




  /**
   * The k variants of search, again resolved natively by argument count.
   */
  @Name("search<aitheta2::IndexMeta::FT_FP16>")
  public native int search(@Const Float16 vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_FP32>")
  public native int search(@Const FloatPointer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_FP32>")
  public native int search(@Const FloatBuffer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_FP32>")
  public native int search(@Const float[] vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_INT8>")
  public native int search(@Const BytePointer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_INT8>")
  public native int search(@Const ByteBuffer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_INT8>")
  public native int search(@Const byte[] vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_INT4>")
  public native int search_int4(@Cast("const uint8_t*") BytePointer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_INT4>")
  public native int search_int4(@Cast("const uint8_t*") ByteBuffer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_INT4>")
  public native int search_int4(@Cast("const uint8_t*") byte[] vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  /**
   * FT_BINARY32 with k: the ints are reinterpreted as uint32_t, and n and k are cast to size_t.
   */
  @Name("search<aitheta2::IndexMeta::FT_BINARY32>")
  public native int search(@Cast("const uint32_t*") IntPointer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_BINARY32>")
  public native int search(@Cast("const uint32_t*") IntBuffer vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

  @Name("search<aitheta2::IndexMeta::FT_BINARY32>")
  public native int search(@Cast("const uint32_t*") int[] vec, @Cast("size_t") long n, @Cast("size_t") long k, @UniquePtr IndexContext context);

}
