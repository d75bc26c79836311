/*
 * Defines protobuf message classes for four messages made only of optional string fields, each
 * with a read-only interface and a Builder. Parsing runs through each class's PARSER, whose
 * private constructor reads tags, keeps raw ByteString values and sets one presence bit per field.
 * Builders gather values through setters and copy them, with their bits, into a new immutable
 * message in buildPartial. Serialization writes only fields whose bit is set, in field-number
 * order, then any unknown fields kept from parsing. Each class and Builder reads its descriptor
 * and reflection accessor table from outer static fields, which the outer static initializer fills
 * once.
 */
package alsario.odps.cupid.protocol;

import com.aliyun.odps.cupid.com.google.protobuf.AbstractParser;
import com.aliyun.odps.cupid.com.google.protobuf.ByteString;
import com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream;
import com.aliyun.odps.cupid.com.google.protobuf.Descriptors;
import com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistry;
import com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage;
import com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException;
import com.aliyun.odps.cupid.com.google.protobuf.Message;
import com.aliyun.odps.cupid.com.google.protobuf.MessageOrBuilder;
import com.aliyun.odps.cupid.com.google.protobuf.Parser;
import com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet;

import java.io.ObjectStreamException;

/**
 * Acts only as a container: the nested message types hang off it, and its static fields hold the
 * descriptors and accessor tables those types look up, filled once when this class is initialized.
 */
public final class StsTokenInfoProtos {

    /**
     * Private and empty so the container can never be instantiated; everything it offers is
     * static.
     */
    private StsTokenInfoProtos() {}

    /**
     * The body is empty, so passing any registry, including one shared with other files, leaves it
     * unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistry registry) {
    }
    
    /**
     * Read-only view shared by GenerateStsTokenReq and its Builder, so code that only reads values
     * can accept either. Each field has a has, a get and a getBytes method. has reports the
     * presence bit, while get returns the empty string for an unset field, so an unset field and
     * one explicitly set to the empty string differ only in has.
     */
    public interface GenerateStsTokenReqOrBuilder extends
        // @@protoc_insertion_point(interface_extends:alsario.odps.cupid.protocol.GenerateStsTokenReq)
        MessageOrBuilder {

        /**
         * <code>optional string instanceId = 1;</code>
         */
        boolean hasInstanceId();

        /**
         * <code>optional string instanceId = 1;</code>
         */
        java.lang.String getInstanceId();

        /**
         * <code>optional string instanceId = 1;</code>
         */
        ByteString
            getInstanceIdBytes();

        /**
         * <code>optional string roleArn = 2;</code>
         */
        boolean hasRoleArn();

        /**
         * <code>optional string roleArn = 2;</code>
         */
        java.lang.String getRoleArn();

        /**
         * <code>optional string roleArn = 2;</code>
         */
        ByteString
            getRoleArnBytes();
            

        /**
         * <code>optional string stsTokenType = 3;</code>
         */
        boolean hasStsTokenType();

        /**
         * <code>optional string stsTokenType = 3;</code>
         */
        java.lang.String getStsTokenType();

        /**
         * <code>optional string stsTokenType = 3;</code>
         */
        ByteString
            getStsTokenTypeBytes();

        /**
         * <code>optional string policy = 4;</code>
         */
        boolean hasPolicy();

        /**
         * <code>optional string policy = 4;</code>
         */
        java.lang.String getPolicy();

        /**
         * <code>optional string policy = 4;</code>
         */
        ByteString
            getPolicyBytes();
    }
    
