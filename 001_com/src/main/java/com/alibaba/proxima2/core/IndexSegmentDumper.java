/*
 * Binds a native dumper that wraps another IndexDumper together with a segment id string, and
 * overrides each dumper operation shown so that calls go to this wrapping native object. The
 * constructors allocate it from Java and share ownership of the inner dumper through a shared_ptr.
 */
package com.alibaba.proxima2.core;

import com.alibaba.proxima2.presets.proxima;

import org.bytedeco.javacpp.BytePointer;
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

@Namespace("aitheta2")
@NoOffset @Properties(inherit = proxima.class)
public class IndexSegmentDumper extends IndexDumper {
    static { Loader.load(); }
    public IndexSegmentDumper(Pointer p) { super(p); }


  

  /**
   * segid is converted to a std::string for the call, so the BytePointer and String forms build
   * the same native object.
   */
  public IndexSegmentDumper(@SharedPtr IndexDumper dumper, 
                            @StdString BytePointer segid) { super((Pointer)null); allocate(dumper, segid); }
  private native void allocate(@SharedPtr IndexDumper dumper, 
                            @StdString BytePointer segid);
  public IndexSegmentDumper(@SharedPtr IndexDumper dumper, 
                            @StdString String segid) { super((Pointer)null); allocate(dumper, segid); }
  private native void allocate(@SharedPtr IndexDumper dumper, 
                            @StdString String segid);
  
  @Override public native int init(@Const @ByRef IndexParams params);

  @Override public native int cleanup();

  @Override public native int create(@StdString BytePointer file_path);
  @Override public native int create(@StdString String file_path);

  @Override @Name("close")
  public native int _close();

  @Override public native int append(@StdString BytePointer dst_id, @Cast("size_t") long offset, @Cast("size_t") long len, @Cast("uint32_t") int checksum);
  @Override public native int append(@StdString String dst_id, @Cast("size_t") long offset, @Cast("size_t") long len, @Cast("uint32_t") int checksum);

  /**
   * data is passed as an untyped native address. The size_t result comes back as a Java long, so a
   * value above Long.MAX_VALUE would read as negative.
   */
  @Override public native @Cast("size_t") long write(@Const Pointer data, @Cast("size_t") long len);

  /**
   * The uint32_t is read as a signed int, so a magic with the top bit set reads as negative;
   * Integer.toUnsignedLong recovers the unsigned value.
   */
  @Override public native @Cast("uint32_t") int magic();
}
