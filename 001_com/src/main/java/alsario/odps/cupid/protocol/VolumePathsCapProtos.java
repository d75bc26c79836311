/*
 * Defines two protocol buffer message types and one enum for carrying a list of entries, each with
 * an optional string volumepath and an optional VolumeCap value. VolumePaths holds a repeated list
 * of PathInfo entries. Each message is read from the wire by a private constructor reached through
 * its PARSER, and is assembled by a nested Builder whose buildPartial copies builder state into a
 * new message. The outer class's static initializer parses an embedded file descriptor and fills
 * the static descriptor and accessor-table fields. The enum descriptor lookup and the reflection
 * methods of both messages read those fields.
 */
package alsario.odps.cupid.protocol;

import com.aliyun.odps.cupid.com.google.protobuf.AbstractParser;
import com.aliyun.odps.cupid.com.google.protobuf.ByteString;
import com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream;
import com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream;
import com.aliyun.odps.cupid.com.google.protobuf.Descriptors;
import com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistry;
import com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite;
import com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage;
import com.aliyun.odps.cupid.com.google.protobuf.Internal;
import com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException;
import com.aliyun.odps.cupid.com.google.protobuf.Message;
import com.aliyun.odps.cupid.com.google.protobuf.MessageOrBuilder;
import com.aliyun.odps.cupid.com.google.protobuf.Parser;
import com.aliyun.odps.cupid.com.google.protobuf.ProtocolMessageEnum;
import com.aliyun.odps.cupid.com.google.protobuf.RepeatedFieldBuilder;
import com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outer holder for the shared static descriptor state; the nested message and enum types reach
 * their descriptors through its private fields.
 */
public final class VolumePathsCapProtos {
  /**
   * The private constructor keeps the class from being instantiated outside itself.
   */
  private VolumePathsCapProtos() {}
  /**
   * Empty because this file declares no extensions; the descriptor assigner below likewise returns
   * null instead of an extension registry.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Protobuf enum {@code alsario.odps.cupid.protocol.VolumeCap}
   */
  public enum VolumeCap
      implements ProtocolMessageEnum {
    /**
     * <code>Read = 1;</code>
     */
    Read(0, 1),
    /**
     * <code>Write = 2;</code>
     */
    Write(1, 2),
    /**
     * <code>ReadAndWrite = 3;</code>
     */
    ReadAndWrite(2, 3),
    ;

    /**
     * <code>Read = 1;</code>
     */
    public static final int Read_VALUE = 1;
    /**
     * <code>Write = 2;</code>
     */
    public static final int Write_VALUE = 2;
    /**
     * <code>ReadAndWrite = 3;</code>
     */
    public static final int ReadAndWrite_VALUE = 3;


    /**
     * Returns the wire number, not the descriptor position kept in index; Write gives 2 here,
     * while its index is 1.
     */
    public final int getNumber() { return value; }

    /**
     * Maps a wire number back to a constant. Numbers outside 1..3, such as 0 or 7, give null
     * rather than an exception, and the PathInfo parser relies on that null to keep the raw number
     * as an unknown field.
     */
    public static VolumeCap valueOf(int value) {
      switch (value) {
        case 1: return Read;
        case 2: return Write;
        case 3: return ReadAndWrite;
        default: return null;
      }
    }

    /**
     * Exposes the number-to-constant map that the protobuf runtime uses when it needs to resolve
     * an enum number.
     */
    public static Internal.EnumLiteMap<VolumeCap>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static Internal.EnumLiteMap<VolumeCap>
        internalValueMap =
          new Internal.EnumLiteMap<VolumeCap>() {
            // Delegates to valueOf(int), so lookups through the map follow the same
            // null-for-unknown rule.
            public VolumeCap findValueByNumber(int number) {
              return VolumeCap.valueOf(number);
            }
          };

    /**
     * Looks the value up by index, the declaration position, so the descriptor's value list must
     * be in the same order as the constants.
     */
    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      return getDescriptor().getValues().get(index);
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Takes the first enum type of the file descriptor, which exists only after the outer class's
     * static initializer has run.
     */
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      return VolumePathsCapProtos.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached copy of values(), so valueOf(descriptor) does not allocate a new array on each call.
     */
    private static final VolumeCap[] VALUES = values();

    public static VolumeCap valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // Rejects a value descriptor that belongs to another enum type; otherwise its index picks
      // the constant, e.g. index 2 yields ReadAndWrite.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      return VALUES[desc.getIndex()];
    }

    /**
     * Position of the constant in the enum descriptor, used by getValueDescriptor and
     * valueOf(descriptor).
     */
    private final int index;
    /**
     * Number written to and read from the wire, returned by getNumber.
     */
    private final int value;