    /**
     * Immutable request message with four optional strings. Instances come from three places: a
     * Builder through buildPartial, the private parsing constructor used by PARSER, and the noInit
     * constructor that creates the shared default instance once in the static block at the end of
     * the class.
     */
    public static final class GenerateStsTokenReq extends
        GeneratedMessage
        implements GenerateStsTokenReqOrBuilder {

        // Use GenerateStsTokenReq.newBuilder() to construct.
        private GenerateStsTokenReq(GeneratedMessage.Builder<?> builder) {
          // The superclass constructor takes the builder; the field values and presence bits are
          // not copied here but assigned afterwards by Builder.buildPartial, which owns the
          // copying.
          super(builder);
          // Unknown fields gathered by the builder, for example from a merged parse, are carried
          // over so writeTo can emit them again.
          this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only for the default instance: it sets an empty unknown-field set and leaves the
         * string fields null, which is why the static block must call initFields right after
         * construction.
         */
        private GenerateStsTokenReq(boolean noInit) {
          this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        /**
         * Shared instance with every field empty and no presence bit set; Builder.mergeFrom
         * compares against it by identity to skip useless merges, and the clear methods read their
         * reset values from it.
         */
        private static final GenerateStsTokenReq defaultInstance;

        public static GenerateStsTokenReq getDefaultInstance() {
          return defaultInstance;
        }

        public GenerateStsTokenReq getDefaultInstanceForType() {
          return defaultInstance;
        }

        /**
         * Holds every field read from the wire whose tag matches none of the known cases, so a
         * message that is parsed and written again keeps fields it does not model.
         */
        private final UnknownFieldSet unknownFields;
        @Override
        public final UnknownFieldSet getUnknownFields() {
          return this.unknownFields;
        }

        /**
         * Decodes one message from the stream until end of input or an end-group tag. Each known
         * field is stored as a raw ByteString with its presence bit set; if the same field appears
         * twice, the later value overwrites the earlier one, so the last occurrence wins.
         */
        private GenerateStsTokenReq(com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input, com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
          // Sets every field to the empty string first, so fields absent from the input read as
          // empty rather than null.
          initFields();
          int mutable_bitField0_ = 0;
          UnknownFieldSet.Builder unknownFields =
              UnknownFieldSet.newBuilder();
          try {
            boolean done = false;
            while (!done) {
              // readTag returns 0 at the end of the input, which the first case turns into loop
              // exit; a nonzero tag packs field number and wire type as (number << 3) | type.
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                // Field 1, wire type 2 (length-delimited): (1 << 3) | 2 = 10, setting presence bit
                // 0x1.
                case 10: {
                  bitField0_ |= 0x00000001;
                  // Only the bytes are kept; UTF-8 decoding waits until getInstanceId is called,
                  // and these raw bytes are what writeTo emits again.
                  instanceId_ = input.readBytes();
                  break;
                }
                // Field 2, wire type 2: (2 << 3) | 2 = 18, setting presence bit 0x2.
                case 18: {
                  bitField0_ |= 0x00000002;
                  roleArn_ = input.readBytes();
                  break;
                }
                // Field 3, wire type 2: (3 << 3) | 2 = 26, setting presence bit 0x4.
                case 26: {
	              bitField0_ |= 0x00000004;
	              stsTokenType_ = input.readBytes();
	              break;
	            }
                // Field 4, wire type 2: (4 << 3) | 2 = 34, setting presence bit 0x8.
                case 34: {
                  bitField0_ |= 0x00000008;
                  policy_ = input.readBytes();
                  break;
                }
              
                // Any other tag, such as 40 for a varint in field 5 ((5 << 3) | 0), is copied into
                // the unknown-field set; parseUnknownField returns false only for an end-group
                // tag, which ends this message.
                default: {
                  if (!parseUnknownField(input, unknownFields,
                                         extensionRegistry, tag)) {
                    done = true;
                  }
                  break;
                }
              }
            }
          } catch (InvalidProtocolBufferException e) {
            // Attaching the partly filled message lets Builder.mergeFrom recover and merge
            // whatever fields were read before the error, even though the exception still
            // propagates.
            throw e.setUnfinishedMessage(this);
          } catch (java.io.IOException e) {
            // Other I/O failures are wrapped so callers of PARSER see a single exception type that
            // still carries the partial message.
            throw new InvalidProtocolBufferException(
                e.getMessage()).setUnfinishedMessage(this);
          } finally {
            // Runs on success and failure alike, so even a partial message ends with a built,
            // immutable unknown-field set rather than a builder.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
          }
        }
        /**
         * Reads a static field of the outer class; the first access triggers the outer static
         * initializer, so the descriptor is set before it is returned.
         */
        public static final Descriptors.Descriptor getDescriptor() {
          return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_GenerateStsTokenReq_descriptor;
        }

        /**
         * Binds reflective accessors on first use by pairing this class and its Builder with the
         * names listed in the outer static block. A name such as InstanceId is resolved to methods
         * like getInstanceId and hasInstanceId, so renaming an accessor without updating that list
         * breaks reflection.
         */
        protected FieldAccessorTable internalGetFieldAccessorTable() {
          return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_GenerateStsTokenReq_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                  GenerateStsTokenReq.class, GenerateStsTokenReq.Builder.class);
        }

        /**
         * Every static parseFrom and parseDelimitedFrom below goes through this parser.
         * AbstractParser's parseFrom calls parsePartialFrom and then checks isInitialized, which
         * always passes here, so malformed bytes are the only cause of a parse failure.
         */
        public static Parser<GenerateStsTokenReq> PARSER =
            new AbstractParser<GenerateStsTokenReq>() {
          public GenerateStsTokenReq parsePartialFrom(
              com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
              com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
            // Construction is the parse: the private stream constructor reads the whole message.
            return new GenerateStsTokenReq(input, extensionRegistry);
          }
        };

        @Override
        public Parser<GenerateStsTokenReq> getParserForType() {
          return PARSER;
        }

        /**
         * One presence bit per field: 0x1 instanceId, 0x2 roleArn, 0x4 stsTokenType, 0x8 policy.
         * For example, a message with only roleArn and policy set holds 0x2 | 0x8 = 0xA.
         */
        private int bitField0_;
        public static final int INSTANCEID_FIELD_NUMBER = 1;
        /**
         * Holds either a String or a ByteString; the getters swap between the two forms and cache
         * the converted value.
         */
        private java.lang.Object instanceId_;
        /**
         * <code>optional string instanceId = 1;</code>
         */
        public boolean hasInstanceId() {
          // With bitField0_ at 0xA, 0xA & 0x1 = 0, so this returns false even though getInstanceId
          // still returns an empty string.
          return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * <code>optional string instanceId = 1;</code>
         */
        public java.lang.String getInstanceId() {
          // Returns the cached String when present; otherwise it decodes the ByteString stored by
          // the parser.
          java.lang.Object ref = instanceId_;
          if (ref instanceof java.lang.String) {
            return (java.lang.String) ref;
          } else {
            ByteString bs = 
                (ByteString) ref;
            java.lang.String s = bs.toStringUtf8();
            // The decoded String replaces the bytes only when they are valid UTF-8; for invalid
            // bytes the decoded text is returned but the original bytes stay, so
            // getInstanceIdBytes and writeTo still produce exactly what was read.
            if (bs.isValidUtf8()) {
              instanceId_ = s;
            }
            return s;
          }
        }
        /**
         * <code>optional string instanceId = 1;</code>
         */
        public ByteString
            getInstanceIdBytes() {
          // Encodes a cached String back to UTF-8 bytes and caches the result; both forms
          // represent the same value, so later calls can flip the cache either way without
          // changing what is serialized.
          java.lang.Object ref = instanceId_;
          if (ref instanceof java.lang.String) {
            ByteString
                b = ByteString.copyFromUtf8(
                    (java.lang.String) ref);
            instanceId_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        public static final int ROLEARN_FIELD_NUMBER = 2;
        private java.lang.Object roleArn_;
        /**
         * <code>optional string roleArn = 2;</code>
         */
        public boolean hasRoleArn() {
          // Tests bit 0x2; for bitField0_ = 0x5 (instanceId and stsTokenType set), 0x5 & 0x2 = 0,
          // so this is false.
          return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        /**
         * <code>optional string roleArn = 2;</code>
         */
        public java.lang.String getRoleArn() {
          // Same lazy decode as getInstanceId: a String is returned directly, and a ByteString is
          // decoded on each call until it proves valid UTF-8 and is cached.
          java.lang.Object ref = roleArn_;
          if (ref instanceof java.lang.String) {
            return (java.lang.String) ref;
          } else {
            ByteString bs = 
                (ByteString) ref;
            java.lang.String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              roleArn_ = s;
            }
            return s;
          }
        }
        /**
         * <code>optional string roleArn = 2;</code>
         */
        public ByteString
            getRoleArnBytes() {
          java.lang.Object ref = roleArn_;
          if (ref instanceof java.lang.String) {
            ByteString
                b = ByteString.copyFromUtf8(
                    (java.lang.String) ref);
            // Caching the bytes means writeTo and getSerializedSize, which both call this, encode
            // the String only once.
            roleArn_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        
        public static final int STSTOKENTYPE_FIELD_NUMBER = 3;
        private java.lang.Object stsTokenType_;
        /**
         * <code>optional string stsTokenType = 3;</code>
         */
        public boolean hasStsTokenType() {
          // Tests bit 0x4; bitField0_ = 0xF (all four fields set) gives 0xF & 0x4 = 0x4, so this
          // is true.
          return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        /**
         * <code>optional string stsTokenType = 3;</code>
         */
        public java.lang.String getStsTokenType() {
          java.lang.Object ref = stsTokenType_;
          if (ref instanceof java.lang.String) {
            return (java.lang.String) ref;
          } else {
            ByteString bs = 
                (ByteString) ref;
            java.lang.String s = bs.toStringUtf8();
            // Invalid UTF-8 keeps the ByteString in place, so the next call decodes again rather
            // than caching a lossy String.
            if (bs.isValidUtf8()) {
              stsTokenType_ = s;
            }
            return s;
          }
        }
        /**
         * <code>optional string stsTokenType = 3;</code>
         */
        public ByteString
            getStsTokenTypeBytes() {
          java.lang.Object ref = stsTokenType_;
          if (ref instanceof java.lang.String) {
            ByteString
                b = ByteString.copyFromUtf8(
                    (java.lang.String) ref);
            stsTokenType_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        
 
        public static final int POLICY_FIELD_NUMBER = 4;
        private java.lang.Object policy_;
        /**
         * <code>optional string policy = 4;</code>
         */
        public boolean hasPolicy() {
          // Tests bit 0x8, the highest bit this message uses; bits above it stay zero.
          return ((bitField0_ & 0x00000008) == 0x00000008);
        }
        /**
         * <code>optional string policy = 4;</code>
         */
        public java.lang.String getPolicy() {
          java.lang.Object ref = policy_;
          if (ref instanceof java.lang.String) {
            return (java.lang.String) ref;
          } else {
            ByteString bs = 
                (ByteString) ref;
            java.lang.String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              // Caching only valid text keeps the original policy bytes intact for
              // re-serialization when they are not valid UTF-8.
              policy_ = s;
            }
            return s;
          }
        }
        /**
         * <code>optional string policy = 4;</code>
         */
        public ByteString
            getPolicyBytes() {
          java.lang.Object ref = policy_;
          if (ref instanceof java.lang.String) {
            ByteString
                b = ByteString.copyFromUtf8(
                    (java.lang.String) ref);
            policy_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        /**
         * Empty strings are the defaults for all four fields; called by the parsing constructor
         * before reading and by the static block for the default instance.
         */
        private void initFields() {
          instanceId_ = "";
          roleArn_ = "";
          stsTokenType_ = "";
          policy_ = "";
        }
        /**
         * Cache of the initialization check: -1 means not yet computed, 1 means initialized. No
         * field is required, so the first call always stores 1.
         */
        private byte memoizedIsInitialized = -1;
        public final boolean isInitialized() {
          byte isInitialized = memoizedIsInitialized;
          if (isInitialized != -1) return isInitialized == 1;

          memoizedIsInitialized = 1;
          return true;
        }

        /**
         * Writes set fields in field-number order 1 to 4, each as tag, varint length and UTF-8
         * bytes, then the unknown fields; fields whose bit is clear are skipped entirely.
         */
        public void writeTo(com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream output)
                            throws java.io.IOException {
          // Fills the size cache before writing; the returned value is not used here.
          getSerializedSize();
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeBytes(1, getInstanceIdBytes());
          }
          if (((bitField0_ & 0x00000002) == 0x00000002)) {
            output.writeBytes(2, getRoleArnBytes());
          }
          if (((bitField0_ & 0x00000004) == 0x00000004)) {
            output.writeBytes(3, getStsTokenTypeBytes());
          }
          if (((bitField0_ & 0x00000008) == 0x00000008)) {
            output.writeBytes(4, getPolicyBytes());
          }
          // Unknown fields go last, after all known fields, so a parsed message keeps them on
          // re-serialization.
          getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;
        /**
         * Computes the encoded size once and caches it; the message is immutable, so the cached
         * value stays valid. For instanceId "abc" and policy "xy", the sizes are 1 tag + 1 length
         * + 3 bytes = 5 and 1 + 1 + 2 = 4, a total of 9.
         */
        public int getSerializedSize() {
          int size = memoizedSerializedSize;
          if (size != -1) return size;

          size = 0;
          // computeBytesSize counts the tag, the varint length and the bytes; a 200-byte value
          // needs two length bytes, giving 1 + 2 + 200 = 203.
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
              .computeBytesSize(1, getInstanceIdBytes());
          }
          if (((bitField0_ & 0x00000002) == 0x00000002)) {
            size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
              .computeBytesSize(2, getRoleArnBytes());
          }
          if (((bitField0_ & 0x00000004) == 0x00000004)) {
              size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
                .computeBytesSize(3, getStsTokenTypeBytes());
            }
           
          if (((bitField0_ & 0x00000008) == 0x00000008)) {
            size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
              .computeBytesSize(4, getPolicyBytes());
          }
          // Unknown fields count too, so the total matches what writeTo emits.
          size += getUnknownFields().getSerializedSize();
          // The sentinel -1 cannot be a real size, so a cached 0 for an empty message still counts
          // as computed.
          memoizedSerializedSize = size;
          return size;
        }

        /**
         * Fixed version id for Java serialization, which writeReplace routes through the
         * superclass.
         */
        private static final long serialVersionUID = 0L;
        /**
         * Delegates to GeneratedMessage's writeReplace, so Java serialization stores the
         * superclass's replacement object instead of these fields.
         */
        @Override
        protected Object writeReplace()
            throws ObjectStreamException {
          return super.writeReplace();
        }

        /**
         * Parses a whole ByteString as one message and throws InvalidProtocolBufferException on
         * malformed input.
         */
        public static GenerateStsTokenReq parseFrom(
            com.aliyun.odps.cupid.com.google.protobuf.ByteString data)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data);
        }
        public static GenerateStsTokenReq parseFrom(
            com.aliyun.odps.cupid.com.google.protobuf.ByteString data,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Same as the ByteString form but reads a byte array; the array must hold exactly one
         * message, since parsing runs to its end.
         */
        public static GenerateStsTokenReq parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data);
        }
        public static GenerateStsTokenReq parseFrom(
            byte[] data,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Reads the stream to its end as one message, so nothing else may follow on the same
         * stream; parseDelimitedFrom handles several messages in a row.
         */
        public static GenerateStsTokenReq parseFrom(java.io.InputStream input)
            throws java.io.IOException {
          return PARSER.parseFrom(input);
        }
        public static GenerateStsTokenReq parseFrom(
            java.io.InputStream input,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          return PARSER.parseFrom(input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix and then exactly that many bytes, so several messages can
         * share one stream; it returns null when the stream is already at its end.
         */
        public static GenerateStsTokenReq parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
          return PARSER.parseDelimitedFrom(input);
        }
        public static GenerateStsTokenReq parseDelimitedFrom(
            java.io.InputStream input,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        /**
         * Reads from an already open CodedInputStream, consuming it until end of input or an
         * end-group tag.
         */
        public static GenerateStsTokenReq parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
          return PARSER.parseFrom(input);
        }
        public static GenerateStsTokenReq parseFrom(
            CodedInputStream input,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Each call returns a new, empty Builder.
         */
        public static Builder newBuilder() { return Builder.create(); }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Starts a Builder holding the prototype's set fields and unknown fields; unset fields
         * remain at their empty defaults.
         */
        public static Builder newBuilder(GenerateStsTokenReq prototype) {
          return newBuilder().mergeFrom(prototype);
        }
        /**
         * Builder pre-filled from this message; editing it never changes this immutable instance.
         */
        public Builder toBuilder() { return newBuilder(this); }

        /**
         * Creates a Builder attached to a parent, so changes made through it are reported to that
         * parent through onChanged.
         */
        @Override
        protected Builder newBuilderForType(
            BuilderParent parent) {
          Builder builder = new Builder(parent);
          return builder;
        }
        /**
         * Protobuf type {@code alsario.odps.cupid.protocol.GenerateStsTokenReq}
         */
        public static final class Builder extends
            GeneratedMessage.Builder<Builder>
           implements GenerateStsTokenReqOrBuilder {
          /**
           * The Builder's own descriptor lookup, reading the same outer static field as the
           * message class.
           */
          public static final Descriptors.Descriptor getDescriptor() {
            return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_GenerateStsTokenReq_descriptor;
          }

          /**
           * Uses the same accessor table as the message, bound to both the message and Builder
           * classes.
           */
          protected FieldAccessorTable internalGetFieldAccessorTable() {
            return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_GenerateStsTokenReq_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    GenerateStsTokenReq.class, GenerateStsTokenReq.Builder.class);
          }

          // Construct using GenerateStsTokenReq.newBuilder()
          private Builder() {
            // Fields start at their declared empty strings with all presence bits clear.
            maybeForceBuilderInitialization();
          }

          private Builder(
              BuilderParent parent) {
            // The parent receives change notifications from the onChanged calls in setters and
            // merges.
            super(parent);
            maybeForceBuilderInitialization();
          }
          private void maybeForceBuilderInitialization() {
            if (GeneratedMessage.alwaysUseFieldBuilders) {
            }
          }
          private static Builder create() {
            return new Builder();
          }

          /**
           * Resets each field to the empty string and clears its bit, after the superclass clears
           * unknown fields, so the Builder can be reused from a clean state.
           */
          public Builder clear() {
            super.clear();
            instanceId_ = "";
            // Clearing the bit with & ~0x1 keeps the other three bits: 0xF & ~0x1 = 0xE.
            bitField0_ = (bitField0_ & ~0x00000001);
            roleArn_ = "";
            bitField0_ = (bitField0_ & ~0x00000002);
            stsTokenType_ = "";
            bitField0_ = (bitField0_ & ~0x00000004);
            policy_ = "";
            bitField0_ = (bitField0_ & ~0x00000008);
            return this;
          }

          /**
           * Snapshots the current state with buildPartial and merges it into a new Builder;
           * setters replace references rather than changing them, so later setters on either
           * Builder leave the other as it was.
           */
          public Builder clone() {
            return create().mergeFrom(buildPartial());
          }

          public Descriptors.Descriptor getDescriptorForType() {
            return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_GenerateStsTokenReq_descriptor;
          }

          public GenerateStsTokenReq getDefaultInstanceForType() {
            return GenerateStsTokenReq.getDefaultInstance();
          }

          /**
           * isInitialized on the result is always true for this message, so build never throws
           * here and behaves like buildPartial.
           */
          public GenerateStsTokenReq build() {
            GenerateStsTokenReq result = buildPartial();
            if (!result.isInitialized()) {
              throw newUninitializedMessageException(result);
            }
            return result;
          }

          /**
           * Copies every value reference and every set presence bit into a new message. Values are
           * copied whether or not their bit is set; a Builder only ever holds the empty string for
           * a field whose bit is clear, so unset fields arrive at the empty default.
           */
          public GenerateStsTokenReq buildPartial() {
            GenerateStsTokenReq result = new GenerateStsTokenReq(this);
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            // Bit positions match between Builder and message, so each bit is copied straight
            // across: a Builder at 0x9 produces a message at 0x9.
            if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
              to_bitField0_ |= 0x00000001;
            }
            result.instanceId_ = instanceId_;
            if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
              to_bitField0_ |= 0x00000002;
            }
            result.roleArn_ = roleArn_;
            if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                to_bitField0_ |= 0x00000004;
              }
            result.stsTokenType_ = stsTokenType_;
            if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
              to_bitField0_ |= 0x00000008;
            }
            result.policy_ = policy_;
            // Assigned once after all fields, so the message's presence bits equal the Builder's
            // bits for the four fields.
            result.bitField0_ = to_bitField0_;
            // Informs the superclass that a build happened, which it uses to decide when to notify
            // a parent builder of later edits.
            onBuilt();
            return result;
          }

          /**
           * Same-type messages take the typed path; any other Message is merged by the superclass
           * through descriptors and reflection.
           */
          public Builder mergeFrom(Message other) {
            if (other instanceof GenerateStsTokenReq) {
              return mergeFrom((GenerateStsTokenReq)other);
            } else {
              super.mergeFrom(other);
              return this;
            }
          }

          /**
           * Overwrites only the fields set in other, leaving the rest as they are: a Builder
           * holding instanceId "a" merged with a message holding only policy "p" ends with both.
           */
          public Builder mergeFrom(GenerateStsTokenReq other) {
            // Identity check against the shared default, which has no set fields, so merging it
            // would change nothing.
            if (other == GenerateStsTokenReq.getDefaultInstance()) return this;
            if (other.hasInstanceId()) {
              bitField0_ |= 0x00000001;
              // Copies the stored reference, String or ByteString, without converting it.
              instanceId_ = other.instanceId_;
              onChanged();
            }
            if (other.hasRoleArn()) {
              bitField0_ |= 0x00000002;
              roleArn_ = other.roleArn_;
              onChanged();
            }
            if (other.hasStsTokenType()) {
              bitField0_ |= 0x00000004;
              stsTokenType_ = other.stsTokenType_;
              onChanged();
            }
            if (other.hasPolicy()) {
              bitField0_ |= 0x00000008;
              policy_ = other.policy_;
              onChanged();
            }
            // Unknown fields from other are merged in too, so they survive a parse, merge and
            // build round trip.
            this.mergeUnknownFields(other.getUnknownFields());
            return this;
          }

          /**
           * No field is required, so a Builder is ready to build at any point, even when empty.
           */
          public final boolean isInitialized() {
            return true;
          }

          /**
           * Parses a message from the stream and merges its set fields into this Builder. If
           * parsing fails, the partial message from the exception is still merged in the finally
           * block before the exception propagates, so the Builder keeps the fields read before the
           * error.
           */
          public Builder mergeFrom(
              com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
              com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
              throws java.io.IOException {
            GenerateStsTokenReq parsedMessage = null;
            try {
              parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
              parsedMessage = (GenerateStsTokenReq) e.getUnfinishedMessage();
              throw e;
            } finally {
              if (parsedMessage != null) {
                mergeFrom(parsedMessage);
              }
            }
            return this;
          }
          /**
           * The Builder's own presence bits, using the same layout as the message: 0x1 to 0x8 for
           * fields 1 to 4.
           */
          private int bitField0_;

          /**
           * Starts as the empty string; like the message field it may later hold a ByteString
           * after setInstanceIdBytes or getInstanceIdBytes.
           */
          private java.lang.Object instanceId_ = "";
          /**
           * <code>optional string instanceId = 1;</code>
           */
          public boolean hasInstanceId() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
          }
          /**
           * <code>optional string instanceId = 1;</code>
           */
          public java.lang.String getInstanceId() {
            // Unlike the message getter, this caches the decoded String whatever the bytes' UTF-8
            // validity.
            java.lang.Object ref = instanceId_;
            if (!(ref instanceof java.lang.String)) {
              java.lang.String s = ((ByteString) ref)
                  .toStringUtf8();
              instanceId_ = s;
              return s;
            } else {
              return (java.lang.String) ref;
            }
          }
          /**
           * <code>optional string instanceId = 1;</code>
           */
          public ByteString
              getInstanceIdBytes() {
            // Encodes and caches the bytes so repeated calls and buildPartial reuse one
            // ByteString.
            java.lang.Object ref = instanceId_;
            if (ref instanceof String) {
              ByteString b = 
                  ByteString.copyFromUtf8(
                      (java.lang.String) ref);
              instanceId_ = b;
              return b;
            } else {
              return (ByteString) ref;
            }
          }
          /**
           * <code>optional string instanceId = 1;</code>
           */
          public Builder setInstanceId(
              java.lang.String value) {
            // Null is rejected with a NullPointerException; an empty string still sets the
            // presence bit, so unsetting the field takes clearInstanceId.
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            instanceId_ = value;
            onChanged();
            return this;
          }
          /**
           * <code>optional string instanceId = 1;</code>
           */
          public Builder clearInstanceId() {
            // Clears bit 0x1 and restores the default instance's value, the empty string, so
            // buildPartial then copies an unset, empty field.
            bitField0_ = (bitField0_ & ~0x00000001);
            instanceId_ = getDefaultInstance().getInstanceId();
            onChanged();
            return this;
          }
          /**
           * <code>optional string instanceId = 1;</code>
           */
          public Builder setInstanceIdBytes(
              ByteString value) {
            // Stores the bytes without any UTF-8 check; they are written out as given, and
            // getInstanceId decodes them on demand.
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            instanceId_ = value;
            onChanged();
            return this;
          }

          private java.lang.Object roleArn_ = "";
          /**
           * <code>optional string roleArn = 2;</code>
           */
          public boolean hasRoleArn() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
          }
          /**
           * <code>optional string roleArn = 2;</code>
           */
          public java.lang.String getRoleArn() {
            // Decodes and caches without a validity check, as for instanceId.
            java.lang.Object ref = roleArn_;
            if (!(ref instanceof java.lang.String)) {
              java.lang.String s = ((ByteString) ref)
                  .toStringUtf8();
              roleArn_ = s;
              return s;
            } else {
              return (java.lang.String) ref;
            }
          }
          /**
           * <code>optional string roleArn = 2;</code>
           */
          public ByteString
              getRoleArnBytes() {
            java.lang.Object ref = roleArn_;
            if (ref instanceof String) {
              ByteString b = 
                  ByteString.copyFromUtf8(
                      (java.lang.String) ref);
              roleArn_ = b;
              return b;
            } else {
              return (ByteString) ref;
            }
          }
          /**
           * <code>optional string roleArn = 2;</code>
           */
          public Builder setRoleArn(
              java.lang.String value) {
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            // Setting roleArn turns on bit 0x2; a Builder with only this set reports bitField0_ =
            // 0x2.
            roleArn_ = value;
            onChanged();
            return this;
          }
          /**
           * <code>optional string roleArn = 2;</code>
           */
          public Builder clearRoleArn() {
            bitField0_ = (bitField0_ & ~0x00000002);
            // Resets roleArn to the empty string and clears bit 0x2, leaving the other fields'
            // bits alone.
            roleArn_ = getDefaultInstance().getRoleArn();
            onChanged();
            return this;
          }
          /**
           * <code>optional string roleArn = 2;</code>
           */
          public Builder setRoleArnBytes(
              ByteString value) {
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            roleArn_ = value;
            onChanged();
            return this;
          }
          
          private java.lang.Object stsTokenType_ = "";
          /**
           * <code>optional string stsTokenType = 3;</code>
           */
          public boolean hasStsTokenType() {
            // Tests bit 0x4, the third bit of the same layout the message uses.
            return ((bitField0_ & 0x00000004) == 0x00000004);
          }
          /**
           * <code>optional string stsTokenType = 3;</code>
           */
          public java.lang.String getStsTokenType() {
            java.lang.Object ref = stsTokenType_;
            if (!(ref instanceof java.lang.String)) {
              java.lang.String s = ((ByteString) ref)
                  .toStringUtf8();
              stsTokenType_ = s;
              return s;
            } else {
              return (java.lang.String) ref;
            }
          }
          /**
           * <code>optional string stsTokenType = 3;</code>
           */
          public ByteString
              getStsTokenTypeBytes() {
            java.lang.Object ref = stsTokenType_;
            if (ref instanceof String) {
              ByteString b = 
                  ByteString.copyFromUtf8(
                      (java.lang.String) ref);
              stsTokenType_ = b;
              return b;
            } else {
              return (ByteString) ref;
            }
          }
          /**
           * <code>optional string stsTokenType = 3;</code>
           */
          public Builder setStsTokenType(
              java.lang.String value) {
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000004;
            // Any non-null string, even an empty one, marks stsTokenType present; an empty value
            // is then written as tag 26 followed by length 0.
            stsTokenType_ = value;
            onChanged();
            return this;
          }
          /**
           * <code>optional string stsTokenType = 3;</code>
           */
          public Builder clearStsTokenType() {
            bitField0_ = (bitField0_ & ~0x00000004);
            // The reset value comes from the default instance, which is the empty string.
            stsTokenType_ = getDefaultInstance().getStsTokenType();
            onChanged();
            return this;
          }
          /**
           * <code>optional string stsTokenType = 3;</code>
           */
          public Builder setStsTokenTypeBytes(
              ByteString value) {
            if (value == null) {
              throw new NullPointerException();
            }
            // Raw bytes are kept as given; nothing here ties them to any particular text format.
            bitField0_ |= 0x00000004;
            stsTokenType_ = value;
            onChanged();
            return this;
         }        
               
          private java.lang.Object policy_ = "";
          /**
           * <code>optional string policy = 4;</code>
           */
          public boolean hasPolicy() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
          }
          /**
           * <code>optional string policy = 4;</code>
           */
          public java.lang.String getPolicy() {
            // Decodes and caches the policy bytes as a String on the first call.
            java.lang.Object ref = policy_;
            if (!(ref instanceof java.lang.String)) {
              java.lang.String s = ((ByteString) ref)
                  .toStringUtf8();
              policy_ = s;
              return s;
            } else {
              return (java.lang.String) ref;
            }
          }
          /**
           * <code>optional string policy = 4;</code>
           */
          public ByteString
              getPolicyBytes() {
            java.lang.Object ref = policy_;
            if (ref instanceof String) {
              ByteString b = 
                  ByteString.copyFromUtf8(
                      (java.lang.String) ref);
              policy_ = b;
              return b;
            } else {
              return (ByteString) ref;
            }
          }
          /**
           * <code>optional string policy = 4;</code>
           */
          public Builder setPolicy(
              java.lang.String value) {
            if (value == null) {
              throw new NullPointerException();
            }
            // Sets bit 0x8; with every field set, bitField0_ becomes 0x1 | 0x2 | 0x4 | 0x8 = 0xF.
            bitField0_ |= 0x00000008;
            policy_ = value;
            onChanged();
            return this;
          }
          /**
           * <code>optional string policy = 4;</code>
           */
          public Builder clearPolicy() {
            bitField0_ = (bitField0_ & ~0x00000008);
            // After clearPolicy, a message built from this Builder leaves policy out of writeTo
            // and getSerializedSize.
            policy_ = getDefaultInstance().getPolicy();
            onChanged();
            return this;
          }
          /**
           * <code>optional string policy = 4;</code>
           */
          public Builder setPolicyBytes(
              ByteString value) {
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000008;
            // Storing bytes directly skips an encoding step when the caller already holds UTF-8
            // data.
            policy_ = value;
            onChanged();
            return this;
          }

          // @@protoc_insertion_point(builder_scope:alsario.odps.cupid.protocol.GenerateStsTokenReq)
        }

        static {
          // Runs once when the class is initialized; the noInit constructor leaves fields null, so
          // initFields must follow before the instance is shared.
          defaultInstance = new GenerateStsTokenReq(true);
          defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:alsario.odps.cupid.protocol.GenerateStsTokenReq)
    }
    
    /**
     * Read-only view shared by GetStsTokenReq and its Builder. Its fields use numbers 1 to 3 for
     * roleArn, stsTokenType and policy, unlike GenerateStsTokenReq where roleArn is field 2, so
     * bytes of one message type parsed as the other land in different fields.
     */
    public interface GetStsTokenReqOrBuilder extends
        // @@protoc_insertion_point(interface_extends:alsario.odps.cupid.protocol.GetStsTokenReq)
        MessageOrBuilder {

        /**
         * <code>optional string roleArn = 1;</code>
         */
        boolean hasRoleArn();

        /**
         * <code>optional string roleArn = 1;</code>
         */
        java.lang.String getRoleArn();

        /**
         * <code>optional string roleArn = 1;</code>
         */
        ByteString
            getRoleArnBytes();
            
        /**
         * <code>optional string stsTokenType = 2;</code>
         */
        boolean hasStsTokenType();

        /**
         * <code>optional string stsTokenType = 2;</code>
         */
        java.lang.String getStsTokenType();

        /**
         * <code>optional string stsTokenType = 2;</code>
         */
        ByteString
            getStsTokenTypeBytes();

        /**
         * <code>optional string policy = 3;</code>
         */
        boolean hasPolicy();

        /**
         * <code>optional string policy = 3;</code>
         */
        java.lang.String getPolicy();

        /**
         * <code>optional string policy = 3;</code>
         */
        ByteString
            getPolicyBytes();
    }
    
    /**
     * Immutable message with three optional strings, built the same three ways as
     * GenerateStsTokenReq: by a Builder, by PARSER, or as the static default instance.
     */
    public static final class GetStsTokenReq extends
        GeneratedMessage
        implements GetStsTokenReqOrBuilder {

        // Use GetStsTokenReq.newBuilder() to construct.
        private GetStsTokenReq(GeneratedMessage.Builder<?> builder) {
          super(builder);
          this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Leaves the fields null for the default instance; the static block fills them through
         * initFields.
         */
        private GetStsTokenReq(boolean noInit) {
          this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        private static final GetStsTokenReq defaultInstance;

        public static GetStsTokenReq getDefaultInstance() {
          return defaultInstance;
        }

        public GetStsTokenReq getDefaultInstanceForType() {
          return defaultInstance;
        }

        private final UnknownFieldSet unknownFields;
        @Override
        public final UnknownFieldSet getUnknownFields() {
          return this.unknownFields;
        }

        /**
         * Reads tags until the input ends, storing each known field's raw bytes and presence bit;
         * a repeated field keeps its last value, and unknown tags go into the unknown-field set.
         */
        private GetStsTokenReq(com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input, com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
          initFields();
          int mutable_bitField0_ = 0;
          UnknownFieldSet.Builder unknownFields =
              UnknownFieldSet.newBuilder();
          try {
            boolean done = false;
            while (!done) {
              // A tag of 0 marks end of input; any other value is (field number << 3) | wire type.
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                // Field 1 (roleArn), wire type 2: (1 << 3) | 2 = 10, bit 0x1.
                case 10: {
                  bitField0_ |= 0x00000001;
                  roleArn_ = input.readBytes();
                  break;
                }
                // Field 2 (stsTokenType): (2 << 3) | 2 = 18, bit 0x2.
                case 18: {
                  bitField0_ |= 0x00000002;
                  stsTokenType_ = input.readBytes();
                  break;
                }
                // Field 3 (policy): (3 << 3) | 2 = 26, bit 0x4. Tag 34, field 4 in
                // GenerateStsTokenReq, is unknown here and falls to the default case.
                case 26: {
                  bitField0_ |= 0x00000004;
                  policy_ = input.readBytes();
                  break;
                }
              
                // Unknown tags are kept rather than dropped; an end-group tag makes
                // parseUnknownField return false and ends the loop.
                default: {
                  if (!parseUnknownField(input, unknownFields,
                                         extensionRegistry, tag)) {
                    done = true;
                  }
                  break;
                }
              }
            }
          } catch (InvalidProtocolBufferException e) {
            // The partial message travels with the exception so a Builder merging from a stream
            // can still take what was read.
            throw e.setUnfinishedMessage(this);
          } catch (java.io.IOException e) {
            throw new InvalidProtocolBufferException(
                e.getMessage()).setUnfinishedMessage(this);
          } finally {
            // Built even on failure, so the partial message holds a finished unknown-field set.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
          }
        }
        public static final Descriptors.Descriptor getDescriptor() {
          return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_GetStsTokenReq_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
          return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_GetStsTokenReq_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                  GetStsTokenReq.class, GetStsTokenReq.Builder.class);
        }

        /**
         * Entry point for every parse method of this class; parsePartialFrom runs the stream
         * constructor.
         */
        public static Parser<GetStsTokenReq> PARSER =
            new AbstractParser<GetStsTokenReq>() {
          public GetStsTokenReq parsePartialFrom(
              com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
              com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
            return new GetStsTokenReq(input, extensionRegistry);
          }
        };

        @Override
        public Parser<GetStsTokenReq> getParserForType() {
          return PARSER;
        }

        /**
         * Presence bits for three fields: 0x1 roleArn, 0x2 stsTokenType, 0x4 policy; bit 0x8 is
         * never set in this message.
         */
        private int bitField0_;
        public static final int ROLEARN_FIELD_NUMBER = 1;
        private java.lang.Object roleArn_;
        /**
         * <code>optional string roleArn = 1;</code>
         */
        public boolean hasRoleArn() {
          return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * <code>optional string roleArn = 1;</code>
         */
        public java.lang.String getRoleArn() {
          java.lang.Object ref = roleArn_;
          if (ref instanceof java.lang.String) {
            return (java.lang.String) ref;
          } else {
            ByteString bs = 
                (ByteString) ref;
            java.lang.String s = bs.toStringUtf8();
            // Only valid UTF-8 is cached as a String, so invalid roleArn bytes survive unchanged
            // for getRoleArnBytes and writeTo.
            if (bs.isValidUtf8()) {
              roleArn_ = s;
            }
            return s;
          }
        }
        /**
         * <code>optional string roleArn = 1;</code>
         */
        public ByteString
            getRoleArnBytes() {
          java.lang.Object ref = roleArn_;
          // Encoding once and caching the bytes spares writeTo and getSerializedSize from
          // repeating the work.
          if (ref instanceof java.lang.String) {
            ByteString
                b = ByteString.copyFromUtf8(
                    (java.lang.String) ref);
            roleArn_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        
        public static final int STSTOKENTYPE_FIELD_NUMBER = 2;
        private java.lang.Object stsTokenType_;
        /**
         * <code>optional string stsTokenType = 2;</code>
         */
        public boolean hasStsTokenType() {
          return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        /**
         * <code>optional string stsTokenType = 2;</code>
         */
        public java.lang.String getStsTokenType() {
          java.lang.Object ref = stsTokenType_;
          if (ref instanceof java.lang.String) {
            return (java.lang.String) ref;
          } else {
            ByteString bs = 
                (ByteString) ref;
            java.lang.String s = bs.toStringUtf8();
            // Invalid bytes are left in place, and each later call decodes them again.
            if (bs.isValidUtf8()) {
              stsTokenType_ = s;
            }
            return s;
          }
        }
        /**
         * <code>optional string stsTokenType = 2;</code>
         */
        public ByteString
            getStsTokenTypeBytes() {
          java.lang.Object ref = stsTokenType_;
          if (ref instanceof java.lang.String) {
            ByteString
                b = ByteString.copyFromUtf8(
                    (java.lang.String) ref);
            stsTokenType_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }
        
        public static final int POLICY_FIELD_NUMBER = 3;
        private java.lang.Object policy_;
        /**
         * <code>optional string policy = 3;</code>
         */
        public boolean hasPolicy() {
          return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        /**
         * <code>optional string policy = 3;</code>
         */
        public java.lang.String getPolicy() {
          java.lang.Object ref = policy_;
          if (ref instanceof java.lang.String) {
            return (java.lang.String) ref;
          } else {
            ByteString bs = 
                (ByteString) ref;
            java.lang.String s = bs.toStringUtf8();
            // Caching the decoded policy only for valid UTF-8 keeps the exact wire bytes for
            // re-serialization.
            if (bs.isValidUtf8()) {
              policy_ = s;
            }
            return s;
          }
        }
        /**
         * <code>optional string policy = 3;</code>
         */
        public ByteString
            getPolicyBytes() {
          java.lang.Object ref = policy_;
          if (ref instanceof java.lang.String) {
            ByteString
                b = ByteString.copyFromUtf8(
                    (java.lang.String) ref);
            policy_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        /**
         * Empty strings for all three fields, so an empty input parses to a message whose getters
         * return empty strings and whose has methods return false.
         */
        private void initFields() {
          roleArn_ = "";
          stsTokenType_ = "";
          policy_ = "";
        }
        private byte memoizedIsInitialized = -1;
        /**
         * No required fields, so the cached answer is always 1 after the first call.
         */
        public final boolean isInitialized() {
          byte isInitialized = memoizedIsInitialized;
          if (isInitialized != -1) return isInitialized == 1;

          memoizedIsInitialized = 1;
          return true;
        }

        public void writeTo(com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream output)
                            throws java.io.IOException {
          // Fills the size cache, then writes set fields in order 1 to 3 and appends unknown
          // fields.
          getSerializedSize();
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeBytes(1, getRoleArnBytes());
          }
          if (((bitField0_ & 0x00000002) == 0x00000002)) {
            output.writeBytes(2, getStsTokenTypeBytes());
          }
          if (((bitField0_ & 0x00000004) == 0x00000004)) {
            output.writeBytes(3, getPolicyBytes());
          }
          getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;
        /**
         * Sums each set field's tag, length varint and bytes, plus unknown fields, and caches the
         * total. With roleArn of 20 bytes and stsTokenType of 4 bytes: (1 + 1 + 20) + (1 + 1 + 4)
         * = 28.
         */
        public int getSerializedSize() {
          int size = memoizedSerializedSize;
          if (size != -1) return size;

          size = 0;
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
              .computeBytesSize(1, getRoleArnBytes());
          }
          if (((bitField0_ & 0x00000002) == 0x00000002)) {
              size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
                .computeBytesSize(2, getStsTokenTypeBytes());
            }
          if (((bitField0_ & 0x00000004) == 0x00000004)) {
            size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
              .computeBytesSize(3, getPolicyBytes());
          }
          // Including unknown fields keeps this sum equal to what writeTo emits.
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

        public static GetStsTokenReq parseFrom(
            com.aliyun.odps.cupid.com.google.protobuf.ByteString data)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data);
        }
        public static GetStsTokenReq parseFrom(
            com.aliyun.odps.cupid.com.google.protobuf.ByteString data,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data, extensionRegistry);
        }
        public static GetStsTokenReq parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data);
        }
        public static GetStsTokenReq parseFrom(
            byte[] data,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data, extensionRegistry);
        }
        public static GetStsTokenReq parseFrom(java.io.InputStream input)
            throws java.io.IOException {
          return PARSER.parseFrom(input);
        }
        public static GetStsTokenReq parseFrom(
            java.io.InputStream input,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          return PARSER.parseFrom(input, extensionRegistry);
        }
        /**
         * Reads one length-prefixed message; null means the stream was already at its end, not
         * that parsing failed.
         */
        public static GetStsTokenReq parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
          return PARSER.parseDelimitedFrom(input);
        }
        public static GetStsTokenReq parseDelimitedFrom(
            java.io.InputStream input,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        public static GetStsTokenReq parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
          return PARSER.parseFrom(input);
        }
        public static GetStsTokenReq parseFrom(
            CodedInputStream input,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() { return Builder.create(); }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Copies only the prototype's set fields, plus its unknown fields, into a new Builder.
         */
        public static Builder newBuilder(GetStsTokenReq prototype) {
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
         * Protobuf type {@code alsario.odps.cupid.protocol.GetStsTokenReq}
         */
        public static final class Builder extends
            GeneratedMessage.Builder<Builder>
           implements GetStsTokenReqOrBuilder {
          public static final Descriptors.Descriptor getDescriptor() {
            return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_GetStsTokenReq_descriptor;
          }

          protected FieldAccessorTable internalGetFieldAccessorTable() {
            return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_GetStsTokenReq_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    GetStsTokenReq.class, GetStsTokenReq.Builder.class);
          }

          // Construct using GetStsTokenReq.newBuilder()
          private Builder() {
            maybeForceBuilderInitialization();
          }

          private Builder(
              BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
          }
          private void maybeForceBuilderInitialization() {
            if (GeneratedMessage.alwaysUseFieldBuilders) {
            }
          }
          private static Builder create() {
            return new Builder();
          }

          /**
           * Restores all three fields to empty strings and clears bits 0x1, 0x2 and 0x4 after the
           * superclass clears unknown fields.
           */
          public Builder clear() {
            super.clear();
            roleArn_ = "";
            bitField0_ = (bitField0_ & ~0x00000001);
            stsTokenType_ = "";
            bitField0_ = (bitField0_ & ~0x00000002);
            policy_ = "";
            bitField0_ = (bitField0_ & ~0x00000004);
            return this;
          }

          public Builder clone() {
            return create().mergeFrom(buildPartial());
          }

          public Descriptors.Descriptor getDescriptorForType() {
            return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_GetStsTokenReq_descriptor;
          }

          public GetStsTokenReq getDefaultInstanceForType() {
            return GetStsTokenReq.getDefaultInstance();
          }

          /**
           * Never throws for this message, since isInitialized always returns true.
           */
          public GetStsTokenReq build() {
            GetStsTokenReq result = buildPartial();
            if (!result.isInitialized()) {
              throw newUninitializedMessageException(result);
            }
            return result;
          }

          /**
           * Copies the three value references and the set bits into a new message; fields whose
           * bit is clear carry the empty default.
           */
          public GetStsTokenReq buildPartial() {
            GetStsTokenReq result = new GetStsTokenReq(this);
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
              to_bitField0_ |= 0x00000001;
            }
            result.roleArn_ = roleArn_;
            if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
              to_bitField0_ |= 0x00000002;
            }
            result.stsTokenType_ = stsTokenType_;
            if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
              to_bitField0_ |= 0x00000004;
            }
            result.policy_ = policy_;
            // For a Builder with roleArn and policy set, the message receives 0x1 | 0x4 = 0x5.
            result.bitField0_ = to_bitField0_;
            onBuilt();
            return result;
          }

          public Builder mergeFrom(Message other) {
            if (other instanceof GetStsTokenReq) {
              return mergeFrom((GetStsTokenReq)other);
            } else {
              super.mergeFrom(other);
              return this;
            }
          }

          /**
           * Overwrites only fields set in other; the default instance is skipped by identity, and
           * unknown fields are merged at the end.
           */
          public Builder mergeFrom(GetStsTokenReq other) {
            if (other == GetStsTokenReq.getDefaultInstance()) return this;
            if (other.hasRoleArn()) {
              bitField0_ |= 0x00000001;
              roleArn_ = other.roleArn_;
              onChanged();
            }
            if (other.hasStsTokenType()) {
              bitField0_ |= 0x00000002;
              stsTokenType_ = other.stsTokenType_;
              onChanged();
            }
            if (other.hasPolicy()) {
              bitField0_ |= 0x00000004;
              policy_ = other.policy_;
              onChanged();
            }
            this.mergeUnknownFields(other.getUnknownFields());
            return this;
          }

          public final boolean isInitialized() {
            return true;
          }

          /**
           * On a parse error the partial message from the exception is merged before the exception
           * is rethrown, so the Builder keeps what was read.
           */
          public Builder mergeFrom(
              com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
              com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
              throws java.io.IOException {
            GetStsTokenReq parsedMessage = null;
            try {
              parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
              parsedMessage = (GetStsTokenReq) e.getUnfinishedMessage();
              throw e;
            } finally {
              if (parsedMessage != null) {
                mergeFrom(parsedMessage);
              }
            }
            return this;
          }
          private int bitField0_;

          private java.lang.Object roleArn_ = "";
          /**
           * <code>optional string roleArn = 1;</code>
           */
          public boolean hasRoleArn() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
          }
          /**
           * <code>optional string roleArn = 1;</code>
           */
          public java.lang.String getRoleArn() {
            java.lang.Object ref = roleArn_;
            // Caches the decoded String regardless of UTF-8 validity, unlike the message getter.
            if (!(ref instanceof java.lang.String)) {
              java.lang.String s = ((ByteString) ref)
                  .toStringUtf8();
              roleArn_ = s;
              return s;
            } else {
              return (java.lang.String) ref;
            }
          }
          /**
           * <code>optional string roleArn = 1;</code>
           */
          public ByteString
              getRoleArnBytes() {
            java.lang.Object ref = roleArn_;
            if (ref instanceof String) {
              ByteString b = 
                  ByteString.copyFromUtf8(
                      (java.lang.String) ref);
              roleArn_ = b;
              return b;
            } else {
              return (ByteString) ref;
            }
          }
          /**
           * <code>optional string roleArn = 1;</code>
           */
          public Builder setRoleArn(
              java.lang.String value) {
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            roleArn_ = value;
            onChanged();
            return this;
          }
          /**
           * <code>optional string roleArn = 1;</code>
           */
          public Builder clearRoleArn() {
            bitField0_ = (bitField0_ & ~0x00000001);
            // The reset value comes from the default instance: the empty string.
            roleArn_ = getDefaultInstance().getRoleArn();
            onChanged();
            return this;
          }
          /**
           * <code>optional string roleArn = 1;</code>
           */
          public Builder setRoleArnBytes(
              ByteString value) {
            // Null is rejected; bytes are stored as given without UTF-8 checking.
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            roleArn_ = value;
            onChanged();
            return this;
          }

          private java.lang.Object stsTokenType_ = "";
          /**
           * <code>optional string stsTokenType = 2;</code>
           */
          public boolean hasStsTokenType() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
          }
          /**
           * <code>optional string stsTokenType = 2;</code>
           */
          public java.lang.String getStsTokenType() {
            java.lang.Object ref = stsTokenType_;
            // The first call after setStsTokenTypeBytes decodes the bytes and replaces them with
            // the String.
            if (!(ref instanceof java.lang.String)) {
              java.lang.String s = ((ByteString) ref)
                  .toStringUtf8();
              stsTokenType_ = s;
              return s;
            } else {
              return (java.lang.String) ref;
            }
          }
          /**
           * <code>optional string stsTokenType = 2;</code>
           */
          public ByteString
              getStsTokenTypeBytes() {
            java.lang.Object ref = stsTokenType_;
            if (ref instanceof String) {
              ByteString b = 
                  ByteString.copyFromUtf8(
                      (java.lang.String) ref);
              stsTokenType_ = b;
              return b;
            } else {
              return (ByteString) ref;
            }
          }
          /**
           * <code>optional string stsTokenType = 2;</code>
           */
          public Builder setStsTokenType(
              java.lang.String value) {
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            stsTokenType_ = value;
            onChanged();
            return this;
          }
          /**
           * <code>optional string stsTokenType = 2;</code>
           */
          public Builder clearStsTokenType() {
            // Clears bit 0x2 so the field is omitted from serialization.
            bitField0_ = (bitField0_ & ~0x00000002);
            stsTokenType_ = getDefaultInstance().getStsTokenType();
            onChanged();
            return this;
          }
          /**
           * <code>optional string stsTokenType = 2;</code>
           */
          public Builder setStsTokenTypeBytes(
              ByteString value) {
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            stsTokenType_ = value;
            onChanged();
            return this;
          }
          
          private java.lang.Object policy_ = "";
          /**
           * <code>optional string policy = 3;</code>
           */
          public boolean hasPolicy() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
          }
          /**
           * <code>optional string policy = 3;</code>
           */
          public java.lang.String getPolicy() {
            java.lang.Object ref = policy_;
            // Decodes stored policy bytes to a String and caches it.
            if (!(ref instanceof java.lang.String)) {
              java.lang.String s = ((ByteString) ref)
                  .toStringUtf8();
              policy_ = s;
              return s;
            } else {
              return (java.lang.String) ref;
            }
          }
          /**
           * <code>optional string policy = 3;</code>
           */
          public ByteString
              getPolicyBytes() {
            java.lang.Object ref = policy_;
            if (ref instanceof String) {
              ByteString b = 
                  ByteString.copyFromUtf8(
                      (java.lang.String) ref);
              policy_ = b;
              return b;
            } else {
              return (ByteString) ref;
            }
          }
          /**
           * <code>optional string policy = 3;</code>
           */
          public Builder setPolicy(
              java.lang.String value) {
            if (value == null) {
              throw new NullPointerException();
            }
            // Bit 0x4 is policy's bit in this message, where policy is field 3.
            bitField0_ |= 0x00000004;
            policy_ = value;
            onChanged();
            return this;
          }
          /**
           * <code>optional string policy = 3;</code>
           */
          public Builder clearPolicy() {
            bitField0_ = (bitField0_ & ~0x00000004);
            policy_ = getDefaultInstance().getPolicy();
            onChanged();
            return this;
          }
          /**
           * <code>optional string policy = 3;</code>
           */
          public Builder setPolicyBytes(
              ByteString value) {
            // Null is rejected before the bit is set, so a failed call leaves the Builder
            // unchanged.
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000004;
            policy_ = value;
            onChanged();
            return this;
          }

