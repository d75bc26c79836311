/*
 * Binds six overloads of one native serializer that writes a document vector into a
 * caller-supplied byte buffer and reports success as a boolean. Each of three buffer kinds, a
 * native pointer, an NIO buffer and a Java array, is offered with and without a start and end
 * index pair.
 */
package com.alibaba.proxima2.core.global;

import com.alibaba.proxima2.core.IndexDocumentVector;

import java.nio.ByteBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Namespace;

public class util extends com.alibaba.proxima2.presets.util {
  static {
    Loader.load();
  }

  /**
   * The native side receives only a char pointer, so bufLen is its sole way to learn the buffer
   * size. The size_t parameters come from Java long, so a negative value such as -1 reaches native
   * code as 2^64 - 1.
   */
  @Namespace("aitheta2")
  public static native @Cast("bool") boolean SerializeIndexDocumentList(@Cast("const aitheta2::IndexDocumentList*") @ByRef IndexDocumentVector documents, @Cast("size_t") long start, @Cast("size_t") long end, @Cast("char*") BytePointer buf, @Cast("size_t") long bufLen);
  @Namespace("aitheta2")
  public static native @Cast("bool") boolean SerializeIndexDocumentList(@Cast("const aitheta2::IndexDocumentList*") @ByRef IndexDocumentVector documents, @Cast("size_t") long start, @Cast("size_t") long end, @Cast("char*") ByteBuffer buf, @Cast("size_t") long bufLen);
  @Namespace("aitheta2")
  public static native @Cast("bool") boolean SerializeIndexDocumentList(@Cast("const aitheta2::IndexDocumentList*") @ByRef IndexDocumentVector documents, @Cast("size_t") long start, @Cast("size_t") long end, @Cast("char*") byte[] buf, @Cast("size_t") long bufLen);
  /**
   * These three forms omit start and end, and the buffer-length rule above still applies to them.
   */
  @Namespace("aitheta2")
  public static native @Cast("bool") boolean SerializeIndexDocumentList(@Cast("const aitheta2::IndexDocumentList*") @ByRef IndexDocumentVector documents, @Cast("char*") BytePointer buf, @Cast("size_t") long bufLen);
  @Namespace("aitheta2")
  public static native @Cast("bool") boolean SerializeIndexDocumentList(@Cast("const aitheta2::IndexDocumentList*") @ByRef IndexDocumentVector documents, @Cast("char*") ByteBuffer buf, @Cast("size_t") long bufLen);
  @Namespace("aitheta2")
  public static native @Cast("bool") boolean SerializeIndexDocumentList(@Cast("const aitheta2::IndexDocumentList*") @ByRef IndexDocumentVector documents, @Cast("char*") byte[] buf, @Cast("size_t") long bufLen);
}