    private VolumeCap(int index, int value) {
      this.index = index;
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:alsario.odps.cupid.protocol.VolumeCap)
  }

  /**
   * Protobuf type {@code alsario.odps.cupid.protocol.PathInfo}
   */
  public static final class PathInfo extends
      GeneratedMessage
      implements PathInfoOrBuilder {
    // Use PathInfo.newBuilder() to construct.
    private PathInfo(GeneratedMessage.Builder<?> builder) {
      // The builder's unknown fields are carried into the message, so fields it did not recognise
      // survive a parse, edit and rebuild cycle.
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only by the static block below, which calls initFields on the result; the unknown-field
     * set starts empty.
     */
    private PathInfo(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    /**
     * Shared instance with both fields at their defaults and no presence bits set;
     * Builder.mergeFrom compares against it by identity to skip a no-op merge.
     */
    private static final PathInfo defaultInstance;
    public static PathInfo getDefaultInstance() {
      return defaultInstance;
    }

    public PathInfo getDefaultInstanceForType() {
      return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parsing constructor. It reads tags until end of input or an end-group tag; each tag is the
     * field number shifted left by 3 bits, OR'd with the wire type.
     */
    private PathInfo(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Defaults are set first, so a field absent from the input reads back as "" or Read.
      initFields();
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            // readTag returns 0 at end of input, which ends the loop.
            case 0:
              done = true;
              break;
            // Tags this message does not know are copied into unknownFields; parseUnknownField
            // returns false on an end-group tag, which also ends this message.
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // 10 = (1 << 3) | 2, field 1 with the length-delimited wire type. The bytes are stored
            // as read; UTF-8 decoding waits until getVolumepath is called.
            case 10: {
              bitField0_ |= 0x00000001;
              volumepath_ = input.readBytes();
              break;
            }
            // 16 = (2 << 3) | 0, field 2 as a varint. A number valueOf does not know, e.g. 7, is
            // kept as unknown field 2 with the presence bit left clear, so hasVolumecap() is false
            // and getVolumecap() returns Read, while writeTo still re-emits the 7 through the
            // unknown fields.
            case 16: {
              int rawValue = input.readEnum();
              VolumeCap value = VolumeCap.valueOf(rawValue);
              if (value == null) {
                unknownFields.mergeVarintField(2, rawValue);
              } else {
                bitField0_ |= 0x00000002;
                volumecap_ = value;
              }
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches the partly filled message, so callers such as Builder.mergeFrom can keep what
        // was read before the error.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Other I/O failures are rewrapped as the protobuf exception type, again carrying the
        // partial message.
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on success and on failure alike, so even an unfinished message carries the unknown
        // fields seen so far.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return VolumePathsCapProtos.internal_static_alsario_odps_cupid_protocol_PathInfo_descriptor;
    }

    /**
     * Reflection table shared with the Builder; ensureFieldAccessorsInitialized binds the accessor
     * methods named in the outer class's table on first use.
     */
    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return VolumePathsCapProtos.internal_static_alsario_odps_cupid_protocol_PathInfo_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PathInfo.class, PathInfo.Builder.class);
    }

    /**
     * parsePartialFrom goes straight to the parsing constructor without an initialization check.
     * The inherited parseFrom overloads add that check, which cannot fail here because
     * isInitialized returns true.
     */
    public static Parser<PathInfo> PARSER =
        new AbstractParser<PathInfo>() {
      public PathInfo parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new PathInfo(input, extensionRegistry);
      }
    };

    @Override
    public Parser<PathInfo> getParserForType() {
      return PARSER;
    }

    /**
     * Presence bits: 0x1 marks volumepath as set, 0x2 marks volumecap. A value equal to its
     * default is still written when its bit is set.
     */
    private int bitField0_;
    // optional string volumepath = 1;
    public static final int VOLUMEPATH_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString; the two getters below convert between the forms and
     * cache the one they produced.
     */
    private Object volumepath_;
    /**
     * <code>optional string volumepath = 1;</code>
     */
    public boolean hasVolumepath() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>optional string volumepath = 1;</code>
     */
    public String getVolumepath() {
      // Decodes the bytes lazily. The decoded String replaces the bytes only when they are valid
      // UTF-8, so invalid input keeps its original bytes for re-serialisation while callers still
      // receive a decoded string.
      Object ref = volumepath_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          volumepath_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string volumepath = 1;</code>
     */
    public ByteString
        getVolumepathBytes() {
      // Encodes the String once and caches the bytes; writeTo and getSerializedSize both read the
      // field through this method.
      Object ref = volumepath_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        volumepath_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    // optional .alsario.odps.cupid.protocol.VolumeCap volumecap = 2;
    public static final int VOLUMECAP_FIELD_NUMBER = 2;
    private VolumeCap volumecap_;
    /**
     * <code>optional .alsario.odps.cupid.protocol.VolumeCap volumecap = 2;</code>
     */
    public boolean hasVolumecap() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>optional .alsario.odps.cupid.protocol.VolumeCap volumecap = 2;</code>
     */
    public VolumeCap getVolumecap() {
      // Returns Read when the field was never set, or when the wire carried a number the enum does
      // not know.
      return volumecap_;
    }

    /**
     * Shared defaults for the parser and the default instance; presence bits are not touched, so
     * both has methods stay false.
     */
    private void initFields() {
      volumepath_ = "";
      volumecap_ = VolumeCap.Read;
    }
    /**
     * -1 means not yet computed, 1 means true, 0 means false. With no required fields, the method
     * below returns true on every path.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Called first so that the size is memoised; a message embedding this one writes this
      // message's length prefix from that cached size.
      getSerializedSize();
      // Only fields whose presence bit is set are written, in field-number order. Unknown fields
      // follow them, even if they came earlier in the parsed input.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getVolumepathBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeEnum(2, volumecap_.getNumber());
      }
      getUnknownFields().writeTo(output);
    }

    /**
     * Cached after the first call; the values the size depends on do not change after
     * construction.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      // Example: volumepath "ab" with volumecap Write gives 1 tag byte + 1 length byte + 2 data
      // bytes = 4 for field 1, plus 1 tag byte + 1 varint byte = 2 for field 2, 6 in total before
      // unknown fields.
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream
          .computeBytesSize(1, getVolumepathBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream
          .computeEnumSize(2, volumecap_.getNumber());
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    /**
     * Java serialization is routed through the superclass's replacement object.
     */
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }

    /**
     * The parseFrom overloads all delegate to PARSER; the registry variants pass the registry on
     * to parseUnknownField, and this file declares no extensions for it to match.
     */
    public static PathInfo parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PathInfo parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PathInfo parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PathInfo parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PathInfo parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static PathInfo parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Delimited variants first read a varint length, then parse exactly that many bytes, so
     * several messages can follow one another on one stream.
     */
    public static PathInfo parseDelimitedFrom(InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static PathInfo parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static PathInfo parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static PathInfo parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    /**
     * newBuilder starts from defaults; newBuilder(prototype) merges the prototype, so only its set
     * fields are copied.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(PathInfo prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * A builder created with a parent reports changes to it through onChanged; the VolumePaths
     * field builder creates nested PathInfo builders this way.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code alsario.odps.cupid.protocol.PathInfo}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements PathInfoOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return VolumePathsCapProtos.internal_static_alsario_odps_cupid_protocol_PathInfo_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return VolumePathsCapProtos.internal_static_alsario_odps_cupid_protocol_PathInfo_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                PathInfo.class, PathInfo.Builder.class);
      }

      // Construct using VolumePathsCapProtos.PathInfo.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * Empty body: PathInfo has no message-typed fields, so there is nothing to create eagerly.
       */
      private void maybeForceBuilderInitialization() {
        if (PathInfo.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * After the superclass clears unknown fields, both values return to the same defaults as
       * initFields and their presence bits are cleared.
       */
      public Builder clear() {
        super.clear();
        volumepath_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        volumecap_ = VolumeCap.Read;
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }

      /**
       * Copies state by building a partial message and merging it into a fresh builder, so unset
       * fields stay unset in the copy.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return VolumePathsCapProtos.internal_static_alsario_odps_cupid_protocol_PathInfo_descriptor;
      }

      public PathInfo getDefaultInstanceForType() {
        return PathInfo.getDefaultInstance();
      }

      /**
       * Throws only if isInitialized fails, which cannot happen for this message.
       */
      public PathInfo build() {
        PathInfo result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Values are copied whether or not they are set, and the bits are copied separately, so an
       * unset field carries its default with has false. The volumepath reference is shared with
       * the message; both of its possible types, String and ByteString, are immutable.
       */
      public PathInfo buildPartial() {
        PathInfo result = new PathInfo(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.volumepath_ = volumepath_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.volumecap_ = volumecap_;
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      /**
       * A PathInfo goes to the field-by-field merge below; any other message goes through the
       * superclass's reflective merge.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof PathInfo) {
          return mergeFrom((PathInfo)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(PathInfo other) {
        // Identity check against the default instance skips the common case where nothing is set.
        if (other == PathInfo.getDefaultInstance()) return this;
        // Only fields set in other overwrite; unset ones leave the builder alone. Example: a
        // builder holding path "a" and Write, merged with a message that sets only Read, ends with
        // path "a" and Read.
        if (other.hasVolumepath()) {
          bitField0_ |= 0x00000001;
          // Copies the raw reference, String or ByteString, without decoding it.
          volumepath_ = other.volumepath_;
          onChanged();
        }
        if (other.hasVolumecap()) {
          setVolumecap(other.getVolumecap());
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * On a parse error, what was read before it is still merged into this builder, and then the
       * exception is rethrown, so the builder can be partly updated after a throw.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        PathInfo parsedMessage = null;
        try {
          parsedMessage = PathInfo.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (PathInfo) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder presence bits, with the same layout as the message's bitField0_.
       */
      private int bitField0_;

      // optional string volumepath = 1;
      private Object volumepath_ = "";
      /**
       * <code>optional string volumepath = 1;</code>
       */
      public boolean hasVolumepath() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <code>optional string volumepath = 1;</code>
       */
      public String getVolumepath() {
        // Decodes and caches the String without a UTF-8 validity check, so afterwards the builder
        // holds the decoded text in place of the original bytes.
        Object ref = volumepath_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref)
              .toStringUtf8();
          volumepath_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string volumepath = 1;</code>
       */
      public ByteString
          getVolumepathBytes() {
        Object ref = volumepath_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          volumepath_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string volumepath = 1;</code>
       */
      public Builder setVolumepath(
          String value) {
        // Null is rejected; clearVolumepath is the way to unset the field.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        volumepath_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string volumepath = 1;</code>
       */
      public Builder clearVolumepath() {
        bitField0_ = (bitField0_ & ~0x00000001);
        // Restores the default instance's value, "", alongside the cleared presence bit.
        volumepath_ = getDefaultInstance().getVolumepath();
        onChanged();
        return this;
      }
      /**
       * <code>optional string volumepath = 1;</code>
       */
      public Builder setVolumepathBytes(
          ByteString value) {
        // Stores the bytes as given, with no UTF-8 check; getVolumepath decodes them on demand.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        volumepath_ = value;
        onChanged();
        return this;
      }

      // optional .alsario.odps.cupid.protocol.VolumeCap volumecap = 2;
      private VolumeCap volumecap_ = VolumeCap.Read;
      /**
       * <code>optional .alsario.odps.cupid.protocol.VolumeCap volumecap = 2;</code>
       */
      public boolean hasVolumecap() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * <code>optional .alsario.odps.cupid.protocol.VolumeCap volumecap = 2;</code>
       */
      public VolumeCap getVolumecap() {
        return volumecap_;
      }
      /**
       * <code>optional .alsario.odps.cupid.protocol.VolumeCap volumecap = 2;</code>
       */
      public Builder setVolumecap(VolumeCap value) {
        // Null is rejected. The parser keeps unknown numbers as unknown fields, so values that
        // reach this setter through mergeFrom are known constants.
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000002;
        volumecap_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional .alsario.odps.cupid.protocol.VolumeCap volumecap = 2;</code>
       */
      public Builder clearVolumecap() {
        // Clears the bit and restores Read, the same default as initFields.
        bitField0_ = (bitField0_ & ~0x00000002);
        volumecap_ = VolumeCap.Read;
        onChanged();
        return this;
      }

      // @@protoc_insertion_point(builder_scope:alsario.odps.cupid.protocol.PathInfo)
    }

    static {
      // Builds the default instance with the no-init constructor and then applies the defaults;
      // its presence bits stay zero.
      defaultInstance = new PathInfo(true);
      defaultInstance.initFields();
    }

    // @@protoc_insertion_point(class_scope:alsario.odps.cupid.protocol.PathInfo)
  }

  /**
   * Read-only interface implemented by both PathInfo and its Builder, so reading code can accept
   * either one.
   */
  public interface PathInfoOrBuilder
      extends MessageOrBuilder {

    // optional string volumepath = 1;
    /**
     * <code>optional string volumepath = 1;</code>
     */
    boolean hasVolumepath();
    /**
     * <code>optional string volumepath = 1;</code>
     */
    String getVolumepath();
    /**
     * <code>optional string volumepath = 1;</code>
     */
    ByteString
        getVolumepathBytes();

    // optional .alsario.odps.cupid.protocol.VolumeCap volumecap = 2;
    /**
     * <code>optional .alsario.odps.cupid.protocol.VolumeCap volumecap = 2;</code>
     */
    boolean hasVolumecap();
    /**
     * <code>optional .alsario.odps.cupid.protocol.VolumeCap volumecap = 2;</code>
     */
    VolumeCap getVolumecap();
  }
  /**
   * Protobuf type {@code alsario.odps.cupid.protocol.VolumePaths}
   */
  public static final class VolumePaths extends
      GeneratedMessage
      implements VolumePathsOrBuilder {
    // Use VolumePaths.newBuilder() to construct.
    private VolumePaths(GeneratedMessage.Builder<?> builder) {
      super(builder);
      // Keeps the builder's unknown fields, as PathInfo does.
      this.unknownFields = builder.getUnknownFields();
    }
    private VolumePaths(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    private static final VolumePaths defaultInstance;
    public static VolumePaths getDefaultInstance() {
      return defaultInstance;
    }

    public VolumePaths getDefaultInstanceForType() {
      return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parsing constructor. Each occurrence of tag 10 = (1 << 3) | 2 carries one embedded PathInfo,
     * and entries are appended in wire order.
     */
    private VolumePaths(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      initFields();
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            case 10: {
              // The list is allocated on the first entry only; bit 0x1 of mutable_bitField0_
              // records that pathinfo_ is now a private ArrayList instead of the shared empty list
              // from initFields.
              if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                pathinfo_ = new ArrayList<PathInfo>();
                mutable_bitField0_ |= 0x00000001;
              }
              // readMessage reads the length prefix and parses that many bytes with
              // PathInfo.PARSER; a failure inside an entry surfaces as this message's failure,
              // with the partial message attached.
              pathinfo_.add(input.readMessage(PathInfo.PARSER, extensionRegistry));
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Wraps the list read-only only if one was allocated; input with no entries keeps the
        // empty list. Because this runs in finally, a partial message also gets a read-only list.
        if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
          pathinfo_ = Collections.unmodifiableList(pathinfo_);
        }
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      return VolumePathsCapProtos.internal_static_alsario_odps_cupid_protocol_VolumePaths_descriptor;
    }

    protected GeneratedMessage.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return VolumePathsCapProtos.internal_static_alsario_odps_cupid_protocol_VolumePaths_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              VolumePaths.class, VolumePaths.Builder.class);
    }

    /**
     * Same PARSER pattern as PathInfo: parsePartialFrom runs the parsing constructor directly.
     */
    public static Parser<VolumePaths> PARSER =
        new AbstractParser<VolumePaths>() {
      public VolumePaths parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new VolumePaths(input, extensionRegistry);
      }
    };

    @Override
    public Parser<VolumePaths> getParserForType() {
      return PARSER;
    }

    // repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;
    public static final int PATHINFO_FIELD_NUMBER = 1;
    /**
     * The getters below return this list directly, without copying. After a parse it is read-only.
     */
    private List<PathInfo> pathinfo_;
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
     */
    public List<PathInfo> getPathinfoList() {
      return pathinfo_;
    }
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
     */
    public List<? extends PathInfoOrBuilder>
        getPathinfoOrBuilderList() {
      return pathinfo_;
    }
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
     */
    public int getPathinfoCount() {
      return pathinfo_.size();
    }
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
     */
    public PathInfo getPathinfo(int index) {
      // Index checks come from List.get, which throws IndexOutOfBoundsException for an index
      // outside 0..size-1.
      return pathinfo_.get(index);
    }
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
     */
    public PathInfoOrBuilder getPathinfoOrBuilder(
        int index) {
      return pathinfo_.get(index);
    }

    private void initFields() {
      // A repeated field has no presence bit; an empty list is its unset state.
      pathinfo_ = Collections.emptyList();
    }
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Size is computed first, because writeMessage writes each entry's length prefix from that
      // entry's memoised size.
      getSerializedSize();
      // Each entry is written as a separate field 1 record, in list order, so parsing the output
      // back yields the same order.
      for (int i = 0; i < pathinfo_.size(); i++) {
        output.writeMessage(1, pathinfo_.get(i));
      }
      getUnknownFields().writeTo(output);
    }

    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      for (int i = 0; i < pathinfo_.size(); i++) {
        // Each entry costs a tag byte, a length varint and its own size; the 6-byte PathInfo from
        // the earlier example adds 1 + 1 + 6 = 8.
        size += CodedOutputStream
          .computeMessageSize(1, pathinfo_.get(i));
      }
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }

    /**
     * Parsing entry points delegate to PARSER, as in PathInfo; the delimited forms expect a varint
     * length prefix.
     */
    public static VolumePaths parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static VolumePaths parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static VolumePaths parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static VolumePaths parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static VolumePaths parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static VolumePaths parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    public static VolumePaths parseDelimitedFrom(InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static VolumePaths parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static VolumePaths parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static VolumePaths parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    /**
     * newBuilder(prototype) appends the prototype's entries to an empty builder; the merge logic
     * lets them share the prototype's list until the first edit.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder(VolumePaths prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code alsario.odps.cupid.protocol.VolumePaths}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements VolumePathsOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return VolumePathsCapProtos.internal_static_alsario_odps_cupid_protocol_VolumePaths_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return VolumePathsCapProtos.internal_static_alsario_odps_cupid_protocol_VolumePaths_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                VolumePaths.class, VolumePaths.Builder.class);
      }

      // Construct using VolumePathsCapProtos.VolumePaths.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // When alwaysUseFieldBuilders is set, the builder switches to field-builder mode as soon
        // as it is constructed.
        if (VolumePaths.alwaysUseFieldBuilders) {
          getPathinfoFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * In list mode, returns to the shared empty list and drops list ownership. In field-builder
       * mode, it empties the field builder, which stays in use.
       */
      public Builder clear() {
        super.clear();
        if (pathinfoBuilder_ == null) {
          pathinfo_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          pathinfoBuilder_.clear();
        }
        return this;
      }

      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return VolumePathsCapProtos.internal_static_alsario_odps_cupid_protocol_VolumePaths_descriptor;
      }

      public VolumePaths getDefaultInstanceForType() {
        return VolumePaths.getDefaultInstance();
      }

      public VolumePaths build() {
        VolumePaths result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * In list mode, an owned list is wrapped read-only and ownership is dropped, so the next
       * edit copies first. Example: add A, build message M with [A], add B; the builder now holds
       * a new list [A, B] while M keeps [A].
       */
      public VolumePaths buildPartial() {
        VolumePaths result = new VolumePaths(this);
        int from_bitField0_ = bitField0_;
        if (pathinfoBuilder_ == null) {
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            pathinfo_ = Collections.unmodifiableList(pathinfo_);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          result.pathinfo_ = pathinfo_;
        } else {
          // Field-builder mode builds the message list from the nested entries held by the field
          // builder.
          result.pathinfo_ = pathinfoBuilder_.build();
        }
        onBuilt();
        return result;
      }

      public Builder mergeFrom(Message other) {
        if (other instanceof VolumePaths) {
          return mergeFrom((VolumePaths)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Appends other's entries after the existing ones without removing duplicates; a builder
       * holding [A] merged with [B, C] ends with [A, B, C].
       */
      public Builder mergeFrom(VolumePaths other) {
        if (other == VolumePaths.getDefaultInstance()) return this;
        if (pathinfoBuilder_ == null) {
          if (!other.pathinfo_.isEmpty()) {
            // An empty builder shares other's list instead of copying it; clearing the ownership
            // bit makes the first later edit copy it.
            if (pathinfo_.isEmpty()) {
              pathinfo_ = other.pathinfo_;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              ensurePathinfoIsMutable();
              pathinfo_.addAll(other.pathinfo_);
            }
            onChanged();
          }
        } else {
          if (!other.pathinfo_.isEmpty()) {
            // An empty field builder is disposed and the builder falls back to sharing other's
            // list; a new field builder is created only when alwaysUseFieldBuilders is set.
            if (pathinfoBuilder_.isEmpty()) {
              pathinfoBuilder_.dispose();
              pathinfoBuilder_ = null;
              pathinfo_ = other.pathinfo_;
              bitField0_ = (bitField0_ & ~0x00000001);
              pathinfoBuilder_ = 
                VolumePaths.alwaysUseFieldBuilders ? getPathinfoFieldBuilder() : null;
            } else {
              pathinfoBuilder_.addAllMessages(other.pathinfo_);
            }
          }
        }
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Same partial-merge-then-rethrow behaviour as PathInfo.Builder.mergeFrom on a parse error.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        VolumePaths parsedMessage = null;
        try {
          parsedMessage = VolumePaths.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          parsedMessage = (VolumePaths) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Bit 0x1 here means that pathinfo_ is a private ArrayList the builder may modify, not that
       * the field is present.
       */
      private int bitField0_;

      // repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;
      private List<PathInfo> pathinfo_ =
        Collections.emptyList();
      /**
       * Copy-on-write: a list shared with a built message or another message is copied before the
       * first change, so those messages never see the edit.
       */
      private void ensurePathinfoIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          pathinfo_ = new ArrayList<PathInfo>(pathinfo_);
          bitField0_ |= 0x00000001;
         }
      }

      /**
       * Null while in list mode. Once it is created, pathinfo_ is set to null, which is why every
       * list-mode branch first checks this field.
       */
      private RepeatedFieldBuilder<
          PathInfo, PathInfo.Builder, PathInfoOrBuilder> pathinfoBuilder_;

      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public List<PathInfo> getPathinfoList() {
        // Returns a read-only view, so callers cannot change the list without going through
        // ensurePathinfoIsMutable.
        if (pathinfoBuilder_ == null) {
          return Collections.unmodifiableList(pathinfo_);
        } else {
          return pathinfoBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public int getPathinfoCount() {
        if (pathinfoBuilder_ == null) {
          return pathinfo_.size();
        } else {
          return pathinfoBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public PathInfo getPathinfo(int index) {
        if (pathinfoBuilder_ == null) {
          return pathinfo_.get(index);
        } else {
          return pathinfoBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public Builder setPathinfo(
          int index, PathInfo value) {
        if (pathinfoBuilder_ == null) {
          // The null check applies in list mode; in field-builder mode the value is handed
          // straight to setMessage.
          if (value == null) {
            throw new NullPointerException();
          }
          ensurePathinfoIsMutable();
          pathinfo_.set(index, value);
          onChanged();
        } else {
          pathinfoBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public Builder setPathinfo(
          int index, PathInfo.Builder builderForValue) {
        // The given builder is built at call time, so later changes to builderForValue do not
        // affect the stored entry.
        if (pathinfoBuilder_ == null) {
          ensurePathinfoIsMutable();
          pathinfo_.set(index, builderForValue.build());
          onChanged();
        } else {
          pathinfoBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public Builder addPathinfo(PathInfo value) {
        if (pathinfoBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensurePathinfoIsMutable();
          pathinfo_.add(value);
          onChanged();
        } else {
          pathinfoBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public Builder addPathinfo(
          int index, PathInfo value) {
        // The index follows List.add(index, element) rules: 0 to size inclusive, and larger
        // indices throw.
        if (pathinfoBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensurePathinfoIsMutable();
          pathinfo_.add(index, value);
          onChanged();
        } else {
          pathinfoBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public Builder addPathinfo(
          PathInfo.Builder builderForValue) {
        if (pathinfoBuilder_ == null) {
          ensurePathinfoIsMutable();
          pathinfo_.add(builderForValue.build());
          onChanged();
        } else {
          pathinfoBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public Builder addPathinfo(
          int index, PathInfo.Builder builderForValue) {
        if (pathinfoBuilder_ == null) {
          ensurePathinfoIsMutable();
          pathinfo_.add(index, builderForValue.build());
          onChanged();
        } else {
          pathinfoBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public Builder addAllPathinfo(
          Iterable<? extends PathInfo> values) {
        if (pathinfoBuilder_ == null) {
          ensurePathinfoIsMutable();
          // After the list has been made mutable, the superclass helper appends the values to
          // pathinfo_ in iteration order.
          super.addAll(values, pathinfo_);
          onChanged();
        } else {
          pathinfoBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public Builder clearPathinfo() {
        if (pathinfoBuilder_ == null) {
          // Returns to the shared empty list rather than clearing an owned list in place.
          pathinfo_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          pathinfoBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public Builder removePathinfo(int index) {
        if (pathinfoBuilder_ == null) {
          ensurePathinfoIsMutable();
          // List.remove throws IndexOutOfBoundsException for an index outside 0..size-1.
          pathinfo_.remove(index);
          onChanged();
        } else {
          pathinfoBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public PathInfo.Builder getPathinfoBuilder(
          int index) {
        // Switches the builder into field-builder mode; it stays there unless a later mergeFrom
        // finds it empty and disposes it.
        return getPathinfoFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public PathInfoOrBuilder getPathinfoOrBuilder(
          int index) {
        if (pathinfoBuilder_ == null) {
          return pathinfo_.get(index);  } else {
          return pathinfoBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public List<? extends PathInfoOrBuilder>
           getPathinfoOrBuilderList() {
        if (pathinfoBuilder_ != null) {
          return pathinfoBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(pathinfo_);
        }
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public PathInfo.Builder addPathinfoBuilder() {
        // Appends a new entry that starts from PathInfo's defaults and returns its nested builder.
        return getPathinfoFieldBuilder().addBuilder(
            PathInfo.getDefaultInstance());
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public PathInfo.Builder addPathinfoBuilder(
          int index) {
        return getPathinfoFieldBuilder().addBuilder(
            index, PathInfo.getDefaultInstance());
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
       */
      public List<PathInfo.Builder>
           getPathinfoBuilderList() {
        return getPathinfoFieldBuilder().getBuilderList();
      }
      private RepeatedFieldBuilder<
          PathInfo, PathInfo.Builder, PathInfoOrBuilder>
          getPathinfoFieldBuilder() {
        if (pathinfoBuilder_ == null) {
          // The field builder takes the current list, whether this builder owns it, the parent to
          // notify and the current clean state; pathinfo_ is then nulled so list-mode code cannot
          // touch it again.
          pathinfoBuilder_ = new RepeatedFieldBuilder<
              PathInfo, PathInfo.Builder, PathInfoOrBuilder>(
                  pathinfo_,
                  ((bitField0_ & 0x00000001) == 0x00000001),
                  getParentForChildren(),
                  isClean());
          pathinfo_ = null;
        }
        return pathinfoBuilder_;
      }

      // @@protoc_insertion_point(builder_scope:alsario.odps.cupid.protocol.VolumePaths)
    }

    static {
      // The default instance starts with an empty list.
      defaultInstance = new VolumePaths(true);
      defaultInstance.initFields();
    }

    // @@protoc_insertion_point(class_scope:alsario.odps.cupid.protocol.VolumePaths)
  }

  /**
   * Read-only interface for the repeated entries, implemented by both VolumePaths and its Builder.
   */
  public interface VolumePathsOrBuilder
      extends MessageOrBuilder {

    // repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
     */
    List<PathInfo>
        getPathinfoList();
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
     */
    PathInfo getPathinfo(int index);
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
     */
    int getPathinfoCount();
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
     */
    List<? extends PathInfoOrBuilder>
        getPathinfoOrBuilderList();
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PathInfo pathinfo = 1;</code>
     */
    PathInfoOrBuilder getPathinfoOrBuilder(
        int index);
  }

  /**
   * These four fields stay null until the assigner in the static block below runs; the messages'
   * descriptor and reflection methods read them.
   */
  private static Descriptors.Descriptor
    internal_static_alsario_odps_cupid_protocol_PathInfo_descriptor;
  private static 
    GeneratedMessage.FieldAccessorTable
      internal_static_alsario_odps_cupid_protocol_PathInfo_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_alsario_odps_cupid_protocol_VolumePaths_descriptor;
  private static 
    GeneratedMessage.FieldAccessorTable
      internal_static_alsario_odps_cupid_protocol_VolumePaths_fieldAccessorTable;

  /**
   * Returns the file descriptor built by the static block; the enum's getDescriptor reads its enum
   * types from here.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized form of the file descriptor, split across concatenated literals.
    // internalBuildGeneratedFileFrom parses it, so changing these bytes changes the message and
    // enum definitions that reflection sees.
    String[] descriptorData = {
      "\n\024volumepathscap.proto\022\032apsara.odps.cupi" +
      "d.protocol\"X\n\010PathInfo\022\022\n\nvolumepath\030\001 \001" +
      "(\t\0228\n\tvolumecap\030\002 \001(\0162%.apsara.odps.cup" +
      "id.protocol.VolumeCap\"E\n\013VolumePaths\0226\n\010" +
      "pathinfo\030\001 \003(\0132$.apsara.odps.cupid.proto" +
      "col.PathInfo*2\n\tVolumeCap\022\010\n\004Read\020\001\022\t\n\005W" +
      "rite\020\002\022\020\n\014ReadAndWrite\020\003B\026B\024VolumePathsC" +
      "apProtos"
    };
    // Called once the descriptor is built. It stores the root and picks message types by position,
    // 0 for PathInfo and 1 for VolumePaths, which must match their order inside the serialized
    // descriptor.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public ExtensionRegistry assignDescriptors(
            Descriptors.FileDescriptor root) {
          descriptor = root;
          internal_static_alsario_odps_cupid_protocol_PathInfo_descriptor =
            getDescriptor().getMessageTypes().get(0);
          // The names are camel-cased field names; the accessor table derives method names from
          // them, e.g. "Volumepath" leads to getVolumepath, hasVolumepath and setVolumepath.
          internal_static_alsario_odps_cupid_protocol_PathInfo_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_alsario_odps_cupid_protocol_PathInfo_descriptor,
              new String[] { "Volumepath", "Volumecap", });
          internal_static_alsario_odps_cupid_protocol_VolumePaths_descriptor =
            getDescriptor().getMessageTypes().get(1);
          internal_static_alsario_odps_cupid_protocol_VolumePaths_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_alsario_odps_cupid_protocol_VolumePaths_descriptor,
              new String[] { "Pathinfo", });
          // Returning null means there are no extensions to register.
          return null;
        }
      };
    // The empty dependency array means this descriptor refers to no types from other descriptor
    // files.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
  }

  // @@protoc_insertion_point(outer_class_scope)
}