          // @@protoc_insertion_point(builder_scope:alsario.odps.cupid.protocol.GetStsTokenReq)
        }

        static {
          // Creates the shared default once; initFields must run because the noInit constructor
          // leaves fields null.
          defaultInstance = new GetStsTokenReq(true);
          defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:alsario.odps.cupid.protocol.GetStsTokenReq)
    }
    
    /**
     * Read-only view shared by GetStsTokenRes and its Builder, with fields akId, akSecret,
     * expirationTime and token as numbers 1 to 4.
     */
    public interface GetStsTokenResOrBuilder extends
        // @@protoc_insertion_point(interface_extends:alsario.odps.cupid.protocol.GetStsTokenRes)
        MessageOrBuilder {

        /**
         * True only when bit 0x1 is set, whatever the value of akId.
         */
        boolean hasAkId();

        java.lang.String getAkId();

        ByteString
            getAkIdBytes();

        /**
         * True only when bit 0x2 is set.
         */
        boolean hasAkSecret();

        /**
         * <code>optional string akSecret = 2;</code>
         */
        java.lang.String getAkSecret();
        /**
         * <code>optional string akSecret = 2;</code>
         */
        ByteString
            getAkSecretBytes();

        /**
         * <code>optional string expirationTime = 3;</code>
         */
        boolean hasExpirationTime();
        /**
         * <code>optional string expirationTime = 3;</code>
         */
        java.lang.String getExpirationTime();
        /**
         * <code>optional string expirationTime = 3;</code>
         */
        ByteString
            getExpirationTimeBytes();

        /**
         * <code>optional string token = 4;</code>
         */
        boolean hasToken();
        /**
         * <code>optional string token = 4;</code>
         */
        java.lang.String getToken();
        /**
         * <code>optional string token = 4;</code>
         */
        ByteString
            getTokenBytes();
    }
    
    /**
     * Immutable response message with four optional strings. expirationTime is carried as plain
     * text; nothing here parses or validates it as a time.
     */
    public static final class GetStsTokenRes extends
        GeneratedMessage
        implements GetStsTokenResOrBuilder {

        /**
         * Values and bits are assigned afterwards by Builder.buildPartial; only unknown fields
         * come from the builder here.
         */
        private GetStsTokenRes(GeneratedMessage.Builder<?> builder) {
          super(builder);
          this.unknownFields = builder.getUnknownFields();
        }

        private GetStsTokenRes(boolean noInit) {
          this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        /**
         * Shared instance with all four fields empty and no bits set, used by the clear methods
         * and the merge identity check.
         */
        private static final GetStsTokenRes defaultInstance;

        public static GetStsTokenRes getDefaultInstance() {
          return defaultInstance;
        }

        public GetStsTokenRes getDefaultInstanceForType() {
          return defaultInstance;
        }

        private final UnknownFieldSet unknownFields;
        @Override
        public final UnknownFieldSet getUnknownFields() {
          return this.unknownFields;
        }

        /**
         * Reads fields 1 to 4 into raw ByteString values with their presence bits, keeps unknown
         * tags, and lets a later duplicate of a field replace the earlier one.
         */
        private GetStsTokenRes(com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input, com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
          initFields();
          int mutable_bitField0_ = 0;
          UnknownFieldSet.Builder unknownFields =
              UnknownFieldSet.newBuilder();
          try {
            boolean done = false;
            while (!done) {
              // A tag of 0 signals end of input.
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                // Field 1 (akId): (1 << 3) | 2 = 10, bit 0x1.
                case 10: {
                  bitField0_ |= 0x00000001;
                  akId_ = input.readBytes();
                  break;
                }
                // Field 2 (akSecret): (2 << 3) | 2 = 18, bit 0x2.
                case 18: {
                  bitField0_ |= 0x00000002;
                  akSecret_ = input.readBytes();
                  break;
                }
                // Field 3 (expirationTime): (3 << 3) | 2 = 26, bit 0x4.
                case 26: {
                  bitField0_ |= 0x00000004;
                  expirationTime_ = input.readBytes();
                  break;
                }
              
                // Field 4 (token): (4 << 3) | 2 = 34, bit 0x8.
                case 34: {
                  bitField0_ |= 0x00000008;
                  token_ = input.readBytes();
                  break;
                }

                // Other tags are copied into the unknown-field set; an end-group tag stops the
                // loop.
                default: {
                  if (!parseUnknownField(input, unknownFields,
                                         extensionRegistry, tag)) {
                    done = true;
                  }
                  break;
                }
              }
            }
          } catch (InvalidProtocolBufferException e) {
            // Partial results travel with the exception for Builder.mergeFrom to merge.
            throw e.setUnfinishedMessage(this);
          } catch (java.io.IOException e) {
            throw new InvalidProtocolBufferException(
                e.getMessage()).setUnfinishedMessage(this);
          } finally {
            // Always runs, so a partial message still gets an immutable unknown-field set.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
          }
        }
        public static final Descriptors.Descriptor getDescriptor() {
          return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_GetStsTokenRes_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
          return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_GetStsTokenRes_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                  GetStsTokenRes.class, GetStsTokenRes.Builder.class);
        }

        /**
         * Every parse entry point of this class delegates to this parser.
         */
        public static Parser<GetStsTokenRes> PARSER =
            new AbstractParser<GetStsTokenRes>() {
          public GetStsTokenRes parsePartialFrom(
              com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
              com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
            return new GetStsTokenRes(input, extensionRegistry);
          }
        };

        @Override
        public Parser<GetStsTokenRes> getParserForType() {
          return PARSER;
        }

        /**
         * Presence bits 0x1 akId, 0x2 akSecret, 0x4 expirationTime, 0x8 token; a response with
         * only token set holds 0x8.
         */
        private int bitField0_;
        public static final int AKID_FIELD_NUMBER = 1;
        /**
         * String or ByteString, converted lazily and cached by the getters.
         */
        private java.lang.Object akId_;
        /**
         * <code>optional string akId = 1;</code>
         */
        public boolean hasAkId() {
          return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * <code>optional string akId = 1;</code>
         */
        public java.lang.String getAkId() {
          java.lang.Object ref = akId_;
          if (ref instanceof java.lang.String) {
            return (java.lang.String) ref;
          } else {
            ByteString bs = 
                (ByteString) ref;
            java.lang.String s = bs.toStringUtf8();
            // Valid UTF-8 is cached as a String; invalid bytes stay raw so writeTo emits them
            // unchanged.
            if (bs.isValidUtf8()) {
              akId_ = s;
            }
            return s;
          }
        }
        /**
         * <code>optional string akId = 1;</code>
         */
        public ByteString
            getAkIdBytes() {
          java.lang.Object ref = akId_;
          if (ref instanceof java.lang.String) {
            ByteString
                b = ByteString.copyFromUtf8(
                    (java.lang.String) ref);
            akId_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        public static final int AKSECRET_FIELD_NUMBER = 2;
        private java.lang.Object akSecret_;
        /**
         * <code>optional string akSecret = 2;</code>
         */
        public boolean hasAkSecret() {
          return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        /**
         * <code>optional string akSecret = 2;</code>
         */
        public java.lang.String getAkSecret() {
          // Returns the cached String, or decodes the raw bytes and caches the result only when
          // they are valid.
          java.lang.Object ref = akSecret_;
          if (ref instanceof java.lang.String) {
            return (java.lang.String) ref;
          } else {
            ByteString bs = 
                (ByteString) ref;
            java.lang.String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              akSecret_ = s;
            }
            return s;
          }
        }
        /**
         * <code>optional string akSecret = 2;</code>
         */
        public ByteString
            getAkSecretBytes() {
          java.lang.Object ref = akSecret_;
          if (ref instanceof java.lang.String) {
            ByteString
                b = ByteString.copyFromUtf8(
                    (java.lang.String) ref);
            akSecret_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        public static final int EXPIRATIONTIME_FIELD_NUMBER = 3;
        /**
         * Stored like the other fields; no time format is applied.
         */
        private java.lang.Object expirationTime_;
        /**
         * <code>optional string expirationTime = 3;</code>
         */
        public boolean hasExpirationTime() {
          return ((bitField0_ & 0x00000004) == 0x00000004);
        }
        /**
         * <code>optional string expirationTime = 3;</code>
         */
        public java.lang.String getExpirationTime() {
          java.lang.Object ref = expirationTime_;
          if (ref instanceof java.lang.String) {
            return (java.lang.String) ref;
          } else {
            ByteString bs = 
                (ByteString) ref;
            java.lang.String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              expirationTime_ = s;
            }
            return s;
          }
        }
        /**
         * <code>optional string expirationTime = 3;</code>
         */
        public ByteString
            getExpirationTimeBytes() {
          java.lang.Object ref = expirationTime_;
          if (ref instanceof java.lang.String) {
            ByteString
                b = ByteString.copyFromUtf8(
                    (java.lang.String) ref);
            expirationTime_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        /**
         * Field number 4 in this message, tied to the last of the four presence bits.
         */
        public static final int TOKEN_FIELD_NUMBER = 4;
        private java.lang.Object token_;
        /**
         * <code>optional string token = 4;</code>
         */
        public boolean hasToken() {
          return ((bitField0_ & 0x00000008) == 0x00000008);
        }
        /**
         * <code>optional string token = 4;</code>
         */
        public java.lang.String getToken() {
          java.lang.Object ref = token_;
          if (ref instanceof java.lang.String) {
            return (java.lang.String) ref;
          } else {
            ByteString bs = 
                (ByteString) ref;
            java.lang.String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              token_ = s;
            }
            return s;
          }
        }
        /**
         * <code>optional string token = 4;</code>
         */
        public ByteString
            getTokenBytes() {
          java.lang.Object ref = token_;
          if (ref instanceof java.lang.String) {
            ByteString
                b = ByteString.copyFromUtf8(
                    (java.lang.String) ref);
            token_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        /**
         * Defaults for all four fields are empty strings.
         */
        private void initFields() {
          akId_ = "";
          akSecret_ = "";
          expirationTime_ = "";
          token_= "";
        }
        private byte memoizedIsInitialized = -1;
        /**
         * No required fields, so the cached result becomes 1 on the first call.
         */
        public final boolean isInitialized() {
          byte isInitialized = memoizedIsInitialized;
          if (isInitialized != -1) return isInitialized == 1;

          memoizedIsInitialized = 1;
          return true;
        }

        public void writeTo(com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream output)
                            throws java.io.IOException {
          // Fills the size cache; the value itself is not used by writeTo.
          getSerializedSize();
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeBytes(1, getAkIdBytes());
          }
          if (((bitField0_ & 0x00000002) == 0x00000002)) {
            output.writeBytes(2, getAkSecretBytes());
          }
          if (((bitField0_ & 0x00000004) == 0x00000004)) {
            output.writeBytes(3, getExpirationTimeBytes());
          }
          // token is written last among known fields, just before unknown fields.
          if (((bitField0_ & 0x00000008) == 0x00000008)) {
              output.writeBytes(4, getTokenBytes());
            }
          getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;
        /**
         * Computes the size once and caches it. With akId of 4 bytes and token of 10 bytes, and
         * the other two unset: (1 + 1 + 4) + (1 + 1 + 10) = 18.
         */
        public int getSerializedSize() {
          int size = memoizedSerializedSize;
          if (size != -1) return size;

          size = 0;
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
              .computeBytesSize(1, getAkIdBytes());
          }
          if (((bitField0_ & 0x00000002) == 0x00000002)) {
              size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
                .computeBytesSize(2, getAkSecretBytes());
            }
          if (((bitField0_ & 0x00000004) == 0x00000004)) {
            size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
              .computeBytesSize(3, getExpirationTimeBytes());
          }
          if (((bitField0_ & 0x00000008) == 0x00000008)) {
              size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
                .computeBytesSize(4, getTokenBytes());
            }
          // Unknown fields are added so the sum matches writeTo's output.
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

        public static GetStsTokenRes parseFrom(
            com.aliyun.odps.cupid.com.google.protobuf.ByteString data)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data);
        }
        public static GetStsTokenRes parseFrom(
            com.aliyun.odps.cupid.com.google.protobuf.ByteString data,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data, extensionRegistry);
        }
        public static GetStsTokenRes parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data);
        }
        public static GetStsTokenRes parseFrom(
            byte[] data,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data, extensionRegistry);
        }
        public static GetStsTokenRes parseFrom(java.io.InputStream input)
            throws java.io.IOException {
          return PARSER.parseFrom(input);
        }
        public static GetStsTokenRes parseFrom(
            java.io.InputStream input,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          return PARSER.parseFrom(input, extensionRegistry);
        }
        /**
         * Reads a varint length and then one message of that length; returns null at end of
         * stream.
         */
        public static GetStsTokenRes parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
          return PARSER.parseDelimitedFrom(input);
        }
        public static GetStsTokenRes parseDelimitedFrom(
            java.io.InputStream input,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        public static GetStsTokenRes parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
          return PARSER.parseFrom(input);
        }
        public static GetStsTokenRes parseFrom(
            CodedInputStream input,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Fresh Builder with every field empty and unset.
         */
        public static Builder newBuilder() { return Builder.create(); }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Copies only the prototype's set fields, plus its unknown fields, into the new Builder.
         */
        public static Builder newBuilder(GetStsTokenRes prototype) {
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
         * Protobuf type {@code alsario.odps.cupid.protocol.GetStsTokenRes}
         */
        public static final class Builder extends
            GeneratedMessage.Builder<Builder>
           implements GetStsTokenResOrBuilder {
          public static final Descriptors.Descriptor getDescriptor() {
            return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_GetStsTokenRes_descriptor;
          }

          protected FieldAccessorTable internalGetFieldAccessorTable() {
            return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_GetStsTokenRes_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    GetStsTokenRes.class, GetStsTokenRes.Builder.class);
          }

          // Construct using GetStsTokenRes.newBuilder()
          private Builder() {
            maybeForceBuilderInitialization();
          }

          private Builder(
              BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
          }
          private void maybeForceBuilderInitialization() {
            if (GeneratedMessage.alwaysUseFieldBuilders) {
            }
          }
          private static Builder create() {
            return new Builder();
          }

          /**
           * Empties all four fields and clears bits 0x1 to 0x8.
           */
          public Builder clear() {
            super.clear();
            akId_ = "";
            bitField0_ = (bitField0_ & ~0x00000001);
            akSecret_ = "";
            bitField0_ = (bitField0_ & ~0x00000002);
            expirationTime_ = "";
            bitField0_ = (bitField0_ & ~0x00000004);
            token_ = "";
            bitField0_ = (bitField0_ & ~0x00000008);
            return this;
          }

          public Builder clone() {
            return create().mergeFrom(buildPartial());
          }

          public Descriptors.Descriptor getDescriptorForType() {
            return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_GetStsTokenRes_descriptor;
          }

          public GetStsTokenRes getDefaultInstanceForType() {
            return GetStsTokenRes.getDefaultInstance();
          }

          /**
           * Never throws here, since no field is required.
           */
          public GetStsTokenRes build() {
            GetStsTokenRes result = buildPartial();
            if (!result.isInitialized()) {
              throw newUninitializedMessageException(result);
            }
            return result;
          }

          /**
           * Copies the four value references and the set bits into a new immutable message.
           */
          public GetStsTokenRes buildPartial() {
            GetStsTokenRes result = new GetStsTokenRes(this);
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
              to_bitField0_ |= 0x00000001;
            }
            result.akId_ = akId_;
            if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
              to_bitField0_ |= 0x00000002;
            }
            result.akSecret_ = akSecret_;
            if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
              to_bitField0_ |= 0x00000004;
            }
            result.expirationTime_ = expirationTime_;
            if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
              to_bitField0_ |= 0x00000008;
            }
            result.token_ = token_;
            // A Builder with akId, akSecret and token set yields 0x1 | 0x2 | 0x8 = 0xB.
            result.bitField0_ = to_bitField0_;
            onBuilt();
            return result;
          }

          public Builder mergeFrom(Message other) {
            if (other instanceof GetStsTokenRes) {
              return mergeFrom((GetStsTokenRes)other);
            } else {
              super.mergeFrom(other);
              return this;
            }
          }

          /**
           * Each set field of other overwrites the Builder's value; unset fields of other leave
           * the Builder's values in place.
           */
          public Builder mergeFrom(GetStsTokenRes other) {
            // Skips the shared default instance by identity, since it has nothing set.
            if (other == GetStsTokenRes.getDefaultInstance()) return this;
            if (other.hasAkId()) {
              bitField0_ |= 0x00000001;
              akId_ = other.akId_;
              onChanged();
            }
            if (other.hasAkSecret()) {
              bitField0_ |= 0x00000002;
              akSecret_ = other.akSecret_;
              onChanged();
            }
            if (other.hasExpirationTime()) {
              bitField0_ |= 0x00000004;
              expirationTime_ = other.expirationTime_;
              onChanged();
            }
            if (other.hasToken()) {
              bitField0_ |= 0x00000008;
              token_ = other.token_;
              onChanged();
            }
            this.mergeUnknownFields(other.getUnknownFields());
            return this;
          }

          public final boolean isInitialized() {
            return true;
          }

          /**
           * Parses from a stream and merges; on failure, what was read is merged before the
           * exception continues.
           */
          public Builder mergeFrom(
              com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
              com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
              throws java.io.IOException {
            GetStsTokenRes parsedMessage = null;
            try {
              parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
              // The cast is to this message type because the stream constructor attaches a partial
              // instance of it.
              parsedMessage = (GetStsTokenRes) e.getUnfinishedMessage();
              throw e;
            } finally {
              if (parsedMessage != null) {
                mergeFrom(parsedMessage);
              }
            }
            return this;
          }
          /**
           * Same bit layout as the message: 0x1 to 0x8 for fields 1 to 4.
           */
          private int bitField0_;

          private java.lang.Object akId_ = "";
          /**
           * <code>optional string akId = 1;</code>
           */
          public boolean hasAkId() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
          }
          /**
           * <code>optional string akId = 1;</code>
           */
          public java.lang.String getAkId() {
            java.lang.Object ref = akId_;
            // Decodes and caches the String without checking UTF-8 validity.
            if (!(ref instanceof java.lang.String)) {
              java.lang.String s = ((ByteString) ref)
                  .toStringUtf8();
              akId_ = s;
              return s;
            } else {
              return (java.lang.String) ref;
            }
          }
          /**
           * <code>optional string akId = 1;</code>
           */
          public ByteString
              getAkIdBytes() {
            java.lang.Object ref = akId_;
            if (ref instanceof String) {
              ByteString b = 
                  ByteString.copyFromUtf8(
                      (java.lang.String) ref);
              akId_ = b;
              return b;
            } else {
              return (ByteString) ref;
            }
          }
          /**
           * <code>optional string akId = 1;</code>
           */
          public Builder setAkId(
              java.lang.String value) {
            // Null is rejected; an empty string is accepted and marks akId present.
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            akId_ = value;
            onChanged();
            return this;
          }
          /**
           * <code>optional string akId = 1;</code>
           */
          public Builder clearAkId() {
            // Clears bit 0x1 and resets akId to the default instance's empty string.
            bitField0_ = (bitField0_ & ~0x00000001);
            akId_ = getDefaultInstance().getAkId();
            onChanged();
            return this;
          }
          /**
           * <code>optional string akId = 1;</code>
           */
          public Builder setAkIdBytes(
              ByteString value) {
            // Raw bytes are stored as given and written out unchanged.
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            akId_ = value;
            onChanged();
            return this;
          }

          private java.lang.Object akSecret_ = "";
          /**
           * <code>optional string akSecret = 2;</code>
           */
          public boolean hasAkSecret() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
          }
          /**
           * <code>optional string akSecret = 2;</code>
           */
          public java.lang.String getAkSecret() {
            java.lang.Object ref = akSecret_;
            // Bytes set through setAkSecretBytes are decoded here and replaced by the String.
            if (!(ref instanceof java.lang.String)) {
              java.lang.String s = ((ByteString) ref)
                  .toStringUtf8();
              akSecret_ = s;
              return s;
            } else {
              return (java.lang.String) ref;
            }
          }
          /**
           * <code>optional string akSecret = 2;</code>
           */
          public ByteString
              getAkSecretBytes() {
            java.lang.Object ref = akSecret_;
            if (ref instanceof String) {
              ByteString b = 
                  ByteString.copyFromUtf8(
                      (java.lang.String) ref);
              akSecret_ = b;
              return b;
            } else {
              return (ByteString) ref;
            }
          }
          /**
           * <code>optional string akSecret = 2;</code>
           */
          public Builder setAkSecret(
              java.lang.String value) {
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            akSecret_ = value;
            onChanged();
            return this;
          }
          /**
           * <code>optional string akSecret = 2;</code>
           */
          public Builder clearAkSecret() {
            // Clears bit 0x2 so akSecret is left out of writeTo.
            bitField0_ = (bitField0_ & ~0x00000002);
            akSecret_ = getDefaultInstance().getAkSecret();
            onChanged();
            return this;
          }
          /**
           * <code>optional string akSecret = 2;</code>
           */
          public Builder setAkSecretBytes(
              ByteString value) {
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            akSecret_ = value;
            onChanged();
            return this;
          }

          private java.lang.Object expirationTime_ = "";
          /**
           * <code>optional string expirationTime = 3;</code>
           */
          public boolean hasExpirationTime() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
          }
          /**
           * <code>optional string expirationTime = 3;</code>
           */
          public java.lang.String getExpirationTime() {
            java.lang.Object ref = expirationTime_;
            // Decodes and caches; the text is not checked as a time value.
            if (!(ref instanceof java.lang.String)) {
              java.lang.String s = ((ByteString) ref)
                  .toStringUtf8();
              expirationTime_ = s;
              return s;
            } else {
              return (java.lang.String) ref;
            }
          }
          /**
           * <code>optional string expirationTime = 3;</code>
           */
          public ByteString
              getExpirationTimeBytes() {
            java.lang.Object ref = expirationTime_;
            if (ref instanceof String) {
              ByteString b = 
                  ByteString.copyFromUtf8(
                      (java.lang.String) ref);
              expirationTime_ = b;
              return b;
            } else {
              return (ByteString) ref;
            }
          }
          /**
           * <code>optional string expirationTime = 3;</code>
           */
          public Builder setExpirationTime(
              java.lang.String value) {
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000004;
            expirationTime_ = value;
            onChanged();
            return this;
          }
          /**
           * <code>optional string expirationTime = 3;</code>
           */
          public Builder clearExpirationTime() {
            // Resets to the empty string with bit 0x4 cleared.
            bitField0_ = (bitField0_ & ~0x00000004);
            expirationTime_ = getDefaultInstance().getExpirationTime();
            onChanged();
            return this;
          }
          /**
           * <code>optional string expirationTime = 3;</code>
           */
          public Builder setExpirationTimeBytes(
              ByteString value) {
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000004;
            expirationTime_ = value;
            onChanged();
            return this;
          }

          private java.lang.Object token_ = "";
          /**
           * <code>optional string token = 4;</code>
           */
          public boolean hasToken() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
          }
          /**
           * <code>optional string token = 4;</code>
           */
          public java.lang.String getToken() {
            java.lang.Object ref = token_;
            // Decodes token bytes and caches the String.
            if (!(ref instanceof java.lang.String)) {
              java.lang.String s = ((ByteString) ref)
                  .toStringUtf8();
              token_ = s;
              return s;
            } else {
              return (java.lang.String) ref;
            }
          }
          /**
           * <code>optional string token = 4;</code>
           */
          public ByteString
              getTokenBytes() {
            java.lang.Object ref = token_;
            if (ref instanceof String) {
              ByteString b = 
                  ByteString.copyFromUtf8(
                      (java.lang.String) ref);
              token_ = b;
              return b;
            } else {
              return (ByteString) ref;
            }
          }
          /**
           * <code>optional string token = 4;</code>
           */
          public Builder setToken(
              java.lang.String value) {
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000008;
            token_ = value;
            onChanged();
            return this;
          }
          /**
           * <code>optional string token = 4;</code>
           */
          public Builder clearToken() {
            // Clears bit 0x8 and resets token to empty.
            bitField0_ = (bitField0_ & ~0x00000008);
            token_ = getDefaultInstance().getToken();
            onChanged();
            return this;
          }
          /**
           * <code>optional string token = 4;</code>
           */
          public Builder setTokenBytes(
              ByteString value) {
            // Null is rejected before any state changes.
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000008;
            token_ = value;
            onChanged();
            return this;
          }

          // @@protoc_insertion_point(builder_scope:alsario.odps.cupid.protocol.GetStsTokenRes)
        }

        static {
          // Builds the default instance once; initFields replaces the null fields left by the
          // noInit constructor.
          defaultInstance = new GetStsTokenRes(true);
          defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:alsario.odps.cupid.protocol.GetStsTokenRes)
    }
    
    /**
     * Read-only view shared by SetStsTokenWhiteList and its Builder: instanceId as field 1 and
     * stsTokenList as field 2.
     */
    public interface SetStsTokenWhiteListOrBuilder extends
        // @@protoc_insertion_point(interface_extends:alsario.odps.cupid.protocol.SetStsTokenWhiteList)
        MessageOrBuilder {

        /**
         * <code>optional string instanceId = 1;</code>
         */
        boolean hasInstanceId();

        /**
         * <code>optional string instanceId = 1;</code>
         */
        java.lang.String getInstanceId();

        /**
         * <code>optional string instanceId = 1;</code>
         */
        ByteString
            getInstanceIdBytes();

        /**
         * <code>optional string stsTokenList = 2;</code>
         */
        boolean hasStsTokenList();
        
        /**
         * <code>optional string stsTokenList = 2;</code>
         */
        java.lang.String getStsTokenList();
        
        /**
         * <code>optional string stsTokenList = 2;</code>
         */
        ByteString
            getStsTokenListBytes();
    }
    
    /**
     * Immutable message with two optional strings. stsTokenList is one string; this code never
     * splits it into items.
     */
    public static final class SetStsTokenWhiteList extends
        GeneratedMessage
        implements SetStsTokenWhiteListOrBuilder {

        // Use SetStsTokenWhiteList.newBuilder() to construct.
        private SetStsTokenWhiteList(GeneratedMessage.Builder<?> builder) {
          super(builder);
          this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Default-instance constructor; fields stay null until initFields runs in the static
         * block.
         */
        private SetStsTokenWhiteList(boolean noInit) {
          this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        private static final SetStsTokenWhiteList defaultInstance;

        public static SetStsTokenWhiteList getDefaultInstance() {
          return defaultInstance;
        }

        public SetStsTokenWhiteList getDefaultInstanceForType() {
          return defaultInstance;
        }

        private final UnknownFieldSet unknownFields;
        @Override
        public final UnknownFieldSet getUnknownFields() {
          return this.unknownFields;
        }

        /**
         * Reads fields 1 and 2 as raw bytes with their presence bits; a repeated field keeps its
         * last value and any other tag is kept as unknown.
         */
        private SetStsTokenWhiteList(com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input, com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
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
                // Field 1 (instanceId): (1 << 3) | 2 = 10, bit 0x1.
                case 10: {
                  bitField0_ |= 0x00000001;
                  instanceId_ = input.readBytes();
                  break;
                }
                // Field 2 (stsTokenList): (2 << 3) | 2 = 18, bit 0x2. Tags 26 and 34 are not known
                // here and go to the default case.
                case 18: {
                  bitField0_ |= 0x00000002;
                  stsTokenList_ = input.readBytes();
                  break;
                }
                           
                // Unknown tags are preserved; an end-group tag ends parsing.
                default: {
                  if (!parseUnknownField(input, unknownFields,
                                         extensionRegistry, tag)) {
                    done = true;
                  }
                  break;
                }
              }
            }
          } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(this);
          } catch (java.io.IOException e) {
            throw new InvalidProtocolBufferException(
                e.getMessage()).setUnfinishedMessage(this);
          } finally {
            // Runs on every exit so the unknown-field set is always built, even for a partial
            // message.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
          }
        }
        public static final Descriptors.Descriptor getDescriptor() {
          return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_SetStsTokenWhiteList_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
          return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_SetStsTokenWhiteList_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                  SetStsTokenWhiteList.class, SetStsTokenWhiteList.Builder.class);
        }

        /**
         * Parser behind every static parse method of this class.
         */
        public static Parser<SetStsTokenWhiteList> PARSER =
            new AbstractParser<SetStsTokenWhiteList>() {
          public SetStsTokenWhiteList parsePartialFrom(
              com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
              com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
            return new SetStsTokenWhiteList(input, extensionRegistry);
          }
        };

        @Override
        public Parser<SetStsTokenWhiteList> getParserForType() {
          return PARSER;
        }

        /**
         * Two presence bits, 0x1 instanceId and 0x2 stsTokenList, so the value ranges over 0 to
         * 0x3.
         */
        private int bitField0_;
        public static final int INSTANCEID_FIELD_NUMBER = 1;
        private java.lang.Object instanceId_;
        /**
         * <code>optional string instanceId = 1;</code>
         */
        public boolean hasInstanceId() {
          return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        /**
         * <code>optional string instanceId = 1;</code>
         */
        public java.lang.String getInstanceId() {
          java.lang.Object ref = instanceId_;
          if (ref instanceof java.lang.String) {
            return (java.lang.String) ref;
          } else {
            ByteString bs = 
                (ByteString) ref;
            java.lang.String s = bs.toStringUtf8();
            // Only valid UTF-8 replaces the bytes with the decoded String.
            if (bs.isValidUtf8()) {
              instanceId_ = s;
            }
            return s;
          }
        }
        /**
         * <code>optional string instanceId = 1;</code>
         */
        public ByteString
            getInstanceIdBytes() {
          java.lang.Object ref = instanceId_;
          if (ref instanceof java.lang.String) {
            ByteString
                b = ByteString.copyFromUtf8(
                    (java.lang.String) ref);
            instanceId_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        /**
         * Field 2 of this message; its value can be any length, and a value of 200 bytes needs a
         * two-byte length prefix.
         */
        public static final int STSTOKENLIST_FIELD_NUMBER = 2;
        private java.lang.Object stsTokenList_;
        /**
         * <code>optional string stsTokenList = 2;</code>
         */
        public boolean hasStsTokenList() {
          return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        
        /**
         * <code>optional string stsTokenList = 2;</code>
         */
        public java.lang.String getStsTokenList() {
          // Returns the String form, decoding the bytes on demand and caching only valid text.
          java.lang.Object ref = stsTokenList_;
          if (ref instanceof java.lang.String) {
            return (java.lang.String) ref;
          } else {
            ByteString bs = 
                (ByteString) ref;
            java.lang.String s = bs.toStringUtf8();
            if (bs.isValidUtf8()) {
              stsTokenList_ = s;
            }
            return s;
          }
        }
        /**
         * <code>optional string stsTokenList = 2;</code>
         */
        public ByteString
            getStsTokenListBytes() {
          java.lang.Object ref = stsTokenList_;
          // Encodes a String once to bytes and caches them for writing.
          if (ref instanceof java.lang.String) {
            ByteString
                b = ByteString.copyFromUtf8(
                    (java.lang.String) ref);
            stsTokenList_ = b;
            return b;
          } else {
            return (ByteString) ref;
          }
        }

        /**
         * Both fields default to the empty string.
         */
        private void initFields() {
          instanceId_ = "";
          stsTokenList_ = "";
        }
        private byte memoizedIsInitialized = -1;
        /**
         * No required fields, so this caches and returns true.
         */
        public final boolean isInitialized() {
          byte isInitialized = memoizedIsInitialized;
          if (isInitialized != -1) return isInitialized == 1;

          memoizedIsInitialized = 1;
          return true;
        }

        public void writeTo(com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream output)
                            throws java.io.IOException {
          // Fills the size cache, writes instanceId then stsTokenList when their bits are set,
          // then unknown fields.
          getSerializedSize();
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeBytes(1, getInstanceIdBytes());
          }
          if (((bitField0_ & 0x00000002) == 0x00000002)) {
            output.writeBytes(2, getStsTokenListBytes());
          }
          getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;
        /**
         * Sums tag, length and bytes for each set field. An explicitly set empty stsTokenList
         * still costs 2 bytes, 1 tag + 1 zero length; with an instanceId of 3 bytes the total is 5
         * + 2 = 7.
         */
        public int getSerializedSize() {
          int size = memoizedSerializedSize;
          if (size != -1) return size;

          size = 0;
          if (((bitField0_ & 0x00000001) == 0x00000001)) {
            size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
              .computeBytesSize(1, getInstanceIdBytes());
          }
          // Bit 0x2 decides whether stsTokenList counts, not whether its value is empty.
          if (((bitField0_ & 0x00000002) == 0x00000002)) {
            size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
              .computeBytesSize(2, getStsTokenListBytes());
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

        public static SetStsTokenWhiteList parseFrom(
            com.aliyun.odps.cupid.com.google.protobuf.ByteString data)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data);
        }
        public static SetStsTokenWhiteList parseFrom(
            com.aliyun.odps.cupid.com.google.protobuf.ByteString data,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data, extensionRegistry);
        }
        public static SetStsTokenWhiteList parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data);
        }
        public static SetStsTokenWhiteList parseFrom(
            byte[] data,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data, extensionRegistry);
        }
        public static SetStsTokenWhiteList parseFrom(java.io.InputStream input)
            throws java.io.IOException {
          return PARSER.parseFrom(input);
        }
        public static SetStsTokenWhiteList parseFrom(
            java.io.InputStream input,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          return PARSER.parseFrom(input, extensionRegistry);
        }
        /**
         * Length-prefixed read; null when the stream is already exhausted.
         */
        public static SetStsTokenWhiteList parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
          return PARSER.parseDelimitedFrom(input);
        }
        public static SetStsTokenWhiteList parseDelimitedFrom(
            java.io.InputStream input,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }
        public static SetStsTokenWhiteList parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
          return PARSER.parseFrom(input);
        }
        public static SetStsTokenWhiteList parseFrom(
            CodedInputStream input,
            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() { return Builder.create(); }
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * New Builder carrying only the prototype's set fields and its unknown fields.
         */
        public static Builder newBuilder(SetStsTokenWhiteList prototype) {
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
         * Protobuf type {@code alsario.odps.cupid.protocol.SetStsTokenWhiteList}
         */
        public static final class Builder extends
            GeneratedMessage.Builder<Builder>
           implements SetStsTokenWhiteListOrBuilder {
          public static final Descriptors.Descriptor getDescriptor() {
            return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_SetStsTokenWhiteList_descriptor;
          }

          protected FieldAccessorTable internalGetFieldAccessorTable() {
            return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_SetStsTokenWhiteList_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    SetStsTokenWhiteList.class, SetStsTokenWhiteList.Builder.class);
          }

          // Construct using SetStsTokenWhiteList.newBuilder()
          private Builder() {
            maybeForceBuilderInitialization();
          }

          private Builder(
              BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
          }
          private void maybeForceBuilderInitialization() {
            if (GeneratedMessage.alwaysUseFieldBuilders) {
            }
          }
          private static Builder create() {
            return new Builder();
          }

          /**
           * Empties both fields and clears bits 0x1 and 0x2 after the superclass clears unknown
           * fields.
           */
          public Builder clear() {
            super.clear();
            instanceId_ = "";
            bitField0_ = (bitField0_ & ~0x00000001);
            stsTokenList_ = "";
            bitField0_ = (bitField0_ & ~0x00000002);
            return this;
          }

          /**
           * Independent copy: later setters on either Builder leave the other as it was.
           */
          public Builder clone() {
            return create().mergeFrom(buildPartial());
          }

          public Descriptors.Descriptor getDescriptorForType() {
            return StsTokenInfoProtos.internal_static_alsario_odps_cupid_protocol_SetStsTokenWhiteList_descriptor;
          }

          public SetStsTokenWhiteList getDefaultInstanceForType() {
            return SetStsTokenWhiteList.getDefaultInstance();
          }

          /**
           * Never throws here because no field is required.
           */
          public SetStsTokenWhiteList build() {
            SetStsTokenWhiteList result = buildPartial();
            if (!result.isInitialized()) {
              throw newUninitializedMessageException(result);
            }
            return result;
          }

          /**
           * Copies both value references and the set bits into a new message.
           */
          public SetStsTokenWhiteList buildPartial() {
            SetStsTokenWhiteList result = new SetStsTokenWhiteList(this);
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
              to_bitField0_ |= 0x00000001;
            }
            result.instanceId_ = instanceId_;
            if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
              to_bitField0_ |= 0x00000002;
            }
            result.stsTokenList_ = stsTokenList_;
            // A Builder with only stsTokenList set gives the message bitField0_ = 0x2.
            result.bitField0_ = to_bitField0_;
            onBuilt();
            return result;
          }

          public Builder mergeFrom(Message other) {
            if (other instanceof SetStsTokenWhiteList) {
              return mergeFrom((SetStsTokenWhiteList)other);
            } else {
              super.mergeFrom(other);
              return this;
            }
          }

          /**
           * Set fields of other overwrite, unset ones are ignored; the default instance is skipped
           * by identity.
           */
          public Builder mergeFrom(SetStsTokenWhiteList other) {
            if (other == SetStsTokenWhiteList.getDefaultInstance()) return this;
            if (other.hasInstanceId()) {
              bitField0_ |= 0x00000001;
              instanceId_ = other.instanceId_;
              onChanged();
            }
            if (other.hasStsTokenList()) {
              bitField0_ |= 0x00000002;
              stsTokenList_ = other.stsTokenList_;
              onChanged();
            }
            // Unknown fields from other are merged so they reach the built message.
            this.mergeUnknownFields(other.getUnknownFields());
            return this;
          }

          public final boolean isInitialized() {
            return true;
          }

          /**
           * Parses from a stream and merges set fields; partial data is merged before a parse
           * error propagates.
           */
          public Builder mergeFrom(
              com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
              com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
              throws java.io.IOException {
            SetStsTokenWhiteList parsedMessage = null;
            try {
              parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
              parsedMessage = (SetStsTokenWhiteList) e.getUnfinishedMessage();
              throw e;
            } finally {
              if (parsedMessage != null) {
                mergeFrom(parsedMessage);
              }
            }
            return this;
          }
          /**
           * Builder presence bits: 0x1 instanceId, 0x2 stsTokenList.
           */
          private int bitField0_;

          private java.lang.Object instanceId_ = "";
          /**
           * <code>optional string instanceId = 1;</code>
           */
          public boolean hasInstanceId() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
          }
          /**
           * <code>optional string instanceId = 1;</code>
           */
          public java.lang.String getInstanceId() {
            java.lang.Object ref = instanceId_;
            // Decodes and caches the String with no validity check.
            if (!(ref instanceof java.lang.String)) {
              java.lang.String s = ((ByteString) ref)
                  .toStringUtf8();
              instanceId_ = s;
              return s;
            } else {
              return (java.lang.String) ref;
            }
          }
          /**
           * <code>optional string instanceId = 1;</code>
           */
          public ByteString
              getInstanceIdBytes() {
            java.lang.Object ref = instanceId_;
            if (ref instanceof String) {
              ByteString b = 
                  ByteString.copyFromUtf8(
                      (java.lang.String) ref);
              instanceId_ = b;
              return b;
            } else {
              return (ByteString) ref;
            }
          }
          /**
           * <code>optional string instanceId = 1;</code>
           */
          public Builder setInstanceId(
              java.lang.String value) {
            // Rejects null; an empty string still sets the presence bit.
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            instanceId_ = value;
            onChanged();
            return this;
          }
          /**
           * <code>optional string instanceId = 1;</code>
           */
          public Builder clearInstanceId() {
            // Clears bit 0x1 and resets to the default instance's empty value.
            bitField0_ = (bitField0_ & ~0x00000001);
            instanceId_ = getDefaultInstance().getInstanceId();
            onChanged();
            return this;
          }
          /**
           * <code>optional string instanceId = 1;</code>
           */
          public Builder setInstanceIdBytes(
              ByteString value) {
            // Stores bytes unchecked; they are written as given.
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            instanceId_ = value;
            onChanged();
            return this;
          }

          private java.lang.Object stsTokenList_ = "";
          /**
           * <code>optional string stsTokenList = 2;</code>
           */
          public boolean hasStsTokenList() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
          }
          /**
           * <code>optional string stsTokenList = 2;</code>
           */
          public java.lang.String getStsTokenList() {
            java.lang.Object ref = stsTokenList_;
            // Bytes stored by setStsTokenListBytes are decoded and replaced by the String on first
            // read.
            if (!(ref instanceof java.lang.String)) {
              java.lang.String s = ((ByteString) ref)
                  .toStringUtf8();
              stsTokenList_ = s;
              return s;
            } else {
              return (java.lang.String) ref;
            }
          }
          /**
           * <code>optional string stsTokenList = 2;</code>
           */
          public ByteString
              getStsTokenListBytes() {
            java.lang.Object ref = stsTokenList_;
            if (ref instanceof String) {
              ByteString b = 
                  ByteString.copyFromUtf8(
                      (java.lang.String) ref);
              stsTokenList_ = b;
              return b;
            } else {
              return (ByteString) ref;
            }
          }
          /**
           * <code>optional string stsTokenList = 2;</code>
           */
          public Builder setStsTokenList(
              java.lang.String value) {
            // Null is rejected; any other string, however many entries it holds, is kept as one
            // value.
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            stsTokenList_ = value;
            onChanged();
            return this;
          }
          /**
           * <code>optional string stsTokenList = 2;</code>
           */
          public Builder clearStsTokenList() {
            // Clears bit 0x2 so stsTokenList is omitted from writeTo and getSerializedSize.
            bitField0_ = (bitField0_ & ~0x00000002);
            stsTokenList_ = getDefaultInstance().getStsTokenList();
            onChanged();
            return this;
          }
          /**
           * <code>optional string stsTokenList = 2;</code>
           */
          public Builder setStsTokenListBytes(
              ByteString value) {
            // Rejects null before touching the bit.
            if (value == null) {
              throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            stsTokenList_ = value;
            onChanged();
            return this;
          }

          // @@protoc_insertion_point(builder_scope:alsario.odps.cupid.protocol.SetStsTokenWhiteList)
        }

        static {
          // Creates the shared default and fills its fields with empty strings.
          defaultInstance = new SetStsTokenWhiteList(true);
          defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:alsario.odps.cupid.protocol.SetStsTokenWhiteList)
    }

    /**
     * Descriptor and accessor table for GenerateStsTokenReq; set by the assigner in the static
     * block below and read by that class and its Builder.
     */
    private static Descriptors.Descriptor
      internal_static_alsario_odps_cupid_protocol_GenerateStsTokenReq_descriptor;
    private static
      GeneratedMessage.FieldAccessorTable internal_static_alsario_odps_cupid_protocol_GenerateStsTokenReq_fieldAccessorTable;

    /**
     * Same pair for GetStsTokenReq.
     */
    private static Descriptors.Descriptor
      internal_static_alsario_odps_cupid_protocol_GetStsTokenReq_descriptor;
    private static
      GeneratedMessage.FieldAccessorTable internal_static_alsario_odps_cupid_protocol_GetStsTokenReq_fieldAccessorTable;

    /**
     * Same pair for GetStsTokenRes.
     */
    private static Descriptors.Descriptor
      internal_static_alsario_odps_cupid_protocol_GetStsTokenRes_descriptor;
    private static
      GeneratedMessage.FieldAccessorTable internal_static_alsario_odps_cupid_protocol_GetStsTokenRes_fieldAccessorTable;

    /**
     * Same pair for SetStsTokenWhiteList.
     */
    private static Descriptors.Descriptor
      internal_static_alsario_odps_cupid_protocol_SetStsTokenWhiteList_descriptor;
    private static
      GeneratedMessage.FieldAccessorTable internal_static_alsario_odps_cupid_protocol_SetStsTokenWhiteList_fieldAccessorTable;

    /**
     * Returns the file descriptor built by the static initializer, which has run by the time any
     * caller reaches this method.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
      return descriptor;
    }

    /**
     * Assigned inside the assigner callback, before the nested message descriptors are read from
     * it.
     */
    private static Descriptors.FileDescriptor descriptor;
    static {
      // Serialized file descriptor that the protobuf runtime parses; the order of messages in it
      // fixes the indices 0 to 3 used below, and its field numbers must match the tags each
      // parsing constructor switches on.
      String[] descriptorData = {
        "\n\027ststokeninfoparam.proto\022\032apsara.odps.c" +
        "upid.protocol\"`\n\023GenerateStsTokenReq\022\022\n" +
        "\ninstanceId\030\001 \001(\t\022\017\n\007roleArn\030\002 \001(\t\022\024\n\fst" +
        "sTokenType\030\003 \001(\t\022\016\n\006policy\030\004 \001(\t\"G\n\016Get" +
        "StsTokenReq\022\017\n\007roleArn\030\001 \001(\t\022\024\n\fstsToke" +
        "nType\030\002 \001(\t\022\016\n\006policy\030\003 \001(\t\"W\n\016GetStsTok" +
        "enRes\022\014\n\004akId\030\001 \001(\t\022\020\n\010akSecret\030\002 \001(\t\022\026" +
        "\n\016expirationTime\030\003 \001(\t\022\r\n\005token\030\004 \001(\t\"@\n" +
        "\024SetStsTokenWhiteList\022\022\n\ninstanceId\030\001 \001(" +
        "\t\022\024\n\014stsTokenList\030\002 \001(\tB\024B\022StsTokenInfoP" +
        "rotos"
      };
      // Callback the runtime invokes with the parsed root descriptor; it stores the root and
      // derives each message's descriptor and accessor table from it.
      Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = 
        new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          public ExtensionRegistry assignDescriptors(
              Descriptors.FileDescriptor root) {
            // Assigned first because getDescriptor, used on the next lines, returns this field.
            descriptor = root;
            // Index 0 is GenerateStsTokenReq; a different message order in the descriptor data
            // would give each class the wrong descriptor.
            internal_static_alsario_odps_cupid_protocol_GenerateStsTokenReq_descriptor =
              getDescriptor().getMessageTypes().get(0);
            // Names list the fields in field-number order; each is the suffix of accessor names
            // such as getInstanceId and setRoleArn, which reflection looks up.
            internal_static_alsario_odps_cupid_protocol_GenerateStsTokenReq_fieldAccessorTable = new
              GeneratedMessage.FieldAccessorTable(
                internal_static_alsario_odps_cupid_protocol_GenerateStsTokenReq_descriptor,
                new java.lang.String[] { "InstanceId", "RoleArn", "StsTokenType", "Policy", });
            // Index 1 is GetStsTokenReq.
            internal_static_alsario_odps_cupid_protocol_GetStsTokenReq_descriptor =
              getDescriptor().getMessageTypes().get(1);
            // Three names for fields 1 to 3; RoleArn here is field 1, not field 2 as in
            // GenerateStsTokenReq.
            internal_static_alsario_odps_cupid_protocol_GetStsTokenReq_fieldAccessorTable = new
              GeneratedMessage.FieldAccessorTable(
                internal_static_alsario_odps_cupid_protocol_GetStsTokenReq_descriptor,
                new java.lang.String[] { "RoleArn", "StsTokenType", "Policy", });
            // Index 2 is GetStsTokenRes.
            internal_static_alsario_odps_cupid_protocol_GetStsTokenRes_descriptor =
              getDescriptor().getMessageTypes().get(2);
            // Four names matching getAkId, getAkSecret, getExpirationTime and getToken.
            internal_static_alsario_odps_cupid_protocol_GetStsTokenRes_fieldAccessorTable = new
              GeneratedMessage.FieldAccessorTable(
                internal_static_alsario_odps_cupid_protocol_GetStsTokenRes_descriptor,
                new java.lang.String[] { "AkId", "AkSecret", "ExpirationTime", "Token", });
            // Index 3 is SetStsTokenWhiteList.
            internal_static_alsario_odps_cupid_protocol_SetStsTokenWhiteList_descriptor =
              getDescriptor().getMessageTypes().get(3);
            // Two names matching getInstanceId and getStsTokenList.
            internal_static_alsario_odps_cupid_protocol_SetStsTokenWhiteList_fieldAccessorTable = new
              GeneratedMessage.FieldAccessorTable(
                internal_static_alsario_odps_cupid_protocol_SetStsTokenWhiteList_descriptor,
                new java.lang.String[] { "InstanceId", "StsTokenList", });
            // Returning null tells the runtime no extension registry is needed to read the
            // descriptor again.
            return null;
          }
        };
      // Parses the descriptor data with an empty dependency array, so this file refers to no other
      // descriptor file, then calls the assigner.
      Descriptors.FileDescriptor
        .internalBuildGeneratedFileFrom(descriptorData,
          new Descriptors.FileDescriptor[] {
          }, assigner);
    }

    // @@protoc_insertion_point(outer_class_scope)
}
