/*
 * Defines protocol-buffer message types with their builders and parsers: an item of five numeric
 * offsets, a message holding a repeated list of those items, and three messages made only of
 * optional string fields. Each message is immutable once made. It comes either from a Builder,
 * whose setters record a presence bit for each field, or from a private parsing constructor that
 * the type's PARSER calls to read wire tags from a CodedInputStream. Serialization writes only the
 * fields whose presence bit is set, in field-number order, followed by any unknown fields kept
 * from parsing. Reflection and descriptor lookups go through the outer class's static descriptor
 * and field-accessor-table fields, which the static initializer at the end assigns when the outer
 * class is first loaded.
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
import com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException;
import com.aliyun.odps.cupid.com.google.protobuf.Message;
import com.aliyun.odps.cupid.com.google.protobuf.MessageOrBuilder;
import com.aliyun.odps.cupid.com.google.protobuf.Parser;
import com.aliyun.odps.cupid.com.google.protobuf.RepeatedFieldBuilder;
import com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder for the protobuf message classes of the alsario.odps.cupid.protocol package; it only has
 * static members and cannot be instantiated.
 */
public final class PartitionSplitFileInfo {
  private PartitionSplitFileInfo() {}
  /**
   * The body is empty, so the given registry is left as it was.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Read-only view shared by the message and its Builder, so code can read field values and
   * presence from either without building first.
   */
  public interface PartitionSplitInfoItermOrBuilder extends
      MessageOrBuilder {

    /**
     * <code>optional uint32 partitionid = 1;</code>
     */
    boolean hasPartitionid();
    /**
     * <code>optional uint32 partitionid = 1;</code>
     */
    int getPartitionid();

    // optional uint64 splitfilestart = 2;
    /**
     * <code>optional uint64 splitfilestart = 2;</code>
     */
    boolean hasSplitfilestart();
    /**
     * <code>optional uint64 splitfilestart = 2;</code>
     */
    long getSplitfilestart();

    // optional uint64 splitfileend = 3;
    /**
     * <code>optional uint64 splitfileend = 3;</code>
     */
    boolean hasSplitfileend();
    /**
     * <code>optional uint64 splitfileend = 3;</code>
     */
    long getSplitfileend();

    /**
     * <code>optional uint64 schemafilestart = 4;</code>
     */
    boolean hasSchemafilestart();
    /**
     * <code>optional uint64 schemafilestart = 4;</code>
     */
    long getSchemafilestart();

    // optional uint64 schemafileend = 5;
    /**
     * <code>optional uint64 schemafileend = 5;</code>
     */
    boolean hasSchemafileend();
    /**
     * <code>optional uint64 schemafileend = 5;</code>
     */
    long getSchemafileend();
  }
  /**
   * Protobuf type {@code alsario.odps.cupid.protocol.PartitionSplitInfoIterm}
   */
  public static final class PartitionSplitInfoIterm extends
      GeneratedMessage
      implements PartitionSplitInfoItermOrBuilder {
    // Use PartitionSplitInfoIterm.newBuilder() to construct.
    private PartitionSplitInfoIterm(GeneratedMessage.Builder<?> builder) {
      // GeneratedMessage takes the builder's base state here; the unknown fields are taken from
      // the builder so that fields it merged but does not model are still written when this
      // message is serialized.
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only to make the default instance: unknown fields start empty, and the static block at
     * the end of this class calls initFields to give the numeric fields their defaults.
     */
    private PartitionSplitInfoIterm(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    /**
     * Shared instance with no field set; Builder.mergeFrom compares against it by identity so that
     * merging it is a no-op, and getters on it return the zero defaults.
     */
    private static final PartitionSplitInfoIterm defaultInstance;
    public static PartitionSplitInfoIterm getDefaultInstance() {
      return defaultInstance;
    }

    public PartitionSplitInfoIterm getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Final but assigned in every constructor; in the parsing constructor it is set inside
     * finally, so even a failed parse leaves a usable unknown-field set on the partial message.
     */
    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parses one message from the stream: it loops over wire tags, fills the matching field and
     * presence bit, keeps anything unrecognized as an unknown field, and stops at end of input or
     * at an end-group tag.
     */
    private PartitionSplitInfoIterm(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Defaults are set before reading so that a field absent from the input reads as 0 with its
      // presence bit clear.
      initFields();
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // readTag returns 0 at the end of the input (or of the current length limit), which ends
          // the loop through case 0.
          int tag = input.readTag();
          // Java matches case labels by value, not by position, so the default branch written
          // first still only catches tags not listed below it.
          switch (tag) {
            case 0:
              done = true;
              break;
            default: {
              // parseUnknownField copies the unrecognized field into the unknown-field builder and
              // returns false only for an end-group tag, which closes this message.
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Tag 8 is field 1 shifted left by three with wire type 0 (varint): 1 << 3 | 0 = 8. If
            // the field appears twice in the input, the later value overwrites the earlier one,
            // while the presence bit simply stays set.
            case 8: {
              bitField0_ |= 0x00000001;
              partitionid_ = input.readUInt32();
              break;
            }
            // Tag 16 = 2 << 3 | 0, the varint tag for field 2; readUInt64 returns the raw 64 bits,
            // so values above Long.MAX_VALUE arrive as negative longs.
            case 16: {
              bitField0_ |= 0x00000002;
              splitfilestart_ = input.readUInt64();
              break;
            }
            // Tag 24 = 3 << 3 | 0; the bit 0x04 marks field 3 as present.
            case 24: {
              bitField0_ |= 0x00000004;
              splitfileend_ = input.readUInt64();
              break;
            }
            // Tag 32 = 4 << 3 | 0, the varint tag for field 4; its presence bit is 0x08.
            case 32: {
              bitField0_ |= 0x00000008;
              schemafilestart_ = input.readUInt64();
              break;
            }
            // Tag 40 = 5 << 3 | 0, the varint tag for field 5; its presence bit is 0x10.
            case 40: {
              bitField0_ |= 0x00000010;
              schemafileend_ = input.readUInt64();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaching this half-filled message lets Builder.mergeFrom recover the fields that were
        // read before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        // Any other I/O failure is rethrown as InvalidProtocolBufferException, so callers of the
        // parser see one exception type, still carrying the partial message.
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs on both success and failure, so the partial message handed out with an exception
        // also has its unknown fields set.
        this.unknownFields = unknownFields.build();
        // Completes GeneratedMessage's post-parse step before the message can be seen by other
        // code.
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Reading this static of the outer class triggers the outer class's static initializer if it
      // has not yet run, so the descriptor is assigned by the time it is returned.
      return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_PartitionSplitInfoIterm_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // The accessor table binds its reflective getters and setters to the message and builder
      // classes on first use; later calls reuse that binding.
      return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_PartitionSplitInfoIterm_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PartitionSplitInfoIterm.class, PartitionSplitInfoIterm.Builder.class);
    }

    /**
     * Shared parser behind every static parseFrom and parseDelimitedFrom overload;
     * parsePartialFrom skips the initialization check, which AbstractParser's parseFrom methods
     * add on top and which always passes for this type.
     */
    public static Parser<PartitionSplitInfoIterm> PARSER =
        new AbstractParser<PartitionSplitInfoIterm>() {
      public PartitionSplitInfoIterm parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // Each call builds a new message from the stream; no state is kept in the parser between
        // calls.
        return new PartitionSplitInfoIterm(input, extensionRegistry);
      }
    };

    @Override
    public Parser<PartitionSplitInfoIterm> getParserForType() {
      return PARSER;
    }

    /**
     * Presence bits: 0x01 partitionid, 0x02 splitfilestart, 0x04 splitfileend, 0x08
     * schemafilestart, 0x10 schemafileend. For example, input holding only fields 1 and 3 leaves
     * 0x01 | 0x04 = 0x05.
     */
    private int bitField0_;
    // optional uint32 partitionid = 1;
    public static final int PARTITIONID_FIELD_NUMBER = 1;
    /**
     * A uint32 held in a signed int: wire values from 2^31 to 2^32 - 1 read back as negative
     * numbers, and Integer.toUnsignedLong recovers the unsigned value.
     */
    private int partitionid_;
    /**
     * <code>optional uint32 partitionid = 1;</code>
     */
    public boolean hasPartitionid() {
      // Presence check that tells an explicit 0 apart from an absent field, since getPartitionid
      // returns 0 in both cases.
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>optional uint32 partitionid = 1;</code>
     */
    public int getPartitionid() {
      // Returns 0 when the field was never set or parsed.
      return partitionid_;
    }

    // optional uint64 splitfilestart = 2;
    public static final int SPLITFILESTART_FIELD_NUMBER = 2;
    /**
     * A uint64 held in a signed long; Long.toUnsignedString shows values of 2^63 and above
     * correctly.
     */
    private long splitfilestart_;
    /**
     * <code>optional uint64 splitfilestart = 2;</code>
     */
    public boolean hasSplitfilestart() {
      // True only if bit 0x02 was set by parsing or by the builder.
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>optional uint64 splitfilestart = 2;</code>
     */
    public long getSplitfilestart() {
      // Returns 0 when the field is absent.
      return splitfilestart_;
    }

    // optional uint64 splitfileend = 3;
    public static final int SPLITFILEEND_FIELD_NUMBER = 3;
    /**
     * Unsigned 64-bit value in a signed long, read and written with the raw bits unchanged.
     */
    private long splitfileend_;
    /**
     * <code>optional uint64 splitfileend = 3;</code>
     */
    public boolean hasSplitfileend() {
      // True only if bit 0x04 is set.
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * <code>optional uint64 splitfileend = 3;</code>
     */
    public long getSplitfileend() {
      return splitfileend_;
    }

    // optional uint64 schemafilestart = 4;
    public static final int SCHEMAFILESTART_FIELD_NUMBER = 4;
    /**
     * Unsigned 64-bit value in a signed long, like the other offset fields of this message.
     */
    private long schemafilestart_;
    /**
     * <code>optional uint64 schemafilestart = 4;</code>
     */
    public boolean hasSchemafilestart() {
      // True only if bit 0x08 is set.
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    /**
     * <code>optional uint64 schemafilestart = 4;</code>
     */
    public long getSchemafilestart() {
      return schemafilestart_;
    }

    // optional uint64 schemafileend = 5;
    public static final int SCHEMAFILEEND_FIELD_NUMBER = 5;
    /**
     * Unsigned 64-bit value in a signed long; default 0.
     */
    private long schemafileend_;
    /**
     * <code>optional uint64 schemafileend = 5;</code>
     */
    public boolean hasSchemafileend() {
      // True only if bit 0x10 is set.
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    /**
     * <code>optional uint64 schemafileend = 5;</code>
     */
    public long getSchemafileend() {
      return schemafileend_;
    }

    /**
     * Resets every field to its zero default without touching presence bits; called by the parsing
     * constructor and by the static block for the default instance.
     */
    private void initFields() {
      partitionid_ = 0;
      splitfilestart_ = 0L;
      splitfileend_ = 0L;
      schemafilestart_ = 0L;
      schemafileend_ = 0L;
    }
    /**
     * Cache of the required-field check: -1 means not yet computed and 1 means initialized. This
     * type has no required fields, so the value only ever becomes 1.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      // After the first call the cached answer is returned directly.
      if (isInitialized != -1) return isInitialized == 1;

      memoizedIsInitialized = 1;
      return true;
    }

    public void writeTo(CodedOutputStream output)
                        throws IOException {
      // Computes and caches the size before anything is written, so later size lookups for this
      // message, such as for a length prefix when it is nested, reuse the cached value.
      getSerializedSize();
      // Only fields whose presence bit is set are written, in field-number order; an absent field
      // costs no bytes, and an explicit 0 that was set is still written.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // For example, partitionid 300 is written as the tag byte 8 followed by a two-byte varint.
        output.writeUInt32(1, partitionid_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeUInt64(2, splitfilestart_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeUInt64(3, splitfileend_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeUInt64(4, schemafilestart_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeUInt64(5, schemafileend_);
      }
      // Unknown fields kept from parsing are written after the known ones, so data this class does
      // not model survives being parsed and written again.
      getUnknownFields().writeTo(output);
    }

    /**
     * -1 means not yet computed; caching is valid because the fields cannot change after
     * construction.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      // Sums tag plus value bytes for each present field. Example: partitionid 300 alone gives 1
      // tag byte + 2 varint bytes = 3.
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // computeUInt32Size treats a negative int as a 5-byte varint, so a partitionid of 2^31 or
        // more costs 1 + 5 = 6 bytes.
        size += CodedOutputStream.computeUInt32Size(1, partitionid_);
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        // Varints grow with the value: splitfilestart 100 costs 1 + 1 = 2 bytes, while a value of
        // 2^63 or more (negative as a long) costs 1 + 10 = 11 bytes.
        size += CodedOutputStream.computeUInt64Size(2, splitfilestart_);
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream.computeUInt64Size(3, splitfileend_);
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream.computeUInt64Size(4, schemafilestart_);
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += CodedOutputStream.computeUInt64Size(5, schemafileend_);
      }
      // Unknown fields count toward the size because writeTo writes them too.
      size += getUnknownFields().getSerializedSize();
      // Cached so that writeTo and enclosing messages do not recompute the size.
      memoizedSerializedSize = size;
      return size;
    }

    private static final long serialVersionUID = 0L;
    /**
     * Java serialization stores whatever object the GeneratedMessage superclass returns here in
     * place of this instance.
     */
    @Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }

    /**
     * Parses a whole message from a ByteString and throws InvalidProtocolBufferException on
     * malformed input.
     */
    public static PartitionSplitInfoIterm parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PartitionSplitInfoIterm parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Same as the ByteString form, reading the whole array as one message.
     */
    public static PartitionSplitInfoIterm parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PartitionSplitInfoIterm parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Reads the stream to its end as one message; I/O errors surface as IOException.
     */
    public static PartitionSplitInfoIterm parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static PartitionSplitInfoIterm parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages can
     * follow each other on one stream; it returns null when the stream is already at its end.
     */
    public static PartitionSplitInfoIterm parseDelimitedFrom(InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static PartitionSplitInfoIterm parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    /**
     * Reads from the coded stream until its end or current limit.
     */
    public static PartitionSplitInfoIterm parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static PartitionSplitInfoIterm parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    /**
     * Starts from an empty builder with no field set.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies only the fields set in the prototype, plus its unknown fields, into a new builder.
     */
    public static Builder newBuilder(PartitionSplitInfoIterm prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    /**
     * Lets a caller change a copy of this message; the message itself stays unchanged.
     */
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * Builder tied to a parent builder, so changes made through it are reported upward.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code alsario.odps.cupid.protocol.PartitionSplitInfoIterm}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements PartitionSplitInfoItermOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_PartitionSplitInfoIterm_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_PartitionSplitInfoIterm_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                PartitionSplitInfoIterm.class, PartitionSplitInfoIterm.Builder.class);
      }

      // Construct using PartitionSplitFileInfo.PartitionSplitInfoIterm.newBuilder()
      private Builder() {
        // No field of this message is itself a message, so there is nothing to set up here.
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // The branch is empty because this message has only scalar fields.
        if (GeneratedMessage.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets every field value and clears every presence bit; super.clear also drops unknown
       * fields held by the builder.
       */
      public Builder clear() {
        super.clear();
        partitionid_ = 0;
        bitField0_ = (bitField0_ & ~0x00000001);
        splitfilestart_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000002);
        splitfileend_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000004);
        schemafilestart_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000008);
        schemafileend_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000010);
        return this;
      }

      /**
       * Builds a snapshot without the initialization check and merges it into a new builder,
       * giving an independent copy with the same set fields.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_PartitionSplitInfoIterm_descriptor;
      }

      public PartitionSplitInfoIterm getDefaultInstanceForType() {
        return PartitionSplitInfoIterm.getDefaultInstance();
      }

      /**
       * isInitialized always returns true for this type, so build never throws here and returns
       * the same result as buildPartial.
       */
      public PartitionSplitInfoIterm build() {
        PartitionSplitInfoIterm result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies every field value into a new message and keeps only the presence bits that are set;
       * an unset field always holds its default, since every path that clears a bit also resets
       * the value.
       */
      public PartitionSplitInfoIterm buildPartial() {
        PartitionSplitInfoIterm result = new PartitionSplitInfoIterm(this);
        // The builder and message use the same bit positions, so the translated mask equals the
        // builder's mask limited to these five bits; for example 0x05 stays 0x05.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.partitionid_ = partitionid_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.splitfilestart_ = splitfilestart_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.splitfileend_ = splitfileend_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.schemafilestart_ = schemafilestart_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.schemafileend_ = schemafileend_;
        result.bitField0_ = to_bitField0_;
        // Marks the builder as clean, so a parent builder is not told of changes again until the
        // next setter call.
        onBuilt();
        return result;
      }

      /**
       * A message of this same type takes the typed fast path; any other Message is merged by the
       * superclass, which matches fields through their descriptors.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof PartitionSplitInfoIterm) {
          return mergeFrom((PartitionSplitInfoIterm)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(PartitionSplitInfoIterm other) {
        // Merging the default instance changes nothing, so it returns early without calling
        // onChanged.
        if (other == PartitionSplitInfoIterm.getDefaultInstance()) return this;
        // Only fields set in other overwrite this builder; unset ones leave it as it was. Example:
        // a builder with partitionid 3 merged with a message holding only splitfileend 9 ends with
        // partitionid 3 and splitfileend 9.
        if (other.hasPartitionid()) {
          setPartitionid(other.getPartitionid());
        }
        if (other.hasSplitfilestart()) {
          setSplitfilestart(other.getSplitfilestart());
        }
        if (other.hasSplitfileend()) {
          setSplitfileend(other.getSplitfileend());
        }
        if (other.hasSchemafilestart()) {
          setSchemafilestart(other.getSchemafilestart());
        }
        if (other.hasSchemafileend()) {
          setSchemafileend(other.getSchemafileend());
        }
        // Unknown fields from other are added to the builder's own unknown fields.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      /**
       * No required fields, so a builder is complete in any state.
       */
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses a message from the stream and merges it into this builder, following the same
       * overwrite rules as mergeFrom(message).
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        PartitionSplitInfoIterm parsedMessage = null;
        try {
          // A whole message is parsed first and then merged, rather than writing straight into the
          // builder's fields.
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // On a parse error the partially read message is taken from the exception; the finally
          // block merges it before the error propagates, so the builder keeps every field read up
          // to the failure.
          parsedMessage = (PartitionSplitInfoIterm) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Presence bits of the builder, with the same positions as the message's bitField0_.
       */
      private int bitField0_;

      // optional uint32 partitionid = 1;
      private int partitionid_ ;
      /**
       * <code>optional uint32 partitionid = 1;</code>
       */
      public boolean hasPartitionid() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <code>optional uint32 partitionid = 1;</code>
       */
      public int getPartitionid() {
        return partitionid_;
      }
      /**
       * <code>optional uint32 partitionid = 1;</code>
       */
      public Builder setPartitionid(int value) {
        // Sets the presence bit even for 0, so an explicit 0 is serialized and reported by
        // hasPartitionid.
        bitField0_ |= 0x00000001;
        partitionid_ = value;
        // Notifies a parent builder, if any, that this builder has changed.
        onChanged();
        return this;
      }
      /**
       * <code>optional uint32 partitionid = 1;</code>
       */
      public Builder clearPartitionid() {
        // Clears presence and restores the default, keeping the rule that an unset field holds 0.
        bitField0_ = (bitField0_ & ~0x00000001);
        partitionid_ = 0;
        onChanged();
        return this;
      }

      // optional uint64 splitfilestart = 2;
      private long splitfilestart_ ;
      /**
       * <code>optional uint64 splitfilestart = 2;</code>
       */
      public boolean hasSplitfilestart() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * <code>optional uint64 splitfilestart = 2;</code>
       */
      public long getSplitfilestart() {
        return splitfilestart_;
      }
      /**
       * <code>optional uint64 splitfilestart = 2;</code>
       */
      public Builder setSplitfilestart(long value) {
        // Any long is accepted; negative values are written as the unsigned 64-bit pattern they
        // share.
        bitField0_ |= 0x00000002;
        splitfilestart_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional uint64 splitfilestart = 2;</code>
       */
      public Builder clearSplitfilestart() {
        // Unset again and back to 0, so buildPartial carries the default into the result.
        bitField0_ = (bitField0_ & ~0x00000002);
        splitfilestart_ = 0L;
        onChanged();
        return this;
      }

      // optional uint64 splitfileend = 3;
      private long splitfileend_ ;
      /**
       * <code>optional uint64 splitfileend = 3;</code>
       */
      public boolean hasSplitfileend() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * <code>optional uint64 splitfileend = 3;</code>
       */
      public long getSplitfileend() {
        return splitfileend_;
      }
      /**
       * <code>optional uint64 splitfileend = 3;</code>
       */
      public Builder setSplitfileend(long value) {
        // Marks field 3 present and stores the value.
        bitField0_ |= 0x00000004;
        splitfileend_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional uint64 splitfileend = 3;</code>
       */
      public Builder clearSplitfileend() {
        // Clears field 3's presence and resets it to 0.
        bitField0_ = (bitField0_ & ~0x00000004);
        splitfileend_ = 0L;
        onChanged();
        return this;
      }

      // optional uint64 schemafilestart = 4;
      private long schemafilestart_ ;
      /**
       * <code>optional uint64 schemafilestart = 4;</code>
       */
      public boolean hasSchemafilestart() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      /**
       * <code>optional uint64 schemafilestart = 4;</code>
       */
      public long getSchemafilestart() {
        return schemafilestart_;
      }
      /**
       * <code>optional uint64 schemafilestart = 4;</code>
       */
      public Builder setSchemafilestart(long value) {
        // Marks field 4 present; 0 is stored and written like any other value.
        bitField0_ |= 0x00000008;
        schemafilestart_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional uint64 schemafilestart = 4;</code>
       */
      public Builder clearSchemafilestart() {
        // Clears field 4's presence and resets it to 0.
        bitField0_ = (bitField0_ & ~0x00000008);
        schemafilestart_ = 0L;
        onChanged();
        return this;
      }

      // optional uint64 schemafileend = 5;
      private long schemafileend_ ;
      /**
       * <code>optional uint64 schemafileend = 5;</code>
       */
      public boolean hasSchemafileend() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      /**
       * <code>optional uint64 schemafileend = 5;</code>
       */
      public long getSchemafileend() {
        return schemafileend_;
      }
      /**
       * <code>optional uint64 schemafileend = 5;</code>
       */
      public Builder setSchemafileend(long value) {
        // Marks field 5 present and stores the value.
        bitField0_ |= 0x00000010;
        schemafileend_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional uint64 schemafileend = 5;</code>
       */
      public Builder clearSchemafileend() {
        // Clears field 5's presence and resets it to 0.
        bitField0_ = (bitField0_ & ~0x00000010);
        schemafileend_ = 0L;
        onChanged();
        return this;
      }
    }

    static {
      // Built with the no-init constructor, so initFields is needed next to put defaults in place;
      // this runs once when the class is loaded.
      defaultInstance = new PartitionSplitInfoIterm(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Read-only view of the repeated item list, shared by the message and its Builder.
   */
  public interface PartitionSplitInfoOrBuilder extends
      MessageOrBuilder {

    // repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
     */
    List<PartitionSplitInfoIterm>
        getSplitinfoitermList();
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
     */
    PartitionSplitInfoIterm getSplitinfoiterm(int index);
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
     */
    int getSplitinfoitermCount();
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
     */
    List<? extends PartitionSplitInfoItermOrBuilder>
        getSplitinfoitermOrBuilderList();
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
     */
    PartitionSplitInfoItermOrBuilder getSplitinfoitermOrBuilder(
        int index);
  }
  /**
   * Protobuf type {@code alsario.odps.cupid.protocol.PartitionSplitInfo}
   */
  public static final class PartitionSplitInfo extends
      GeneratedMessage
      implements PartitionSplitInfoOrBuilder {
    // Use PartitionSplitInfo.newBuilder() to construct.
    private PartitionSplitInfo(GeneratedMessage.Builder<?> builder) {
      // Takes the builder's base state and its unknown fields; the list itself is assigned
      // afterwards by buildPartial.
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Constructor for the default instance only; the static block gives it an empty list.
     */
    private PartitionSplitInfo(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    /**
     * Shared empty instance; Builder.mergeFrom skips it by identity.
     */
    private static final PartitionSplitInfo defaultInstance;
    public static PartitionSplitInfo getDefaultInstance() {
      return defaultInstance;
    }

    public PartitionSplitInfo getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Assigned once per constructor, in finally for the parsing one.
     */
    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parses items until end of input: each field-1 record is parsed as a nested item and appended
     * in stream order, and other fields go to the unknown set.
     */
    private PartitionSplitInfo(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Starts with the shared empty list, which is kept if no item appears in the input.
      initFields();
      // Local bit 0x01 records whether a new ArrayList has replaced the shared empty list during
      // this parse.
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // 0 ends the input; the list stays empty if nothing else was read.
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
            // Tag 10 = 1 << 3 | 2: field 1 with the length-delimited wire type used for nested
            // messages.
            case 10: {
              // The first item swaps the empty list for a fresh ArrayList; later items reuse it,
              // so three records give one list of three items in input order.
              if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                splitinfoiterm_ = new ArrayList<PartitionSplitInfoIterm>();
                mutable_bitField0_ |= 0x00000001;
              }
              // readMessage reads the length prefix and parses exactly that many bytes with the
              // item's parser, passing the same extension registry along.
              splitinfoiterm_.add(input.readMessage(PartitionSplitInfoIterm.PARSER, extensionRegistry));
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Keeps the items parsed so far on the exception for recovery by a builder.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Only a list created during this parse is wrapped as unmodifiable; the shared empty list
        // needs no wrapping.
        if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
          splitinfoiterm_ = Collections.unmodifiableList(splitinfoiterm_);
        }
        // Unknown fields are frozen whether or not the parse succeeded.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Descriptor assigned by the outer class's static initializer.
      return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_PartitionSplitInfo_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      // Reflection accessors bound on first use to this message and its builder.
      return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_PartitionSplitInfo_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              PartitionSplitInfo.class, PartitionSplitInfo.Builder.class);
    }

    /**
     * Shared parser used by every static parse method of this type.
     */
    public static Parser<PartitionSplitInfo> PARSER =
        new AbstractParser<PartitionSplitInfo>() {
      public PartitionSplitInfo parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new PartitionSplitInfo(input, extensionRegistry);
      }
    };

    @Override
    public Parser<PartitionSplitInfo> getParserForType() {
      return PARSER;
    }

    // repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;
    public static final int SPLITINFOITERM_FIELD_NUMBER = 1;
    /**
     * Holds either the shared empty list or a list wrapped as unmodifiable, or one adopted from
     * another such message; nothing in this class changes it after construction.
     */
    private List<PartitionSplitInfoIterm> splitinfoiterm_;
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
     */
    public List<PartitionSplitInfoIterm> getSplitinfoitermList() {
      // Returns the internal list itself with no copy; it cannot be changed through this
      // reference.
      return splitinfoiterm_;
    }
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
     */
    public List<? extends PartitionSplitInfoItermOrBuilder>
        getSplitinfoitermOrBuilderList() {
      // The same list seen as read-only item views; no copy is made.
      return splitinfoiterm_;
    }
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
     */
    public int getSplitinfoitermCount() {
      // Number of items; 0 for the default instance.
      return splitinfoiterm_.size();
    }
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
     */
    public PartitionSplitInfoIterm getSplitinfoiterm(int index) {
      // Throws IndexOutOfBoundsException when index is negative or not below
      // getSplitinfoitermCount().
      return splitinfoiterm_.get(index);
    }
    /**
     * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
     */
    public PartitionSplitInfoItermOrBuilder getSplitinfoitermOrBuilder(
        int index) {
      // Same item as getSplitinfoiterm, typed as the read-only interface.
      return splitinfoiterm_.get(index);
    }

    /**
     * Sets the list to the shared empty list rather than null, so the getters above never meet
     * null.
     */
    private void initFields() {
      splitinfoiterm_ = Collections.emptyList();
    }
    /**
     * -1 until first computed, then 1; no required fields exist.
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
      // Fills the size cache first; writeMessage then writes each item's cached size as its length
      // prefix.
      getSerializedSize();
      // Items are written in list order, each as tag 10, a length varint and the item's bytes, so
      // a parser rebuilds the same order.
      for (int i = 0; i < splitinfoiterm_.size(); i++) {
        output.writeMessage(1, splitinfoiterm_.get(i));
      }
      // Unknown fields are written after all items.
      getUnknownFields().writeTo(output);
    }

    /**
     * -1 until computed; the list is fixed, so the cached value stays correct.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      // Each item costs tag + length varint + item size. Example: one item with only partitionid 5
      // is 2 bytes, so this field costs 1 + 1 + 2 = 4.
      for (int i = 0; i < splitinfoiterm_.size(); i++) {
        size += CodedOutputStream.computeMessageSize(1, splitinfoiterm_.get(i));
      }
      // Unknown fields are added in, since writeTo writes them too.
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
     * Parses a list message from a ByteString; malformed bytes raise
     * InvalidProtocolBufferException.
     */
    public static PartitionSplitInfo parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PartitionSplitInfo parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PartitionSplitInfo parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static PartitionSplitInfo parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static PartitionSplitInfo parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static PartitionSplitInfo parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Length-prefixed read; null when the stream is already at its end.
     */
    public static PartitionSplitInfo parseDelimitedFrom(InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static PartitionSplitInfo parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static PartitionSplitInfo parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static PartitionSplitInfo parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    /**
     * New builder in plain-list mode with an empty list.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * The builder starts out sharing the prototype's list; it is copied only when first changed.
     */
    public static Builder newBuilder(PartitionSplitInfo prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * Nested builder form that reports changes to its parent.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code alsario.odps.cupid.protocol.PartitionSplitInfo}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements PartitionSplitInfoOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_PartitionSplitInfo_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_PartitionSplitInfo_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                PartitionSplitInfo.class, PartitionSplitInfo.Builder.class);
      }

      // Construct using PartitionSplitFileInfo.PartitionSplitInfo.newBuilder()
      private Builder() {
        // Only switches to field-builder mode when GeneratedMessage.alwaysUseFieldBuilders is set.
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * When the flag is set, the repeated field is moved into a RepeatedFieldBuilder right away,
       * so the plain-list paths are not used.
       */
      private void maybeForceBuilderInitialization() {
        if (GeneratedMessage.alwaysUseFieldBuilders) {
          // Creating the field builder hands the list over and nulls splitinfoiterm_.
          getSplitinfoitermFieldBuilder();
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Empties the list in whichever mode the builder is in.
       */
      public Builder clear() {
        super.clear();
        // Plain-list mode: the shared empty list replaces the old one and the ownership bit is
        // cleared, so the next change makes a new ArrayList.
        if (splitinfoitermBuilder_ == null) {
          splitinfoiterm_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          // Field-builder mode: the RepeatedFieldBuilder empties itself and the mode stays as it
          // is.
          splitinfoitermBuilder_.clear();
        }
        return this;
      }

      /**
       * Snapshot then merge; the new builder starts out sharing the snapshot's list until either
       * side changes it.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_PartitionSplitInfo_descriptor;
      }

      public PartitionSplitInfo getDefaultInstanceForType() {
        return PartitionSplitInfo.getDefaultInstance();
      }

      /**
       * isInitialized always returns true here, so build does not throw.
       */
      public PartitionSplitInfo build() {
        PartitionSplitInfo result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Hands the current list to a new message without copying items; in plain-list mode the
       * builder then stops owning that list.
       */
      public PartitionSplitInfo buildPartial() {
        PartitionSplitInfo result = new PartitionSplitInfo(this);
        int from_bitField0_ = bitField0_;
        if (splitinfoitermBuilder_ == null) {
          // If the builder owns a private ArrayList, it is wrapped as unmodifiable and the
          // ownership bit is cleared, so a later change through the builder copies first instead
          // of altering the list now held by the built message.
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            splitinfoiterm_ = Collections.unmodifiableList(splitinfoiterm_);
            bitField0_ = (bitField0_ & ~0x00000001);
          }
          // Otherwise the list is already shared and unmodifiable or empty, and is passed on as
          // is.
          result.splitinfoiterm_ = splitinfoiterm_;
        } else {
          // In field-builder mode the RepeatedFieldBuilder produces the list, building any nested
          // item builders.
          result.splitinfoiterm_ = splitinfoitermBuilder_.build();
        }
        onBuilt();
        return result;
      }

      /**
       * Same-type messages take the typed path; others are merged by the superclass through
       * descriptors.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof PartitionSplitInfo) {
          return mergeFrom((PartitionSplitInfo)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Appends other's items after this builder's items, keeping both orders; scalar overwrite
       * rules do not apply to this repeated field.
       */
      public Builder mergeFrom(PartitionSplitInfo other) {
        // Merging the default instance changes nothing and returns early.
        if (other == PartitionSplitInfo.getDefaultInstance()) return this;
        if (splitinfoitermBuilder_ == null) {
          // An empty other list adds nothing and calls no onChanged.
          if (!other.splitinfoiterm_.isEmpty()) {
            // When this builder has no items, other's list is adopted by reference and the
            // ownership bit is cleared, so no copy is made until the builder next changes.
            if (splitinfoiterm_.isEmpty()) {
              splitinfoiterm_ = other.splitinfoiterm_;
              bitField0_ = (bitField0_ & ~0x00000001);
            } else {
              // Otherwise the list is made private first, so other's list and any built message
              // are left untouched.
              ensureSplitinfoitermIsMutable();
              // Example: builder items [a] merged with other's [b, c] gives [a, b, c].
              splitinfoiterm_.addAll(other.splitinfoiterm_);
            }
            onChanged();
          }
        } else {
          if (!other.splitinfoiterm_.isEmpty()) {
            // An empty field builder is dropped and other's list adopted, as in plain-list mode,
            // avoiding a per-item copy.
            if (splitinfoitermBuilder_.isEmpty()) {
              // Detaches the old field builder from this builder before it is discarded.
              splitinfoitermBuilder_.dispose();
              splitinfoitermBuilder_ = null;
              splitinfoiterm_ = other.splitinfoiterm_;
              bitField0_ = (bitField0_ & ~0x00000001);
              // The field builder is made again at once only when the global flag asks for
              // field-builder mode.
              splitinfoitermBuilder_ = 
                GeneratedMessage.alwaysUseFieldBuilders ?
                   getSplitinfoitermFieldBuilder() : null;
            } else {
              // Non-empty field builder: other's items are appended after the existing ones.
              splitinfoitermBuilder_.addAllMessages(other.splitinfoiterm_);
            }
          }
        }
        // Unknown fields from other are merged in as well.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses a list message and appends its items; on a parse error the items read so far are
       * still merged before the exception propagates.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        PartitionSplitInfo parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // Recovers the partial message attached by the parsing constructor.
          parsedMessage = (PartitionSplitInfo) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Bit 0x01 here is not presence: it means splitinfoiterm_ is a private ArrayList this
       * builder may change in place. When clear, the list may be shared and must be copied before
       * any change.
       */
      private int bitField0_;

      // repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;
      private List<PartitionSplitInfoIterm> splitinfoiterm_ =
        Collections.emptyList();
      /**
       * Copy-on-write guard called before every in-place change in plain-list mode.
       */
      private void ensureSplitinfoitermIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
          // Copies the item references into a new ArrayList; the items are immutable messages, so
          // sharing them is fine.
          splitinfoiterm_ = new ArrayList<PartitionSplitInfoIterm>(splitinfoiterm_);
          bitField0_ |= 0x00000001;
         }
      }

      /**
       * Null in plain-list mode; once set, splitinfoiterm_ is null and every accessor goes through
       * this builder instead.
       */
      private RepeatedFieldBuilder<
          PartitionSplitInfoIterm, PartitionSplitInfoIterm.Builder, PartitionSplitInfoItermOrBuilder> splitinfoitermBuilder_;

      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public List<PartitionSplitInfoIterm> getSplitinfoitermList() {
        // Each accessor first checks which mode the builder is in.
        if (splitinfoitermBuilder_ == null) {
          // An unmodifiable view, not a copy: changes the builder later makes in place to the same
          // ArrayList show through it.
          return Collections.unmodifiableList(splitinfoiterm_);
        } else {
          return splitinfoitermBuilder_.getMessageList();
        }
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public int getSplitinfoitermCount() {
        if (splitinfoitermBuilder_ == null) {
          // Size of the plain list in plain-list mode.
          return splitinfoiterm_.size();
        } else {
          return splitinfoitermBuilder_.getCount();
        }
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public PartitionSplitInfoIterm getSplitinfoiterm(int index) {
        if (splitinfoitermBuilder_ == null) {
          // Throws IndexOutOfBoundsException for an index outside the list.
          return splitinfoiterm_.get(index);
        } else {
          return splitinfoitermBuilder_.getMessage(index);
        }
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public Builder setSplitinfoiterm(
          int index, PartitionSplitInfoIterm value) {
        // Replaces the item at an existing index; the index must already be in range.
        if (splitinfoitermBuilder_ == null) {
          // Null is rejected here before the list is copied or changed.
          if (value == null) {
            throw new NullPointerException();
          }
          ensureSplitinfoitermIsMutable();
          // List.set does not grow the list, so index must be below the current count.
          splitinfoiterm_.set(index, value);
          onChanged();
        } else {
          splitinfoitermBuilder_.setMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public Builder setSplitinfoiterm(
          int index, PartitionSplitInfoIterm.Builder builderForValue) {
        if (splitinfoitermBuilder_ == null) {
          ensureSplitinfoitermIsMutable();
          // The item is built now; later changes to builderForValue do not reach the stored item.
          splitinfoiterm_.set(index, builderForValue.build());
          onChanged();
        } else {
          // Field-builder mode stores the built item at the same index.
          splitinfoitermBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public Builder addSplitinfoiterm(PartitionSplitInfoIterm value) {
        // Appends one item at the end.
        if (splitinfoitermBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          // Copies a shared list before the first append.
          ensureSplitinfoitermIsMutable();
          splitinfoiterm_.add(value);
          onChanged();
        } else {
          splitinfoitermBuilder_.addMessage(value);
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public Builder addSplitinfoiterm(
          int index, PartitionSplitInfoIterm value) {
        // Inserts at index, moving later items one place up; index may equal the count, which
        // appends.
        if (splitinfoitermBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }
          ensureSplitinfoitermIsMutable();
          splitinfoiterm_.add(index, value);
          onChanged();
        } else {
          splitinfoitermBuilder_.addMessage(index, value);
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public Builder addSplitinfoiterm(
          PartitionSplitInfoIterm.Builder builderForValue) {
        // Appends the item built from builderForValue at the time of the call.
        if (splitinfoitermBuilder_ == null) {
          ensureSplitinfoitermIsMutable();
          splitinfoiterm_.add(builderForValue.build());
          onChanged();
        } else {
          splitinfoitermBuilder_.addMessage(builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public Builder addSplitinfoiterm(
          int index, PartitionSplitInfoIterm.Builder builderForValue) {
        // Inserts a built item at index, moving later items up.
        if (splitinfoitermBuilder_ == null) {
          ensureSplitinfoitermIsMutable();
          splitinfoiterm_.add(index, builderForValue.build());
          onChanged();
        } else {
          splitinfoitermBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public Builder addAllSplitinfoiterm(
          Iterable<? extends PartitionSplitInfoIterm> values) {
        // Appends all values in iteration order into the private list.
        if (splitinfoitermBuilder_ == null) {
          ensureSplitinfoitermIsMutable();
          // The superclass helper adds each value into the list that was just made mutable.
          super.addAll(values, splitinfoiterm_);
          onChanged();
        } else {
          // Field-builder mode appends the same values through the RepeatedFieldBuilder.
          splitinfoitermBuilder_.addAllMessages(values);
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public Builder clearSplitinfoiterm() {
        // Removes all items in whichever mode the builder is in.
        if (splitinfoitermBuilder_ == null) {
          // The shared empty list replaces the old list without changing it, so a message built
          // earlier keeps its items.
          splitinfoiterm_ = Collections.emptyList();
          bitField0_ = (bitField0_ & ~0x00000001);
          onChanged();
        } else {
          splitinfoitermBuilder_.clear();
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public Builder removeSplitinfoiterm(int index) {
        // Removes the item at index; later items move one place down.
        if (splitinfoitermBuilder_ == null) {
          // Copies first if the list is shared, so a built message keeps its items.
          ensureSplitinfoitermIsMutable();
          splitinfoiterm_.remove(index);
          onChanged();
        } else {
          splitinfoitermBuilder_.remove(index);
        }
        return this;
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public PartitionSplitInfoIterm.Builder getSplitinfoitermBuilder(
          int index) {
        // Moves the builder into field-builder mode for good and returns an editable builder for
        // the item at index; its edits appear in the next build.
        return getSplitinfoitermFieldBuilder().getBuilder(index);
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public PartitionSplitInfoItermOrBuilder getSplitinfoitermOrBuilder(
          int index) {
        if (splitinfoitermBuilder_ == null) {
          // Plain-list mode returns the stored immutable item.
          return splitinfoiterm_.get(index);  } else {
          // Field-builder mode returns the nested builder if one was created for that index,
          // otherwise the item.
          return splitinfoitermBuilder_.getMessageOrBuilder(index);
        }
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public List<? extends PartitionSplitInfoItermOrBuilder>
           getSplitinfoitermOrBuilderList() {
        // Views of items or their nested builders, in list order.
        if (splitinfoitermBuilder_ != null) {
          return splitinfoitermBuilder_.getMessageOrBuilderList();
        } else {
          return Collections.unmodifiableList(splitinfoiterm_);
        }
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public PartitionSplitInfoIterm.Builder addSplitinfoitermBuilder() {
        // Moves to field-builder mode and appends an empty item, returning its builder so the
        // caller can fill it in place.
        return getSplitinfoitermFieldBuilder().addBuilder(
            PartitionSplitInfoIterm.getDefaultInstance());
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public PartitionSplitInfoIterm.Builder addSplitinfoitermBuilder(
          int index) {
        // Inserts an empty item at index and returns its builder; later items move up.
        return getSplitinfoitermFieldBuilder().addBuilder(
            index, PartitionSplitInfoIterm.getDefaultInstance());
      }
      /**
       * <code>repeated .alsario.odps.cupid.protocol.PartitionSplitInfoIterm splitinfoiterm = 1;</code>
       */
      public List<PartitionSplitInfoIterm.Builder>
           getSplitinfoitermBuilderList() {
        // Editable builders for all items; calling this moves the builder to field-builder mode.
        return getSplitinfoitermFieldBuilder().getBuilderList();
      }
      /**
       * Lazily makes the RepeatedFieldBuilder from the current list, then serves it on every later
       * call.
       */
      private RepeatedFieldBuilder<
          PartitionSplitInfoIterm, PartitionSplitInfoIterm.Builder, PartitionSplitInfoItermOrBuilder>
          getSplitinfoitermFieldBuilder() {
        if (splitinfoitermBuilder_ == null) {
          // Passes the current list, whether this builder owns it (bit 0x01, so the field builder
          // can tell if it may change it in place), the parent for change notices and the clean
          // state.
          splitinfoitermBuilder_ = new RepeatedFieldBuilder<
              PartitionSplitInfoIterm, PartitionSplitInfoIterm.Builder, PartitionSplitInfoItermOrBuilder>(
                  splitinfoiterm_,
                  ((bitField0_ & 0x00000001) == 0x00000001),
                  getParentForChildren(),
                  isClean());
          // The list now belongs to the field builder; nulling it keeps the plain-list branches
          // from being used again.
          splitinfoiterm_ = null;
        }
        // The same field builder is returned on every call after the first.
        return splitinfoitermBuilder_;
      }
    }

    static {
      // Default instance with an empty item list, made once when the class is loaded.
      defaultInstance = new PartitionSplitInfo(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Each string field has two views, a decoded String and the raw UTF-8 ByteString, plus a
   * presence check.
   */
  public interface AnalyzeSplittarParamOrBuilder extends
      MessageOrBuilder {

    // optional string tableinputId = 1;
    /**
     * <code>optional string tableinputId = 1;</code>
     */
    boolean hasTableinputId();
    /**
     * <code>optional string tableinputId = 1;</code>
     */
    String getTableinputId();
    /**
     * <code>optional string tableinputId = 1;</code>
     */
    ByteString
        getTableinputIdBytes();

    /**
     * <code>optional string splitTempDir = 2;</code>
     */
    boolean hasSplitTempDir();
    /**
     * <code>optional string splitTempDir = 2;</code>
     */
    String getSplitTempDir();
    /**
     * <code>optional string splitTempDir = 2;</code>
     */
    ByteString
        getSplitTempDirBytes();
  }
  /**
   * Protobuf type {@code alsario.odps.cupid.protocol.AnalyzeSplittarParam}
   */
  public static final class AnalyzeSplittarParam extends
      GeneratedMessage
      implements AnalyzeSplittarParamOrBuilder {
    // Use AnalyzeSplittarParam.newBuilder() to construct.
    private AnalyzeSplittarParam(GeneratedMessage.Builder<?> builder) {
      // Takes base state and unknown fields from the builder; the string fields are assigned by
      // buildPartial.
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Default-instance constructor; initFields later sets both strings to "".
     */
    private AnalyzeSplittarParam(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    /**
     * Shared empty instance, skipped by identity in Builder.mergeFrom.
     */
    private static final AnalyzeSplittarParam defaultInstance;
    public static AnalyzeSplittarParam getDefaultInstance() {
      return defaultInstance;
    }

    public AnalyzeSplittarParam getDefaultInstanceForType() {
      return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads tags 10 and 18 into the two string fields as raw bytes; decoding into String is
     * deferred to the getters.
     */
    private AnalyzeSplittarParam(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Both fields start as "" so an absent field reads as an empty string, not null.
      initFields();
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // 0 marks the end of the input.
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
            // Tag 10 = 1 << 3 | 2, length-delimited field 1; readBytes keeps the bytes undecoded,
            // so invalid UTF-8 does not fail the parse.
            case 10: {
              bitField0_ |= 0x00000001;
              tableinputId_ = input.readBytes();
              break;
            }
            // Tag 18 = 2 << 3 | 2, length-delimited field 2, also kept as raw bytes.
            case 18: {
              bitField0_ |= 0x00000002;
              splitTempDir_ = input.readBytes();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // The half-filled message travels with the exception for recovery by a builder.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Unknown fields are frozen on every exit path.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Descriptor supplied by the outer class's static initializer.
      return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_AnalyzeSplittarParam_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_AnalyzeSplittarParam_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              AnalyzeSplittarParam.class, AnalyzeSplittarParam.Builder.class);
    }

    /**
     * Shared parser behind every static parse method of this type.
     */
    public static Parser<AnalyzeSplittarParam> PARSER =
        new AbstractParser<AnalyzeSplittarParam>() {
      public AnalyzeSplittarParam parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new AnalyzeSplittarParam(input, extensionRegistry);
      }
    };

    @Override
    public Parser<AnalyzeSplittarParam> getParserForType() {
      return PARSER;
    }

    /**
     * Presence bits: 0x01 tableinputId, 0x02 splitTempDir; for example 0x03 means both were set.
     */
    private int bitField0_;
    // optional string tableinputId = 1;
    public static final int TABLEINPUTID_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString, whichever form was last produced; the two getters
     * convert and cache.
     */
    private Object tableinputId_;
    /**
     * <code>optional string tableinputId = 1;</code>
     */
    public boolean hasTableinputId() {
      // Distinguishes an explicit empty string from an absent field, since both read as "".
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>optional string tableinputId = 1;</code>
     */
    public String getTableinputId() {
      // Decodes lazily: a String is returned as is, while a ByteString is decoded from UTF-8 on
      // each call until a valid decode is cached.
      Object ref = tableinputId_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        // The decoded String is cached only when the bytes are valid UTF-8; otherwise the raw
        // bytes stay stored, so writing the message sends the original bytes unchanged rather than
        // the decoded, altered text.
        if (bs.isValidUtf8()) {
          tableinputId_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string tableinputId = 1;</code>
     */
    public ByteString
        getTableinputIdBytes() {
      // The reverse conversion: a String is encoded to UTF-8 once and the ByteString form replaces
      // it in the field.
      Object ref = tableinputId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        tableinputId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    // optional string splitTempDir = 2;
    public static final int SPLITTEMPDIR_FIELD_NUMBER = 2;
    /**
     * String or ByteString, the same dual form as tableinputId_.
     */
    private Object splitTempDir_;
    /**
     * <code>optional string splitTempDir = 2;</code>
     */
    public boolean hasSplitTempDir() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>optional string splitTempDir = 2;</code>
     */
    public String getSplitTempDir() {
      // Returns the cached String or decodes the stored bytes, caching only valid UTF-8.
      Object ref = splitTempDir_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        // Invalid UTF-8 is not cached, so the bytes stay exact for serialization.
        if (bs.isValidUtf8()) {
          splitTempDir_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string splitTempDir = 2;</code>
     */
    public ByteString
        getSplitTempDirBytes() {
      // Encodes and caches the bytes; writeTo and getSerializedSize call this.
      Object ref = splitTempDir_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        splitTempDir_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Empty strings as defaults keep the getters from ever returning null.
     */
    private void initFields() {
      tableinputId_ = "";
      splitTempDir_ = "";
    }
    /**
     * -1 until checked, then 1; there are no required fields.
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
      // Fills the size cache before writing.
      getSerializedSize();
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // Writes the byte form, which also caches it in the field, so the later size lookup does
        // not encode again.
        output.writeBytes(1, getTableinputIdBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getSplitTempDirBytes());
      }
      // Unknown fields follow the two known fields.
      getUnknownFields().writeTo(output);
    }

    /**
     * -1 until computed; the fields' content never changes, only their representation.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      // Each present string costs tag + length varint + bytes. Example: tableinputId "abc" gives 1
      // + 1 + 3 = 5.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream.computeBytesSize(1, getTableinputIdBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream.computeBytesSize(2, getSplitTempDirBytes());
      }
      // Unknown fields are counted, matching writeTo.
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

    public static AnalyzeSplittarParam parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static AnalyzeSplittarParam parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AnalyzeSplittarParam parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static AnalyzeSplittarParam parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static AnalyzeSplittarParam parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static AnalyzeSplittarParam parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads one length-prefixed message; null at the end of the stream.
     */
    public static AnalyzeSplittarParam parseDelimitedFrom(InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static AnalyzeSplittarParam parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static AnalyzeSplittarParam parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static AnalyzeSplittarParam parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    /**
     * Empty builder; both strings start as "" with presence clear.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies only the set fields of the prototype.
     */
    public static Builder newBuilder(AnalyzeSplittarParam prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * Nested builder form reporting changes to its parent.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code alsario.odps.cupid.protocol.AnalyzeSplittarParam}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements AnalyzeSplittarParamOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_AnalyzeSplittarParam_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_AnalyzeSplittarParam_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                AnalyzeSplittarParam.class, AnalyzeSplittarParam.Builder.class);
      }

      // Construct using PartitionSplitFileInfo.AnalyzeSplittarParam.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // Nothing to set up; both fields are strings.
        if (GeneratedMessage.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets both strings to "" and clears their bits; unknown fields are dropped by
       * super.clear.
       */
      public Builder clear() {
        super.clear();
        tableinputId_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        splitTempDir_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        return this;
      }

      /**
       * Copy through a snapshot; the string objects are shared, which is fine since String and
       * ByteString are immutable.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_AnalyzeSplittarParam_descriptor;
      }

      public AnalyzeSplittarParam getDefaultInstanceForType() {
        return AnalyzeSplittarParam.getDefaultInstance();
      }

      /**
       * The initialization check always passes for this type.
       */
      public AnalyzeSplittarParam build() {
        AnalyzeSplittarParam result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies both references, String or ByteString as they stand, and the set presence bits into
       * a new message.
       */
      public AnalyzeSplittarParam buildPartial() {
        AnalyzeSplittarParam result = new AnalyzeSplittarParam(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        // Presence bit 0x01 carries over only when set in the builder.
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.tableinputId_ = tableinputId_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.splitTempDir_ = splitTempDir_;
        // Only the bits tested above can end up in the message.
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      /**
       * Same type takes the typed path; others merge by descriptor in the superclass.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof AnalyzeSplittarParam) {
          return mergeFrom((AnalyzeSplittarParam)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public Builder mergeFrom(AnalyzeSplittarParam other) {
        // Identity check skips the empty default instance.
        if (other == AnalyzeSplittarParam.getDefaultInstance()) return this;
        // Copies other's stored reference without converting it, so a ByteString taken from a
        // parsed message stays undecoded until read.
        if (other.hasTableinputId()) {
          bitField0_ |= 0x00000001;
          tableinputId_ = other.tableinputId_;
          onChanged();
        }
        // Same rule for splitTempDir: only a set value overwrites.
        if (other.hasSplitTempDir()) {
          bitField0_ |= 0x00000002;
          splitTempDir_ = other.splitTempDir_;
          onChanged();
        }
        // Unknown fields from other are added.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses and merges; on failure the fields read before the error are still merged before the
       * exception propagates.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        AnalyzeSplittarParam parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // Partial message from the exception, merged in the finally block below.
          parsedMessage = (AnalyzeSplittarParam) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder presence bits with the same positions as the message's.
       */
      private int bitField0_;

      // optional string tableinputId = 1;
      private Object tableinputId_ = "";
      /**
       * <code>optional string tableinputId = 1;</code>
       */
      public boolean hasTableinputId() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <code>optional string tableinputId = 1;</code>
       */
      public String getTableinputId() {
        // Unlike the message getter, this caches the decoded String even when the bytes are not
        // valid UTF-8, so the exact bytes are lost once read here.
        Object ref = tableinputId_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          tableinputId_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string tableinputId = 1;</code>
       */
      public ByteString
          getTableinputIdBytes() {
        // Encodes a String to UTF-8 and caches the ByteString in the field.
        Object ref = tableinputId_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          tableinputId_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string tableinputId = 1;</code>
       */
      public Builder setTableinputId(
          String value) {
        // Null is rejected before any state changes, so the builder stays as it was.
        if (value == null) {
    throw new NullPointerException();
  }
  // The presence bit is set even for "", so an explicit empty string is serialized.
  bitField0_ |= 0x00000001;
        tableinputId_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string tableinputId = 1;</code>
       */
      public Builder clearTableinputId() {
        bitField0_ = (bitField0_ & ~0x00000001);
        // Resets to the default instance's value, which is "" as set by initFields.
        tableinputId_ = getDefaultInstance().getTableinputId();
        onChanged();
        return this;
      }
      /**
       * <code>optional string tableinputId = 1;</code>
       */
      public Builder setTableinputIdBytes(
          ByteString value) {
        // Stores the bytes without checking UTF-8; any check is left to whoever decodes them
        // later.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        tableinputId_ = value;
        onChanged();
        return this;
      }

      // optional string splitTempDir = 2;
      private Object splitTempDir_ = "";
      /**
       * <code>optional string splitTempDir = 2;</code>
       */
      public boolean hasSplitTempDir() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * <code>optional string splitTempDir = 2;</code>
       */
      public String getSplitTempDir() {
        // Decodes stored bytes once and keeps the String for later calls.
        Object ref = splitTempDir_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          splitTempDir_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string splitTempDir = 2;</code>
       */
      public ByteString
          getSplitTempDirBytes() {
        // Returns the cached bytes, or encodes and caches a String.
        Object ref = splitTempDir_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          splitTempDir_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string splitTempDir = 2;</code>
       */
      public Builder setSplitTempDir(
          String value) {
        // Rejects null before touching the builder.
        if (value == null) {
    throw new NullPointerException();
  }
  // Marks splitTempDir present even when the value is empty.
  bitField0_ |= 0x00000002;
        splitTempDir_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string splitTempDir = 2;</code>
       */
      public Builder clearSplitTempDir() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // Back to "" from the default instance with the bit cleared.
        splitTempDir_ = getDefaultInstance().getSplitTempDir();
        onChanged();
        return this;
      }
      /**
       * <code>optional string splitTempDir = 2;</code>
       */
      public Builder setSplitTempDirBytes(
          ByteString value) {
        // Raw bytes are stored unchecked and marked present.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        splitTempDir_ = value;
        onChanged();
        return this;
      }
    }

    static {
      // Empty default instance made once when the class is loaded.
      defaultInstance = new AnalyzeSplittarParam(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Seven string fields, each with a decoded and a raw byte view and a presence check.
   */
  public interface RegisterReadTableRequestParamOrBuilder extends
      MessageOrBuilder {

    // optional string rddId = 1;
    /**
     * <code>optional string rddId = 1;</code>
     */
    boolean hasRddId();
    /**
     * <code>optional string rddId = 1;</code>
     */
    String getRddId();
    /**
     * <code>optional string rddId = 1;</code>
     */
    ByteString
        getRddIdBytes();

    // optional string partitionid = 2;
    /**
     * <code>optional string partitionid = 2;</code>
     */
    boolean hasPartitionid();
    /**
     * <code>optional string partitionid = 2;</code>
     */
    String getPartitionid();
    /**
     * <code>optional string partitionid = 2;</code>
     */
    ByteString
        getPartitionidBytes();

    // optional string splitstart = 3;
    /**
     * <code>optional string splitstart = 3;</code>
     */
    boolean hasSplitstart();
    /**
     * <code>optional string splitstart = 3;</code>
     */
    String getSplitstart();
    /**
     * <code>optional string splitstart = 3;</code>
     */
    ByteString
        getSplitstartBytes();

    // optional string splitend = 4;
    /**
     * <code>optional string splitend = 4;</code>
     */
    boolean hasSplitend();
    /**
     * <code>optional string splitend = 4;</code>
     */
    String getSplitend();
    /**
     * <code>optional string splitend = 4;</code>
     */
    ByteString
        getSplitendBytes();

    // optional string splitTempDir = 5;
    /**
     * <code>optional string splitTempDir = 5;</code>
     */
    boolean hasSplitTempDir();
    /**
     * <code>optional string splitTempDir = 5;</code>
     */
    String getSplitTempDir();
    /**
     * <code>optional string splitTempDir = 5;</code>
     */
    ByteString
        getSplitTempDirBytes();

    // optional string schemasplitstart = 6;
    /**
     * <code>optional string schemasplitstart = 6;</code>
     */
    boolean hasSchemasplitstart();
    /**
     * <code>optional string schemasplitstart = 6;</code>
     */
    String getSchemasplitstart();
    /**
     * <code>optional string schemasplitstart = 6;</code>
     */
    ByteString
        getSchemasplitstartBytes();

    // optional string schemasplitend = 7;
    /**
     * <code>optional string schemasplitend = 7;</code>
     */
    boolean hasSchemasplitend();
    /**
     * <code>optional string schemasplitend = 7;</code>
     */
    String getSchemasplitend();
    /**
     * <code>optional string schemasplitend = 7;</code>
     */
    ByteString
        getSchemasplitendBytes();
  }
  /**
   * Protobuf type {@code alsario.odps.cupid.protocol.RegisterReadTableRequestParam}
   */
  public static final class RegisterReadTableRequestParam extends
      GeneratedMessage
      implements RegisterReadTableRequestParamOrBuilder {
    // Use RegisterReadTableRequestParam.newBuilder() to construct.
    private RegisterReadTableRequestParam(GeneratedMessage.Builder<?> builder) {
      // Builder state and unknown fields pass into the new message; field values follow in
      // buildPartial.
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Default-instance constructor; the seven strings are set to "" by initFields.
     */
    private RegisterReadTableRequestParam(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    /**
     * Shared empty instance used for identity checks in mergeFrom.
     */
    private static final RegisterReadTableRequestParam defaultInstance;
    public static RegisterReadTableRequestParam getDefaultInstance() {
      return defaultInstance;
    }

    public RegisterReadTableRequestParam getDefaultInstanceForType() {
      return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads the seven length-delimited string fields as raw bytes, keeping unrecognized tags as
     * unknown fields.
     */
    private RegisterReadTableRequestParam(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // All seven fields start as "" so absent ones never read as null.
      initFields();
      int mutable_bitField0_ = 0;
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        while (!done) {
          // 0 ends the input.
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
            // Tag 10 = 1 << 3 | 2 for rddId.
            case 10: {
              bitField0_ |= 0x00000001;
              rddId_ = input.readBytes();
              break;
            }
            // Tag 18 = 2 << 3 | 2. Unlike the item message's numeric partitionid, this partitionid
            // is a string with field number 2, so its wire tag is 18, not 8.
            case 18: {
              bitField0_ |= 0x00000002;
              partitionid_ = input.readBytes();
              break;
            }
            // Tag 26 = 3 << 3 | 2; splitstart is kept as text bytes, not a number.
            case 26: {
              bitField0_ |= 0x00000004;
              splitstart_ = input.readBytes();
              break;
            }
            // Tag 34 = 4 << 3 | 2, presence bit 0x08.
            case 34: {
              bitField0_ |= 0x00000008;
              splitend_ = input.readBytes();
              break;
            }
            // Tag 42 = 5 << 3 | 2, presence bit 0x10.
            case 42: {
              bitField0_ |= 0x00000010;
              splitTempDir_ = input.readBytes();
              break;
            }
            // Tag 50 = 6 << 3 | 2, presence bit 0x20.
            case 50: {
              bitField0_ |= 0x00000020;
              schemasplitstart_ = input.readBytes();
              break;
            }
            // Tag 58 = 7 << 3 | 2, presence bit 0x40.
            case 58: {
              bitField0_ |= 0x00000040;
              schemasplitend_ = input.readBytes();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // The partial message goes with the exception.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Unknown fields are frozen even when parsing failed.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Descriptor from the outer class, assigned at its class load.
      return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_RegisterReadTableRequestParam_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_RegisterReadTableRequestParam_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              RegisterReadTableRequestParam.class, RegisterReadTableRequestParam.Builder.class);
    }

    /**
     * Shared parser for every static parse method of this type.
     */
    public static Parser<RegisterReadTableRequestParam> PARSER =
        new AbstractParser<RegisterReadTableRequestParam>() {
      public RegisterReadTableRequestParam parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new RegisterReadTableRequestParam(input, extensionRegistry);
      }
    };

    @Override
    public Parser<RegisterReadTableRequestParam> getParserForType() {
      return PARSER;
    }

    /**
     * Seven presence bits from 0x01 (rddId) to 0x40 (schemasplitend), one per field in
     * field-number order; rddId plus splitend gives 0x01 | 0x08 = 0x09.
     */
    private int bitField0_;
    // optional string rddId = 1;
    public static final int RDDID_FIELD_NUMBER = 1;
    /**
     * String or ByteString, converted and cached by the two getters below.
     */
    private Object rddId_;
    /**
     * <code>optional string rddId = 1;</code>
     */
    public boolean hasRddId() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>optional string rddId = 1;</code>
     */
    public String getRddId() {
      // A String is returned directly; bytes are decoded, and the result is cached only when the
      // bytes are valid UTF-8.
      Object ref = rddId_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        // An invalid decode is not cached, so reserialization sends the original bytes.
        if (bs.isValidUtf8()) {
          rddId_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string rddId = 1;</code>
     */
    public ByteString
        getRddIdBytes() {
      // Encodes once and keeps the ByteString form for later writes.
      Object ref = rddId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        rddId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    // optional string partitionid = 2;
    public static final int PARTITIONID_FIELD_NUMBER = 2;
    /**
     * Text field held as String or ByteString; any numeric meaning is left to the caller.
     */
    private Object partitionid_;
    /**
     * <code>optional string partitionid = 2;</code>
     */
    public boolean hasPartitionid() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>optional string partitionid = 2;</code>
     */
    public String getPartitionid() {
      // Decodes lazily and caches only a valid UTF-8 decode.
      Object ref = partitionid_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          partitionid_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string partitionid = 2;</code>
     */
    public ByteString
        getPartitionidBytes() {
      // Produces and caches the UTF-8 bytes used when writing.
      Object ref = partitionid_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        partitionid_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    // optional string splitstart = 3;
    public static final int SPLITSTART_FIELD_NUMBER = 3;
    /**
     * String or ByteString form of field 3.
     */
    private Object splitstart_;
    /**
     * <code>optional string splitstart = 3;</code>
     */
    public boolean hasSplitstart() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * <code>optional string splitstart = 3;</code>
     */
    public String getSplitstart() {
      // Decodes on demand; invalid UTF-8 keeps the bytes stored.
      Object ref = splitstart_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          splitstart_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string splitstart = 3;</code>
     */
    public ByteString
        getSplitstartBytes() {
      Object ref = splitstart_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        splitstart_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    // optional string splitend = 4;
    public static final int SPLITEND_FIELD_NUMBER = 4;
    /**
     * String or ByteString form of field 4.
     */
    private Object splitend_;
    /**
     * <code>optional string splitend = 4;</code>
     */
    public boolean hasSplitend() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    /**
     * <code>optional string splitend = 4;</code>
     */
    public String getSplitend() {
      // Decoding follows the same cache-only-when-valid rule.
      Object ref = splitend_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          splitend_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string splitend = 4;</code>
     */
    public ByteString
        getSplitendBytes() {
      Object ref = splitend_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        splitend_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    // optional string splitTempDir = 5;
    public static final int SPLITTEMPDIR_FIELD_NUMBER = 5;
    /**
     * String or ByteString form of field 5.
     */
    private Object splitTempDir_;
    /**
     * <code>optional string splitTempDir = 5;</code>
     */
    public boolean hasSplitTempDir() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    /**
     * <code>optional string splitTempDir = 5;</code>
     */
    public String getSplitTempDir() {
      // Returns the String, decoding bytes lazily.
      Object ref = splitTempDir_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          splitTempDir_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string splitTempDir = 5;</code>
     */
    public ByteString
        getSplitTempDirBytes() {
      Object ref = splitTempDir_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        splitTempDir_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    // optional string schemasplitstart = 6;
    public static final int SCHEMASPLITSTART_FIELD_NUMBER = 6;
    /**
     * String or ByteString form of field 6.
     */
    private Object schemasplitstart_;
    /**
     * <code>optional string schemasplitstart = 6;</code>
     */
    public boolean hasSchemasplitstart() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    /**
     * <code>optional string schemasplitstart = 6;</code>
     */
    public String getSchemasplitstart() {
      // Lazy UTF-8 decode with caching only on valid input.
      Object ref = schemasplitstart_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          schemasplitstart_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string schemasplitstart = 6;</code>
     */
    public ByteString
        getSchemasplitstartBytes() {
      Object ref = schemasplitstart_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        schemasplitstart_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    // optional string schemasplitend = 7;
    public static final int SCHEMASPLITEND_FIELD_NUMBER = 7;
    /**
     * String or ByteString form of field 7.
     */
    private Object schemasplitend_;
    /**
     * <code>optional string schemasplitend = 7;</code>
     */
    public boolean hasSchemasplitend() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    /**
     * <code>optional string schemasplitend = 7;</code>
     */
    public String getSchemasplitend() {
      // Same lazy decoding as the other six getters.
      Object ref = schemasplitend_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          schemasplitend_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string schemasplitend = 7;</code>
     */
    public ByteString
        getSchemasplitendBytes() {
      Object ref = schemasplitend_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        schemasplitend_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Resets all seven fields to "" without touching presence bits.
     */
    private void initFields() {
      rddId_ = "";
      partitionid_ = "";
      splitstart_ = "";
      splitend_ = "";
      splitTempDir_ = "";
      schemasplitstart_ = "";
      schemasplitend_ = "";
    }
    /**
     * -1 until first checked, then 1.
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
      // Caches the total size before writing.
      getSerializedSize();
      // Present fields are written in order 1 to 7, each as a tag and length-prefixed bytes;
      // absent ones are skipped.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getRddIdBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getPartitionidBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getSplitstartBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(4, getSplitendBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeBytes(5, getSplitTempDirBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeBytes(6, getSchemasplitstartBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBytes(7, getSchemasplitendBytes());
      }
      // Unknown fields come last.
      getUnknownFields().writeTo(output);
    }

    /**
     * -1 until the first size computation.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      // Example: only rddId "r1" and splitend "100" set gives (1 + 1 + 2) + (1 + 1 + 3) = 9 bytes.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream.computeBytesSize(1, getRddIdBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream.computeBytesSize(2, getPartitionidBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream.computeBytesSize(3, getSplitstartBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream.computeBytesSize(4, getSplitendBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        size += CodedOutputStream.computeBytesSize(5, getSplitTempDirBytes());
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += CodedOutputStream.computeBytesSize(6, getSchemasplitstartBytes());
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += CodedOutputStream.computeBytesSize(7, getSchemasplitendBytes());
      }
      // Unknown fields add to the total as writeTo writes them.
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

    public static RegisterReadTableRequestParam parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static RegisterReadTableRequestParam parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RegisterReadTableRequestParam parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static RegisterReadTableRequestParam parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RegisterReadTableRequestParam parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static RegisterReadTableRequestParam parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Length-prefixed form for reading several messages from one stream; null at the end of the
     * stream.
     */
    public static RegisterReadTableRequestParam parseDelimitedFrom(InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static RegisterReadTableRequestParam parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static RegisterReadTableRequestParam parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static RegisterReadTableRequestParam parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    /**
     * Fresh builder with all seven strings "" and no presence bits.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies only the set fields of the prototype.
     */
    public static Builder newBuilder(RegisterReadTableRequestParam prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * Builder linked to a parent for change notices.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code alsario.odps.cupid.protocol.RegisterReadTableRequestParam}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements RegisterReadTableRequestParamOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_RegisterReadTableRequestParam_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_RegisterReadTableRequestParam_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                RegisterReadTableRequestParam.class, RegisterReadTableRequestParam.Builder.class);
      }

      // Construct using PartitionSplitFileInfo.RegisterReadTableRequestParam.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // No nested message fields, so nothing is set up.
        if (GeneratedMessage.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets each of the seven fields to "" and clears its bit.
       */
      public Builder clear() {
        super.clear();
        rddId_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        partitionid_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        splitstart_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        splitend_ = "";
        bitField0_ = (bitField0_ & ~0x00000008);
        splitTempDir_ = "";
        bitField0_ = (bitField0_ & ~0x00000010);
        schemasplitstart_ = "";
        bitField0_ = (bitField0_ & ~0x00000020);
        schemasplitend_ = "";
        bitField0_ = (bitField0_ & ~0x00000040);
        return this;
      }

      /**
       * Snapshot-and-merge copy; string objects are shared because they are immutable.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_RegisterReadTableRequestParam_descriptor;
      }

      public RegisterReadTableRequestParam getDefaultInstanceForType() {
        return RegisterReadTableRequestParam.getDefaultInstance();
      }

      /**
       * Never throws here since no field is required.
       */
      public RegisterReadTableRequestParam build() {
        RegisterReadTableRequestParam result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies all seven references and the set bits; an unset field carries "", since every path
       * that clears a bit also resets the value.
       */
      public RegisterReadTableRequestParam buildPartial() {
        RegisterReadTableRequestParam result = new RegisterReadTableRequestParam(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.rddId_ = rddId_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.partitionid_ = partitionid_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.splitstart_ = splitstart_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.splitend_ = splitend_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.splitTempDir_ = splitTempDir_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.schemasplitstart_ = schemasplitstart_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.schemasplitend_ = schemasplitend_;
        // Bits outside the seven tested masks are never copied.
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      /**
       * Typed fast path for the same type; others go through the superclass by descriptor.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof RegisterReadTableRequestParam) {
          return mergeFrom((RegisterReadTableRequestParam)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Field by field, a value set in other replaces this builder's value and marks it present;
       * unset fields in other leave this builder unchanged.
       */
      public Builder mergeFrom(RegisterReadTableRequestParam other) {
        if (other == RegisterReadTableRequestParam.getDefaultInstance()) return this;
        if (other.hasRddId()) {
          bitField0_ |= 0x00000001;
          // The reference is copied as stored, String or ByteString, with no conversion.
          rddId_ = other.rddId_;
          onChanged();
        }
        if (other.hasPartitionid()) {
          bitField0_ |= 0x00000002;
          partitionid_ = other.partitionid_;
          onChanged();
        }
        if (other.hasSplitstart()) {
          bitField0_ |= 0x00000004;
          splitstart_ = other.splitstart_;
          onChanged();
        }
        if (other.hasSplitend()) {
          bitField0_ |= 0x00000008;
          splitend_ = other.splitend_;
          onChanged();
        }
        if (other.hasSplitTempDir()) {
          bitField0_ |= 0x00000010;
          splitTempDir_ = other.splitTempDir_;
          onChanged();
        }
        if (other.hasSchemasplitstart()) {
          bitField0_ |= 0x00000020;
          schemasplitstart_ = other.schemasplitstart_;
          onChanged();
        }
        if (other.hasSchemasplitend()) {
          bitField0_ |= 0x00000040;
          schemasplitend_ = other.schemasplitend_;
          onChanged();
        }
        // Unknown fields from other are merged.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parse-then-merge; on failure the fields read so far are merged before the exception
       * propagates.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        RegisterReadTableRequestParam parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // Partial message recovered from the exception.
          parsedMessage = (RegisterReadTableRequestParam) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder presence bits, same positions as the message.
       */
      private int bitField0_;

      // optional string rddId = 1;
      private Object rddId_ = "";
      /**
       * <code>optional string rddId = 1;</code>
       */
      public boolean hasRddId() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <code>optional string rddId = 1;</code>
       */
      public String getRddId() {
        // Converts stored bytes to a String once and caches it, valid UTF-8 or not.
        Object ref = rddId_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          rddId_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string rddId = 1;</code>
       */
      public ByteString
          getRddIdBytes() {
        // Encodes and caches the bytes form.
        Object ref = rddId_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          rddId_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string rddId = 1;</code>
       */
      public Builder setRddId(
          String value) {
        // Null is refused before the builder changes.
        if (value == null) {
    throw new NullPointerException();
  }
  // Present even when set to "".
  bitField0_ |= 0x00000001;
        rddId_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string rddId = 1;</code>
       */
      public Builder clearRddId() {
        bitField0_ = (bitField0_ & ~0x00000001);
        // Resets to "" from the default instance and clears presence.
        rddId_ = getDefaultInstance().getRddId();
        onChanged();
        return this;
      }
      /**
       * <code>optional string rddId = 1;</code>
       */
      public Builder setRddIdBytes(
          ByteString value) {
        // Raw bytes stored without a UTF-8 check.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        rddId_ = value;
        onChanged();
        return this;
      }

      // optional string partitionid = 2;
      private Object partitionid_ = "";
      /**
       * <code>optional string partitionid = 2;</code>
       */
      public boolean hasPartitionid() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * <code>optional string partitionid = 2;</code>
       */
      public String getPartitionid() {
        // Decodes and caches the String form.
        Object ref = partitionid_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          partitionid_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string partitionid = 2;</code>
       */
      public ByteString
          getPartitionidBytes() {
        Object ref = partitionid_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          partitionid_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string partitionid = 2;</code>
       */
      public Builder setPartitionid(
          String value) {
        // Throws NullPointerException for null; otherwise marks field 2 present.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        partitionid_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string partitionid = 2;</code>
       */
      public Builder clearPartitionid() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // Back to the default "" with the bit cleared.
        partitionid_ = getDefaultInstance().getPartitionid();
        onChanged();
        return this;
      }
      /**
       * <code>optional string partitionid = 2;</code>
       */
      public Builder setPartitionidBytes(
          ByteString value) {
        // Stores bytes as given and marks field 2 present.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        partitionid_ = value;
        onChanged();
        return this;
      }

      // optional string splitstart = 3;
      private Object splitstart_ = "";
      /**
       * <code>optional string splitstart = 3;</code>
       */
      public boolean hasSplitstart() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * <code>optional string splitstart = 3;</code>
       */
      public String getSplitstart() {
        // Lazy decode of stored bytes, cached.
        Object ref = splitstart_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          splitstart_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string splitstart = 3;</code>
       */
      public ByteString
          getSplitstartBytes() {
        Object ref = splitstart_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          splitstart_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string splitstart = 3;</code>
       */
      public Builder setSplitstart(
          String value) {
        // Null is rejected before any change.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        splitstart_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string splitstart = 3;</code>
       */
      public Builder clearSplitstart() {
        bitField0_ = (bitField0_ & ~0x00000004);
        // Resets splitstart to "" and clears bit 0x04.
        splitstart_ = getDefaultInstance().getSplitstart();
        onChanged();
        return this;
      }
      /**
       * <code>optional string splitstart = 3;</code>
       */
      public Builder setSplitstartBytes(
          ByteString value) {
        // Bytes stored unchecked; bit 0x04 set.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        splitstart_ = value;
        onChanged();
        return this;
      }

      // optional string splitend = 4;
      private Object splitend_ = "";
      /**
       * <code>optional string splitend = 4;</code>
       */
      public boolean hasSplitend() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      /**
       * <code>optional string splitend = 4;</code>
       */
      public String getSplitend() {
        // Decodes once and caches.
        Object ref = splitend_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          splitend_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string splitend = 4;</code>
       */
      public ByteString
          getSplitendBytes() {
        Object ref = splitend_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          splitend_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string splitend = 4;</code>
       */
      public Builder setSplitend(
          String value) {
        // Rejects null and marks field 4 present.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
        splitend_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string splitend = 4;</code>
       */
      public Builder clearSplitend() {
        bitField0_ = (bitField0_ & ~0x00000008);
        // Resets splitend to "" and clears bit 0x08.
        splitend_ = getDefaultInstance().getSplitend();
        onChanged();
        return this;
      }
      /**
       * <code>optional string splitend = 4;</code>
       */
      public Builder setSplitendBytes(
          ByteString value) {
        // Unchecked bytes for field 4.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
        splitend_ = value;
        onChanged();
        return this;
      }

      // optional string splitTempDir = 5;
      private Object splitTempDir_ = "";
      /**
       * <code>optional string splitTempDir = 5;</code>
       */
      public boolean hasSplitTempDir() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      /**
       * <code>optional string splitTempDir = 5;</code>
       */
      public String getSplitTempDir() {
        // Lazy decode with caching.
        Object ref = splitTempDir_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          splitTempDir_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string splitTempDir = 5;</code>
       */
      public ByteString
          getSplitTempDirBytes() {
        Object ref = splitTempDir_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          splitTempDir_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string splitTempDir = 5;</code>
       */
      public Builder setSplitTempDir(
          String value) {
        // Rejects null and marks field 5 present.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
        splitTempDir_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string splitTempDir = 5;</code>
       */
      public Builder clearSplitTempDir() {
        bitField0_ = (bitField0_ & ~0x00000010);
        // Resets splitTempDir to "" and clears bit 0x10.
        splitTempDir_ = getDefaultInstance().getSplitTempDir();
        onChanged();
        return this;
      }
      /**
       * <code>optional string splitTempDir = 5;</code>
       */
      public Builder setSplitTempDirBytes(
          ByteString value) {
        // Unchecked bytes for field 5.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000010;
        splitTempDir_ = value;
        onChanged();
        return this;
      }

      // optional string schemasplitstart = 6;
      private Object schemasplitstart_ = "";
      /**
       * <code>optional string schemasplitstart = 6;</code>
       */
      public boolean hasSchemasplitstart() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      /**
       * <code>optional string schemasplitstart = 6;</code>
       */
      public String getSchemasplitstart() {
        // Decodes stored bytes and caches the String.
        Object ref = schemasplitstart_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          schemasplitstart_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string schemasplitstart = 6;</code>
       */
      public ByteString
          getSchemasplitstartBytes() {
        Object ref = schemasplitstart_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          schemasplitstart_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string schemasplitstart = 6;</code>
       */
      public Builder setSchemasplitstart(
          String value) {
        // Rejects null and marks field 6 present.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000020;
        schemasplitstart_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string schemasplitstart = 6;</code>
       */
      public Builder clearSchemasplitstart() {
        bitField0_ = (bitField0_ & ~0x00000020);
        // Resets schemasplitstart to "" and clears bit 0x20.
        schemasplitstart_ = getDefaultInstance().getSchemasplitstart();
        onChanged();
        return this;
      }
      /**
       * <code>optional string schemasplitstart = 6;</code>
       */
      public Builder setSchemasplitstartBytes(
          ByteString value) {
        // Unchecked bytes for field 6.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000020;
        schemasplitstart_ = value;
        onChanged();
        return this;
      }

      // optional string schemasplitend = 7;
      private Object schemasplitend_ = "";
      /**
       * <code>optional string schemasplitend = 7;</code>
       */
      public boolean hasSchemasplitend() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      /**
       * <code>optional string schemasplitend = 7;</code>
       */
      public String getSchemasplitend() {
        // Decodes stored bytes and caches the String.
        Object ref = schemasplitend_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          schemasplitend_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string schemasplitend = 7;</code>
       */
      public ByteString
          getSchemasplitendBytes() {
        Object ref = schemasplitend_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          schemasplitend_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string schemasplitend = 7;</code>
       */
      public Builder setSchemasplitend(
          String value) {
        // Rejects null and marks field 7 present.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        schemasplitend_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string schemasplitend = 7;</code>
       */
      public Builder clearSchemasplitend() {
        bitField0_ = (bitField0_ & ~0x00000040);
        // Resets schemasplitend to "" and clears bit 0x40.
        schemasplitend_ = getDefaultInstance().getSchemasplitend();
        onChanged();
        return this;
      }
      /**
       * <code>optional string schemasplitend = 7;</code>
       */
      public Builder setSchemasplitendBytes(
          ByteString value) {
        // Unchecked bytes for field 7.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        schemasplitend_ = value;
        onChanged();
        return this;
      }
    }

    static {
      // Empty default instance made once when the class is loaded.
      defaultInstance = new RegisterReadTableRequestParam(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Three string fields, each readable as String or raw bytes, with presence checks.
   */
  public interface RegisterReadTableResultOrBuilder extends
      MessageOrBuilder {

    // optional string schema = 1;
    /**
     * <code>optional string schema = 1;</code>
     */
    boolean hasSchema();
    /**
     * <code>optional string schema = 1;</code>
     */
    String getSchema();
    /**
     * <code>optional string schema = 1;</code>
     */
    ByteString
        getSchemaBytes();

    // optional string readiterator = 2;
    /**
     * <code>optional string readiterator = 2;</code>
     */
    boolean hasReaditerator();
    /**
     * <code>optional string readiterator = 2;</code>
     */
    String getReaditerator();
    /**
     * <code>optional string readiterator = 2;</code>
     */
    ByteString
        getReaditeratorBytes();

    // optional string partitionSchema = 3;
    /**
     * <code>optional string partitionSchema = 3;</code>
     */
    boolean hasPartitionSchema();
    /**
     * <code>optional string partitionSchema = 3;</code>
     */
    String getPartitionSchema();
    /**
     * <code>optional string partitionSchema = 3;</code>
     */
    ByteString
        getPartitionSchemaBytes();
  }
  /**
   * Protobuf type {@code alsario.odps.cupid.protocol.RegisterReadTableResult}
   */
  public static final class RegisterReadTableResult extends
      GeneratedMessage
      implements RegisterReadTableResultOrBuilder {
    // Use RegisterReadTableResult.newBuilder() to construct.
    private RegisterReadTableResult(GeneratedMessage.Builder<?> builder) {
      // Base state and unknown fields come from the builder.
      super(builder);
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Default-instance constructor; the static block fills the fields.
     */
    private RegisterReadTableResult(boolean noInit) { this.unknownFields = UnknownFieldSet.getDefaultInstance(); }

    /**
     * Shared empty instance used in identity checks.
     */
    private static final RegisterReadTableResult defaultInstance;
    public static RegisterReadTableResult getDefaultInstance() {
      return defaultInstance;
    }

    public RegisterReadTableResult getDefaultInstanceForType() {
      return defaultInstance;
    }

    private final UnknownFieldSet unknownFields;
    @Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Reads the three string fields as raw bytes until the end of input; other tags are kept as
     * unknown fields.
     */
    private RegisterReadTableResult(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Defaults of "" for the three fields before reading.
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
            // Tag 10 = 1 << 3 | 2 for schema.
            case 10: {
              bitField0_ |= 0x00000001;
              schema_ = input.readBytes();
              break;
            }
            // Tag 18 = 2 << 3 | 2 for readiterator.
            case 18: {
              bitField0_ |= 0x00000002;
              readiterator_ = input.readBytes();
              break;
            }
            // Tag 26 = 3 << 3 | 2 for partitionSchema.
            case 26: {
              bitField0_ |= 0x00000004;
              partitionSchema_ = input.readBytes();
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Partial message attached for recovery.
        throw e.setUnfinishedMessage(this);
      } catch (IOException e) {
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Unknown fields frozen on all paths.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    public static final Descriptors.Descriptor
        getDescriptor() {
      // Descriptor assigned by the outer class's static initializer.
      return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_RegisterReadTableResult_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_RegisterReadTableResult_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              RegisterReadTableResult.class, RegisterReadTableResult.Builder.class);
    }

    /**
     * Shared parser for this type's static parse methods.
     */
    public static Parser<RegisterReadTableResult> PARSER =
        new AbstractParser<RegisterReadTableResult>() {
      public RegisterReadTableResult parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        return new RegisterReadTableResult(input, extensionRegistry);
      }
    };

    @Override
    public Parser<RegisterReadTableResult> getParserForType() {
      return PARSER;
    }

    /**
     * Presence bits 0x01 schema, 0x02 readiterator, 0x04 partitionSchema.
     */
    private int bitField0_;
    // optional string schema = 1;
    public static final int SCHEMA_FIELD_NUMBER = 1;
    /**
     * String or ByteString, converted lazily by the getters.
     */
    private Object schema_;
    /**
     * <code>optional string schema = 1;</code>
     */
    public boolean hasSchema() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>optional string schema = 1;</code>
     */
    public String getSchema() {
      // Returns the String, or decodes the bytes and caches the result if they are valid UTF-8.
      Object ref = schema_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          schema_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string schema = 1;</code>
     */
    public ByteString
        getSchemaBytes() {
      // Encodes and caches the ByteString form used for writing.
      Object ref = schema_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        schema_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    // optional string readiterator = 2;
    public static final int READITERATOR_FIELD_NUMBER = 2;
    /**
     * Dual-form storage like schema_.
     */
    private Object readiterator_;
    /**
     * <code>optional string readiterator = 2;</code>
     */
    public boolean hasReaditerator() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>optional string readiterator = 2;</code>
     */
    public String getReaditerator() {
      // Lazy decoding with caching only on valid UTF-8.
      Object ref = readiterator_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          readiterator_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string readiterator = 2;</code>
     */
    public ByteString
        getReaditeratorBytes() {
      Object ref = readiterator_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        readiterator_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    // optional string partitionSchema = 3;
    public static final int PARTITIONSCHEMA_FIELD_NUMBER = 3;
    /**
     * Dual-form storage for field 3.
     */
    private Object partitionSchema_;
    /**
     * <code>optional string partitionSchema = 3;</code>
     */
    public boolean hasPartitionSchema() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * <code>optional string partitionSchema = 3;</code>
     */
    public String getPartitionSchema() {
      // Lazy decoding; invalid bytes stay stored exactly.
      Object ref = partitionSchema_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          partitionSchema_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string partitionSchema = 3;</code>
     */
    public ByteString
        getPartitionSchemaBytes() {
      Object ref = partitionSchema_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        partitionSchema_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * All three fields default to "".
     */
    private void initFields() {
      schema_ = "";
      readiterator_ = "";
      partitionSchema_ = "";
    }
    /**
     * -1 until checked, then 1.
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
      // Size is cached before writing.
      getSerializedSize();
      // Only present fields are written, in field order 1 to 3.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        output.writeBytes(1, getSchemaBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getReaditeratorBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getPartitionSchemaBytes());
      }
      // Unknown fields follow.
      getUnknownFields().writeTo(output);
    }

    /**
     * -1 until computed.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      // Example: schema of 200 ASCII characters costs 1 tag + 2 length-varint bytes + 200 = 203
      // bytes, since 200 needs two varint bytes.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        size += CodedOutputStream.computeBytesSize(1, getSchemaBytes());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        size += CodedOutputStream.computeBytesSize(2, getReaditeratorBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream.computeBytesSize(3, getPartitionSchemaBytes());
      }
      // Unknown fields counted as well.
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

    public static RegisterReadTableResult parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static RegisterReadTableResult parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RegisterReadTableResult parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    public static RegisterReadTableResult parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    public static RegisterReadTableResult parseFrom(InputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static RegisterReadTableResult parseFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Length-prefixed read; null at the end of the stream.
     */
    public static RegisterReadTableResult parseDelimitedFrom(InputStream input)
        throws IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    public static RegisterReadTableResult parseDelimitedFrom(
        InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static RegisterReadTableResult parseFrom(
        CodedInputStream input)
        throws IOException {
      return PARSER.parseFrom(input);
    }
    public static RegisterReadTableResult parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    /**
     * Builder with all three strings "" and unset.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies only the prototype's set fields.
     */
    public static Builder newBuilder(RegisterReadTableResult prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * Builder linked to a parent for change notices.
     */
    @Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code alsario.odps.cupid.protocol.RegisterReadTableResult}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements RegisterReadTableResultOrBuilder {
      public static final Descriptors.Descriptor
          getDescriptor() {
        return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_RegisterReadTableResult_descriptor;
      }

      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_RegisterReadTableResult_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                RegisterReadTableResult.class, RegisterReadTableResult.Builder.class);
      }

      // Construct using PartitionSplitFileInfo.RegisterReadTableResult.newBuilder()
      private Builder() {
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
      }
      private void maybeForceBuilderInitialization() {
        // No nested message fields to prepare.
        if (GeneratedMessage.alwaysUseFieldBuilders) {
        }
      }
      private static Builder create() {
        return new Builder();
      }

      /**
       * Resets all three strings and clears their bits.
       */
      public Builder clear() {
        super.clear();
        schema_ = "";
        bitField0_ = (bitField0_ & ~0x00000001);
        readiterator_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        partitionSchema_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
      }

      /**
       * Independent builder holding the same set fields.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      public Descriptors.Descriptor
          getDescriptorForType() {
        return PartitionSplitFileInfo.internal_static_alsario_odps_cupid_protocol_RegisterReadTableResult_descriptor;
      }

      public RegisterReadTableResult getDefaultInstanceForType() {
        return RegisterReadTableResult.getDefaultInstance();
      }

      /**
       * Never throws, as no field is required.
       */
      public RegisterReadTableResult build() {
        RegisterReadTableResult result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Copies the three references and the set bits into a new message.
       */
      public RegisterReadTableResult buildPartial() {
        RegisterReadTableResult result = new RegisterReadTableResult(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        result.schema_ = schema_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.readiterator_ = readiterator_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.partitionSchema_ = partitionSchema_;
        // Only the three tested bits reach the message.
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
      }

      /**
       * Typed path for this type; descriptor-based merge for others.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof RegisterReadTableResult) {
          return mergeFrom((RegisterReadTableResult)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * A field set in other replaces this builder's value; unset fields leave it unchanged.
       */
      public Builder mergeFrom(RegisterReadTableResult other) {
        if (other == RegisterReadTableResult.getDefaultInstance()) return this;
        if (other.hasSchema()) {
          bitField0_ |= 0x00000001;
          // Reference copied as stored, with no decode.
          schema_ = other.schema_;
          onChanged();
        }
        if (other.hasReaditerator()) {
          bitField0_ |= 0x00000002;
          readiterator_ = other.readiterator_;
          onChanged();
        }
        if (other.hasPartitionSchema()) {
          bitField0_ |= 0x00000004;
          partitionSchema_ = other.partitionSchema_;
          onChanged();
        }
        // Unknown fields are merged too.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parse-then-merge with recovery of the fields read before a failure.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws IOException {
        RegisterReadTableResult parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // Partial message merged in the finally block.
          parsedMessage = (RegisterReadTableResult) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder presence bits matching the message's.
       */
      private int bitField0_;

      // optional string schema = 1;
      private Object schema_ = "";
      /**
       * <code>optional string schema = 1;</code>
       */
      public boolean hasSchema() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <code>optional string schema = 1;</code>
       */
      public String getSchema() {
        // Decodes and caches the String, valid UTF-8 or not.
        Object ref = schema_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          schema_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string schema = 1;</code>
       */
      public ByteString
          getSchemaBytes() {
        Object ref = schema_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          schema_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string schema = 1;</code>
       */
      public Builder setSchema(
          String value) {
        // Rejects null; otherwise sets field 1 and its bit.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        schema_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string schema = 1;</code>
       */
      public Builder clearSchema() {
        bitField0_ = (bitField0_ & ~0x00000001);
        // Back to "" with presence cleared.
        schema_ = getDefaultInstance().getSchema();
        onChanged();
        return this;
      }
      /**
       * <code>optional string schema = 1;</code>
       */
      public Builder setSchemaBytes(
          ByteString value) {
        // Bytes stored without a UTF-8 check.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
        schema_ = value;
        onChanged();
        return this;
      }

      // optional string readiterator = 2;
      private Object readiterator_ = "";
      /**
       * <code>optional string readiterator = 2;</code>
       */
      public boolean hasReaditerator() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * <code>optional string readiterator = 2;</code>
       */
      public String getReaditerator() {
        // Decodes and caches.
        Object ref = readiterator_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          readiterator_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string readiterator = 2;</code>
       */
      public ByteString
          getReaditeratorBytes() {
        Object ref = readiterator_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          readiterator_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string readiterator = 2;</code>
       */
      public Builder setReaditerator(
          String value) {
        // Rejects null; sets field 2 and its bit.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        readiterator_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string readiterator = 2;</code>
       */
      public Builder clearReaditerator() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // Back to "" with bit 0x02 cleared.
        readiterator_ = getDefaultInstance().getReaditerator();
        onChanged();
        return this;
      }
      /**
       * <code>optional string readiterator = 2;</code>
       */
      public Builder setReaditeratorBytes(
          ByteString value) {
        // Unchecked bytes for field 2.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        readiterator_ = value;
        onChanged();
        return this;
      }

      // optional string partitionSchema = 3;
      private Object partitionSchema_ = "";
      /**
       * <code>optional string partitionSchema = 3;</code>
       */
      public boolean hasPartitionSchema() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * <code>optional string partitionSchema = 3;</code>
       */
      public String getPartitionSchema() {
        // Decodes and caches.
        Object ref = partitionSchema_;
        if (!(ref instanceof String)) {
          String s = ((ByteString) ref).toStringUtf8();
          partitionSchema_ = s;
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string partitionSchema = 3;</code>
       */
      public ByteString
          getPartitionSchemaBytes() {
        Object ref = partitionSchema_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          partitionSchema_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string partitionSchema = 3;</code>
       */
      public Builder setPartitionSchema(
          String value) {
        // Rejects null; sets field 3 and its bit.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        partitionSchema_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string partitionSchema = 3;</code>
       */
      public Builder clearPartitionSchema() {
        bitField0_ = (bitField0_ & ~0x00000004);
        // Back to "" with bit 0x04 cleared.
        partitionSchema_ = getDefaultInstance().getPartitionSchema();
        onChanged();
        return this;
      }
      /**
       * <code>optional string partitionSchema = 3;</code>
       */
      public Builder setPartitionSchemaBytes(
          ByteString value) {
        // Unchecked bytes for field 3.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        partitionSchema_ = value;
        onChanged();
        return this;
      }
    }

    static {
      // Empty default instance made once when the class is loaded.
      defaultInstance = new RegisterReadTableResult(true);
      defaultInstance.initFields();
    }
  }

  /**
   * Descriptor and accessor-table statics, one pair per message type; they are assigned once by
   * the assigner in the static block below and read by the nested classes' descriptor and accessor
   * methods.
   */
  private static Descriptors.Descriptor
    internal_static_alsario_odps_cupid_protocol_PartitionSplitInfoIterm_descriptor;
  private static 
    GeneratedMessage.FieldAccessorTable internal_static_alsario_odps_cupid_protocol_PartitionSplitInfoIterm_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_alsario_odps_cupid_protocol_PartitionSplitInfo_descriptor;
  private static 
    GeneratedMessage.FieldAccessorTable internal_static_alsario_odps_cupid_protocol_PartitionSplitInfo_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_alsario_odps_cupid_protocol_AnalyzeSplittarParam_descriptor;
  private static 
    GeneratedMessage.FieldAccessorTable internal_static_alsario_odps_cupid_protocol_AnalyzeSplittarParam_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_alsario_odps_cupid_protocol_RegisterReadTableRequestParam_descriptor;
  private static 
    GeneratedMessage.FieldAccessorTable internal_static_alsario_odps_cupid_protocol_RegisterReadTableRequestParam_fieldAccessorTable;
  private static Descriptors.Descriptor
    internal_static_alsario_odps_cupid_protocol_RegisterReadTableResult_descriptor;
  private static 
    GeneratedMessage.FieldAccessorTable internal_static_alsario_odps_cupid_protocol_RegisterReadTableResult_fieldAccessorTable;

  /**
   * File-level descriptor; it is set before this method can be reached, since class loading runs
   * the static block first.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned inside the assigner callback, not at its declaration.
   */
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor data split across string literals, each char standing for one byte; it
    // has to match the message classes above, since the descriptors and reflective access read
    // their field numbers, types and message order from it.
    String[] descriptorData = {
      "\n\030partitionsplitinfo.proto\022\032apsara.odps." +
      "cupid.protocol\"\214\001\n\027PartitionSplitInfoIte" +
      "rm\022\023\n\013partitionid\030\001 \001(\r\022\026\n\016splitfilestar" +
      "t\030\002 \001(\004\022\024\n\014splitfileend\030\003 \001(\004\022\027\n\017schemaf" +
      "ilestart\030\004 \001(\004\022\025\n\rschemafileend\030\005 \001(\004\"a\n" +
      "\022PartitionSplitInfo\022K\n\016splitinfoiterm\030\001 " +
      "\003(\01323.apsara.odps.cupid.protocol.Partiti" +
      "onSplitInfoIterm\"B\n\024AnalyzeSplittarParam" +
      "\022\024\n\ftableinputId\030\001 \001(\t\022\024\n\014splitTempDir\030\002" +
      " \001(\t\"\261\001\n\035RegisterReadTableRequestParam\022\r\n" +
      "\005rddId\030\001 \001(\t\022\023\n\013partitionid\030\002 \001(\t\022\022\n\nspli" +
      "tstart\030\003 \001(\t\022\020\n\010splitend\030\004 \001(\t\022\024\n\014splitT" +
      "empDir\030\005 \001(\t\022\030\n\020schemasplitstart\030\006 \001(\t\022\026" +
      "\n\016schemasplitend\030\007 \001(\t\"X\n\027RegisterReadTab" +
      "leResult\022\016\n\006schema\030\001 \001(\t\022\024\n\014readiterator" +
      "\030\002 \001(\t\022\027\n\017partitionSchema\030\003 \001(\tB\030B\026Partit" +
      "ionSplitFileInfo"
    };
    // Callback the descriptor builder runs once the file descriptor is parsed and linked.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
      new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
        public ExtensionRegistry assignDescriptors(
            Descriptors.FileDescriptor root) {
          // Set first because the getDescriptor() calls just below read this field.
          descriptor = root;
          // Message types are taken by position, so these indices must follow the order the types
          // appear in the descriptor data.
          internal_static_alsario_odps_cupid_protocol_PartitionSplitInfoIterm_descriptor =
            getDescriptor().getMessageTypes().get(0);
          // The names are camel-cased field names that the accessor table uses to find methods by
          // reflection, e.g. "Partitionid" to hasPartitionid, getPartitionid and setPartitionid; a
          // renamed method without a matching name here would break reflective access.
          internal_static_alsario_odps_cupid_protocol_PartitionSplitInfoIterm_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_alsario_odps_cupid_protocol_PartitionSplitInfoIterm_descriptor,
              new String[] { "Partitionid", "Splitfilestart", "Splitfileend", "Schemafilestart", "Schemafileend", });
          // Position 1 is the repeated-list message.
          internal_static_alsario_odps_cupid_protocol_PartitionSplitInfo_descriptor =
            getDescriptor().getMessageTypes().get(1);
          // A single repeated field, whose reflective accessors include getSplitinfoitermList and
          // getSplitinfoitermCount.
          internal_static_alsario_odps_cupid_protocol_PartitionSplitInfo_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_alsario_odps_cupid_protocol_PartitionSplitInfo_descriptor,
              new String[] { "Splitinfoiterm", });
          // Position 2, the two-string message.
          internal_static_alsario_odps_cupid_protocol_AnalyzeSplittarParam_descriptor =
            getDescriptor().getMessageTypes().get(2);
          internal_static_alsario_odps_cupid_protocol_AnalyzeSplittarParam_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_alsario_odps_cupid_protocol_AnalyzeSplittarParam_descriptor,
              new String[] { "TableinputId", "SplitTempDir", });
          // Position 3, the seven-string request message.
          internal_static_alsario_odps_cupid_protocol_RegisterReadTableRequestParam_descriptor =
            getDescriptor().getMessageTypes().get(3);
          // Seven names in field-number order, matching the seven accessor groups of that class.
          internal_static_alsario_odps_cupid_protocol_RegisterReadTableRequestParam_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_alsario_odps_cupid_protocol_RegisterReadTableRequestParam_descriptor,
              new String[] { "RddId", "Partitionid", "Splitstart", "Splitend", "SplitTempDir", "Schemasplitstart", "Schemasplitend", });
          // Position 4, the three-string result message.
          internal_static_alsario_odps_cupid_protocol_RegisterReadTableResult_descriptor =
            getDescriptor().getMessageTypes().get(4);
          internal_static_alsario_odps_cupid_protocol_RegisterReadTableResult_fieldAccessorTable = new
            GeneratedMessage.FieldAccessorTable(
              internal_static_alsario_odps_cupid_protocol_RegisterReadTableResult_descriptor,
              new String[] { "Schema", "Readiterator", "PartitionSchema", });
          // Returning null hands no extension registry back to the descriptor builder.
          return null;
        }
      };
    // Parses and links the descriptor data with no dependency files, then calls the assigner; this
    // runs once when the outer class is loaded.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
  }
}
