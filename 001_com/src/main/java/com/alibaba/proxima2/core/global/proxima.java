/*
 * Publishes the native index error codes to Java as static no-argument getters, one per code, each
 * returning a read-only reference to a native IndexError.Code constant. The static block loads the
 * native library before any getter can run. Nothing is cached on the Java side, so each call
 * crosses into native code and wraps the same native address in a new Java object.
 */
package com.alibaba.proxima2.core.global;

import com.alibaba.proxima2.core.IndexError;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.MemberGetter;
import org.bytedeco.javacpp.annotation.Namespace;

/**
 * Extends the presets class so that the library settings it declares apply when the static block
 * loads the native code.
 */
public class proxima extends com.alibaba.proxima2.presets.proxima {
  static {
    // Must run before any native method here; with no loaded library, the first getter call fails
    // with an UnsatisfiedLinkError.
    Loader.load();
  }

  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Success();


  /**
   * Each call builds a fresh wrapper, so two calls to the same getter give distinct Java objects,
   * and == on them tests Java identity, not the native code.
   */
  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Runtime();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Logic();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Type();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_System();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Cast();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_IO();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_NotImplemented();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Unsupported();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Denied();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Canceled();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Overflow();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Underflow();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_OutOfRange();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_NoBuffer();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_NoMemory();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_NoParamFound();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_NoReady();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_NoExist();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Exist();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Mismatch();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Duplicate();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Uninitialized();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_InvalidArgument();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_InvalidFormat();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_InvalidLength();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_InvalidChecksum();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_InvalidValue();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_CreateDirectory();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_OpenDirectory();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Serialize();


  /**
   * The returned wrapper points into native static storage and gets no deallocator, so dropping it
   * frees nothing.
   */
  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_Deserialize();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_CreateFile();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_OpenFile();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_SeekFile();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_CloseFile();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_TruncateFile();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_MMapFile();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_FlushFile();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_WriteData();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_ReadData();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_PackIndex();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_UnpackIndex();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_IndexLoaded();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_NoIndexLoaded();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_NoTrained();


  @Namespace("aitheta2")
  @MemberGetter
  public static native @Const @ByRef IndexError.Code IndexError_IndexFull();



}
