/*
 * Defines four protobuf message types, each an immutable message paired with a mutable Builder;
 * CommitTaskRenameFileRequestParam nests one SavePaths, and SavePaths holds a repeated list of
 * SavePathIterm. Values are set on a Builder, copied into an immutable message by buildPartial,
 * and checked for required fields by build. Parsing goes through each type's PARSER into a private
 * constructor that reads tagged fields from a CodedInputStream, and writeTo emits fields in
 * field-number order after getSerializedSize has memoized the sizes. String fields are held as
 * either a String or a ByteString and converted lazily when read in the other form. The outer
 * class's static initializer builds the file descriptor from embedded data and fills the per-type
 * descriptor and field-accessor tables that the reflective getDescriptor and
 * internalGetFieldAccessorTable methods read.
 */
package alsario.odps.cupid.protocol;

import com.aliyun.odps.cupid.com.google.protobuf.AbstractParser;
import com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistry;
import com.aliyun.odps.cupid.com.google.protobuf.MessageOrBuilder;
import com.aliyun.odps.cupid.com.google.protobuf.Parser;

/**
 * Outer holder for the four message types and their shared static descriptor state. The private
 * constructor keeps it from being instantiated, and its static initializer at the end of the class
 * must run before any descriptor or accessor table is read.
 */
public final class SavePathsProtos {
    private SavePathsProtos() {
    }

    /**
     * The body is empty, so the registry passed in is returned to the caller unchanged.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
    }

    /**
     * Read-only view shared by SavePaths and SavePaths.Builder, so code that only reads values can
     * accept either a built message or a builder still being filled.
     */
    public interface SavePathsOrBuilder extends
            // @@protoc_insertion_point(interface_extends:alsario.odps.cupid.protocol.SavePaths)
            MessageOrBuilder {

        /**
         * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
         */
        java.util.List<SavePathIterm>
        getSavePathItermList();

        /**
         * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
         */
        SavePathIterm getSavePathIterm(int index);

        /**
         * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
         */
        int getSavePathItermCount();

        /**
         * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
         */
        java.util.List<? extends SavePathItermOrBuilder>
        getSavePathItermOrBuilderList();

        /**
         * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
         */
        SavePathItermOrBuilder getSavePathItermOrBuilder(
                int index);

        // optional string saveTempCapFile = 2;

        /**
         * <code>optional string saveTempCapFile = 2;</code>
         */
        boolean hasSaveTempCapFile();

        /**
         * <code>optional string saveTempCapFile = 2;</code>
         */
        String getSaveTempCapFile();

        /**
         * <code>optional string saveTempCapFile = 2;</code>
         */
        com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getSaveTempCapFileBytes();
    }

    /**
     * Protobuf type {@code alsario.odps.cupid.protocol.SavePaths}
     */
    public static final class SavePaths extends
            com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage
            implements SavePathsOrBuilder {
        // Use SavePaths.newBuilder() to construct.
        private SavePaths(
                com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.Builder<?> builder) {
            // The base class takes whatever it needs from the builder; the builder's unknown
            // fields are carried over so that tags this type does not recognise survive into the
            // built message and are written back out by writeTo.
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only by the static block to create the default instance; fields stay null until
         * that block calls initFields, so nothing may read this object before then.
         */
        private SavePaths(boolean noInit) {
            this.unknownFields = com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet
                    .getDefaultInstance();
        }

        /**
         * Shared empty instance: empty item list and an unset saveTempCapFile. Builder.mergeFrom
         * compares against it by identity to skip merging, and clearSaveTempCapFile reads its
         * string to reset the builder.
         */
        private static final SavePaths defaultInstance;

        public static SavePaths getDefaultInstance() {
            return defaultInstance;
        }

        public SavePaths getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Holds every field whose tag the parsing constructor did not recognise, so those bytes
         * round-trip through writeTo and getSerializedSize.
         */
        private final com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet unknownFields;

        @Override
        public final com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Parsing constructor reached only through PARSER. It loops over tags until end of input
         * or an end-group tag, filling fields as it goes, and leaves a fully frozen message even
         * when it throws.
         */
        private SavePaths(
                com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            // Defaults go in first so that fields absent from the input read as an empty list and
            // an empty string instead of null.
            initFields();
            // Bit 0x1 here records that the item list was replaced by a fresh ArrayList during
            // this parse, which the finally block uses to decide whether the list must be wrapped
            // as unmodifiable.
            int mutable_bitField0_ = 0;
            com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet.Builder unknownFields =
                    com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // readTag returns 0 when the input is exhausted, which the case 0 branch below
                    // treats as a normal end of message.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            // Unrecognised tags are copied into the unknown-field set;
                            // parseUnknownField returns false for an end-group tag, which also
                            // ends the loop.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // Tag 10 is field 1 with wire type 2 (length-delimited): (1 << 3) | 2 =
                        // 10, so each nested SavePathIterm arrives under this tag.
                        case 10: {
                            // The list is allocated on the first item only, so a message with no
                            // items keeps the shared empty list from initFields instead of an
                            // empty ArrayList.
                            if (!((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                                savePathIterm_ =
                                        new java.util.ArrayList<SavePathIterm>();
                                mutable_bitField0_ |= 0x00000001;
                            }
                            // Each occurrence appends one item, so items keep their wire order;
                            // duplicates are kept as separate entries.
                            savePathIterm_.add(input.readMessage(SavePathIterm.PARSER,
                                    extensionRegistry));
                            break;
                        }
                        // Tag 18 is field 2, length-delimited: (2 << 3) | 2 = 18. The message's
                        // bit 0x1 marks saveTempCapFile as present, and a later occurrence
                        // overwrites an earlier one.
                        case 18: {
                            bitField0_ |= 0x00000001;
                            // Raw bytes are stored without UTF-8 decoding; getSaveTempCapFile
                            // decodes them on first read.
                            saveTempCapFile_ = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException
                    e) {
                // The partly filled message is attached to the exception so callers such as
                // Builder.mergeFrom can recover the fields read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Any other I/O failure is rewrapped as InvalidProtocolBufferException with the
                // same partial message attached, so callers see a single exception type.
                throw new com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and on failure alike, so no path leaves a mutable list inside
                // the message that getSavePathItermList would hand out.
                if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                    savePathIterm_ = java.util.Collections.unmodifiableList(savePathIterm_);
                }
                // Unknown fields are frozen here as well, because the exception paths above still
                // expose this object through getUnfinishedMessage.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        /**
         * Reads the static descriptor filled in by the outer class's static initializer; touching
         * this nested class's static method loads the outer class first.
         */
        public static final com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_SavePaths_descriptor;
        }

        /**
         * ensureFieldAccessorsInitialized resolves the reflective accessors on first use, binding
         * them to this class and its Builder.
         */
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_SavePaths_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            SavePaths.class, Builder.class);
        }

        /**
         * Entry point for every parseFrom and parseDelimitedFrom overload below. parsePartialFrom
         * itself checks no required fields; the AbstractParser parseFrom methods add that check
         * after calling it.
         */
        public static Parser<SavePaths> PARSER =
                new AbstractParser<SavePaths>() {
                    public SavePaths parsePartialFrom(
                            com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite
                                    extensionRegistry)
                            throws com.aliyun.odps.cupid.com.google.protobuf
                            .InvalidProtocolBufferException {
                        return new SavePaths(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<SavePaths> getParserForType() {
            return PARSER;
        }

        /**
         * In the built message, bit 0x1 marks saveTempCapFile as present; the repeated item list
         * needs no presence bit, because an empty list means absent.
         */
        private int bitField0_;

        /**
         * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
         */
        public static final int SAVEPATHITERM_FIELD_NUMBER = 1;
        /**
         * Shared without copying by the getters below; it is the list set by initFields, the
         * parser or Builder.buildPartial.
         */
        private java.util.List<SavePathIterm> savePathIterm_;

        /**
         * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
         */
        public java.util.List<SavePathIterm> getSavePathItermList() {
            // Returns the stored list itself, with no copy made on each call.
            return savePathIterm_;
        }

        /**
         * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
         */
        public java.util.List<? extends SavePathItermOrBuilder>
        getSavePathItermOrBuilderList() {
            return savePathIterm_;
        }

        /**
         * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
         */
        public int getSavePathItermCount() {
            // A message with no items returns 0 here, so the loops in isInitialized, writeTo and
            // getSerializedSize do nothing for it.
            return savePathIterm_.size();
        }

        /**
         * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
         */
        public SavePathIterm getSavePathIterm(int index) {
            return savePathIterm_.get(index);
        }

        /**
         * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
         */
        public SavePathItermOrBuilder getSavePathItermOrBuilder(
                int index) {
            return savePathIterm_.get(index);
        }

        // optional string saveTempCapFile = 2;
        public static final int SAVETEMPCAPFILE_FIELD_NUMBER = 2;
        /**
         * Holds either a String or a ByteString; parsing stores a ByteString, and the two getters
         * below swap it to whichever form was last asked for.
         */
        private Object saveTempCapFile_;

        /**
         * <code>optional string saveTempCapFile = 2;</code>
         */
        public boolean hasSaveTempCapFile() {
            // Presence comes only from the bit; when it is clear, getSaveTempCapFile still returns
            // the empty default rather than null.
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * <code>optional string saveTempCapFile = 2;</code>
         */
        public String getSaveTempCapFile() {
            // Decodes the stored bytes on demand, so parsing never pays for UTF-8 decoding of a
            // field nobody reads.
            Object ref = saveTempCapFile_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString bs =
                        (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                // The decoded String replaces the bytes only when they are valid UTF-8; otherwise
                // the original bytes are kept so getSaveTempCapFileBytes and writeTo still return
                // them unchanged, and each later call decodes again.
                if (bs.isValidUtf8()) {
                    saveTempCapFile_ = s;
                }
                return s;
            }
        }

        /**
         * <code>optional string saveTempCapFile = 2;</code>
         */
        public com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getSaveTempCapFileBytes() {
            // Encodes a cached String back to UTF-8 and caches the ByteString, so writeTo and
            // getSerializedSize, which both call this, encode at most once in a row.
            Object ref = saveTempCapFile_;
            if (ref instanceof String) {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                        com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                saveTempCapFile_ = b;
                return b;
            } else {
                return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * Called by the parsing constructor and by the static block, giving both the same empty
         * defaults.
         */
        private void initFields() {
            savePathIterm_ = java.util.Collections.emptyList();
            saveTempCapFile_ = "";
        }

        /**
         * Cached answer of isInitialized: -1 means not yet computed, 0 means false, 1 means true;
         * the message cannot change after construction, so the answer is computed at most once.
         */
        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            // SavePaths has no required fields of its own, so it is complete exactly when every
            // item is; with no items the loop is skipped and the result is true.
            for (int i = 0; i < getSavePathItermCount(); i++) {
                if (!getSavePathIterm(i).isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes the fields in field-number order, then the unknown fields, as the matching
         * parsing constructor expects to read them.
         */
        public void writeTo(com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            // The returned size is not used here; the call memoizes this message's size, and
            // writeMessage needs each nested item's size for its length prefix.
            getSerializedSize();
            // Items go out in list order, each as its own field 1 entry, matching the
            // one-append-per-tag rule in the parser.
            for (int i = 0; i < savePathIterm_.size(); i++) {
                output.writeMessage(1, savePathIterm_.get(i));
            }
            // The string is written only when its bit is set, so a builder that never set it
            // produces no field 2 at all.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(2, getSaveTempCapFileBytes());
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * -1 means not yet computed; a computed size cannot be -1, so the sentinel never clashes
         * with a real value.
         */
        private int memoizedSerializedSize = -1;

        /**
         * Sums the encoded size of each present field plus the unknown fields and memoizes the
         * total.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            // Each item costs a tag byte, a varint length and the item's own size; an item whose
            // size is 9 adds 1 + 1 + 9 = 11 bytes.
            for (int i = 0; i < savePathIterm_.size(); i++) {
                size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
                        .computeMessageSize(1, savePathIterm_.get(i));
            }
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
                        .computeBytesSize(2, getSaveTempCapFileBytes());
            }
            size += getUnknownFields().getSerializedSize();
            // Memoizing relies on the message never changing after construction, which holds
            // because no setters exist on the message itself.
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;

        @Override
        protected Object writeReplace()
                throws java.io.ObjectStreamException {
            // Delegates to the superclass, which supplies the object that Java serialization
            // writes in place of this message.
            return super.writeReplace();
        }

        /**
         * Each parseFrom overload hands its input to PARSER; they throw
         * InvalidProtocolBufferException when the bytes are malformed or when any item lacks a
         * required field.
         */
        public static SavePaths parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.ByteString data)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SavePaths parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.ByteString data,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SavePaths parseFrom(byte[] data)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SavePaths parseFrom(
                byte[] data,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SavePaths parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }

        public static SavePaths parseFrom(
                java.io.InputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix first and then exactly that many bytes, so several messages
         * can follow one another on one stream; at end of stream it returns null instead of
         * throwing.
         */
        public static SavePaths parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static SavePaths parseDelimitedFrom(
                java.io.InputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static SavePaths parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }

        public static SavePaths parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Returns a new, empty builder; Builder.create is the only path to the private constructor
         * besides newBuilderForType(parent).
         */
        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Merging into an empty builder can adopt the prototype's item list by reference, which is
         * possible because that list cannot be modified; the builder copies it before its first
         * change.
         */
        public static Builder newBuilder(SavePaths prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        /**
         * Starts from a copy of this message's values; changing the builder leaves this message as
         * it is.
         */
        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Used by a parent builder for nested editing; the builder is created with that parent, so
         * that later changes notify the parent through onChanged.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code alsario.odps.cupid.protocol.SavePaths}
         */
        public static final class Builder extends
                com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.Builder<Builder>
                implements SavePathsOrBuilder {
            /**
             * Static form of getDescriptorForType; both read the same outer static field.
             */
            public static final com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
                return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_SavePaths_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_SavePaths_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                SavePaths.class, Builder.class);
            }

            // Construct using SavePaths.newBuilder()
            private Builder() {
                // Creates the field builder eagerly when the runtime flag asks for it; otherwise
                // the builder stays in plain-list mode until a nested builder is requested.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * Under the alwaysUseFieldBuilders flag the repeated field switches to a
             * RepeatedFieldBuilder at once, so code paths that use it are exercised even without
             * nested builder calls.
             */
            private void maybeForceBuilderInitialization() {
                if (com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage
                        .alwaysUseFieldBuilders) {
                    getSavePathItermFieldBuilder();
                }
            }

            /**
             * Only way to reach the no-argument private constructor from outside Builder.
             */
            private static Builder create() {
                return new Builder();
            }

            /**
             * Resets both fields to their defaults but keeps the builder in whichever mode it was
             * in; a field builder, if present, is cleared rather than discarded.
             */
            public Builder clear() {
                super.clear();
                if (savePathItermBuilder_ == null) {
                    savePathIterm_ = java.util.Collections.emptyList();
                    // In the builder, bit 0x1 means the list is a private ArrayList this builder
                    // may modify; clearing it with the shared empty list forces a fresh copy
                    // before the next add.
                    bitField0_ = (bitField0_ & ~0x00000001);
                } else {
                    savePathItermBuilder_.clear();
                }
                saveTempCapFile_ = "";
                // In the builder, bit 0x2 is saveTempCapFile's presence; it is a different bit
                // from the message's 0x1, and buildPartial translates between them.
                bitField0_ = (bitField0_ & ~0x00000002);
                return this;
            }

            /**
             * Copies through buildPartial, so an incomplete builder can be cloned without the
             * required-field check that build would apply.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
            getDescriptorForType() {
                return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_SavePaths_descriptor;
            }

            public SavePaths getDefaultInstanceForType() {
                return SavePaths.getDefaultInstance();
            }

            /**
             * Throws the exception returned by newUninitializedMessageException when any item
             * lacks tmpLocation or ddlLocation; buildPartial skips this check.
             */
            public SavePaths build() {
                SavePaths result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies the builder's state into a new message. The list is frozen and shared rather
             * than copied, and the builder's presence bits are remapped to the message's layout.
             */
            public SavePaths buildPartial() {
                SavePaths result = new SavePaths(this);
                // Bits are captured before the list branch below clears bit 0x1, because the
                // string's presence test further down needs the original value.
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (savePathItermBuilder_ == null) {
                    // When the builder owns a mutable list, that list is frozen and handed to the
                    // message, and ownership is dropped so the next builder change copies it
                    // instead of altering the built message.
                    if (((bitField0_ & 0x00000001) == 0x00000001)) {
                        savePathIterm_ = java.util.Collections.unmodifiableList(savePathIterm_);
                        bitField0_ = (bitField0_ & ~0x00000001);
                    }
                    result.savePathIterm_ = savePathIterm_;
                } else {
                    // In field-builder mode the RepeatedFieldBuilder supplies the list for the
                    // message.
                    result.savePathIterm_ = savePathItermBuilder_.build();
                }
                // Builder bit 0x2 becomes message bit 0x1. Example: builder bitField0_ 0x3 (own
                // list and string set) yields to_bitField0_ 0x1; builder 0x1 alone yields 0.
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000001;
                }
                // The stored String or ByteString is copied even when unset; it then holds the
                // empty default, and the cleared message bit keeps it out of writeTo.
                result.saveTempCapFile_ = saveTempCapFile_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            /**
             * A SavePaths argument takes the typed fast path below; any other Message goes through
             * the superclass's descriptor-based merge.
             */
            public Builder mergeFrom(com.aliyun.odps.cupid.com.google.protobuf.Message other) {
                if (other instanceof SavePaths) {
                    return mergeFrom((SavePaths) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(SavePaths other) {
                // Merging the shared default instance can change nothing, so it returns before
                // touching any state or calling onChanged.
                if (other == SavePaths.getDefaultInstance()) {
                    return this;
                }
                if (savePathItermBuilder_ == null) {
                    if (!other.savePathIterm_.isEmpty()) {
                        // When this builder holds no items, it adopts the other message's list by
                        // reference and drops ownership, avoiding a copy until the next change.
                        if (savePathIterm_.isEmpty()) {
                            savePathIterm_ = other.savePathIterm_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                        } else {
                            // Otherwise items are appended after the existing ones: merging [b, c]
                            // into [a] gives [a, b, c], duplicates included.
                            ensureSavePathItermIsMutable();
                            savePathIterm_.addAll(other.savePathIterm_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.savePathIterm_.isEmpty()) {
                        // An empty field builder is discarded and the other message's list adopted
                        // by reference, and a new field builder is made from it only when the
                        // runtime flag demands one.
                        if (savePathItermBuilder_.isEmpty()) {
                            savePathItermBuilder_.dispose();
                            savePathItermBuilder_ = null;
                            savePathIterm_ = other.savePathIterm_;
                            bitField0_ = (bitField0_ & ~0x00000001);
                            savePathItermBuilder_ =
                                    com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage
                                            .alwaysUseFieldBuilders ?
                                            getSavePathItermFieldBuilder() : null;
                        } else {
                            // A non-empty field builder appends the other message's items after
                            // its own, matching the plain-list path above.
                            savePathItermBuilder_.addAllMessages(other.savePathIterm_);
                        }
                    }
                }
                // An optional string present in the other message overwrites this one; its stored
                // form, String or ByteString, is copied as it is.
                if (other.hasSaveTempCapFile()) {
                    bitField0_ |= 0x00000002;
                    saveTempCapFile_ = other.saveTempCapFile_;
                    onChanged();
                }
                // Unknown fields from the other message are merged in too, so bytes this type does
                // not recognise survive a merge.
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Not memoized, unlike the message's version, because the builder can change between
             * calls.
             */
            public final boolean isInitialized() {
                for (int i = 0; i < getSavePathItermCount(); i++) {
                    if (!getSavePathIterm(i).isInitialized()) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * Parses a message from the stream and merges it into this builder; a message that
             * fails partway still contributes the fields read before the failure.
             */
            public Builder mergeFrom(
                    com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                    com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                SavePaths parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (com.aliyun.odps.cupid.com.google.protobuf
                        .InvalidProtocolBufferException e) {
                    // The partial message is taken from the exception before rethrowing, so the
                    // finally block merges whatever was read.
                    parsedMessage = (SavePaths) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        // Runs for both outcomes; on success this merges the complete message, on
                        // failure the partial one.
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Bit 0x1: the item list is a private ArrayList this builder may modify. Bit 0x2:
             * saveTempCapFile has been set.
             */
            private int bitField0_;

            // repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;
            private java.util.List<SavePathIterm> savePathIterm_ =
                    java.util.Collections.emptyList();

            /**
             * Copy-on-write: a shared or empty list is copied into a new ArrayList once, and the
             * bit then lets further changes skip the copy. After mergeFrom adopted another
             * message's list, the first add copies it, leaving that message unchanged.
             */
            private void ensureSavePathItermIsMutable() {
                if (!((bitField0_ & 0x00000001) == 0x00000001)) {
                    savePathIterm_ =
                            new java.util.ArrayList<SavePathIterm>(savePathIterm_);
                    bitField0_ |= 0x00000001;
                }
            }

            /**
             * Null until a nested builder is needed; once created, savePathIterm_ is set to null
             * and every list accessor below branches to this builder instead.
             */
            private com.aliyun.odps.cupid.com.google.protobuf.RepeatedFieldBuilder<
                    SavePathIterm, SavePathIterm.Builder, SavePathItermOrBuilder> savePathItermBuilder_;

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public java.util.List<SavePathIterm> getSavePathItermList() {
                // Returns a read-only view, so callers cannot bypass the builder's copy-on-write
                // and change a list shared with a built message.
                if (savePathItermBuilder_ == null) {
                    return java.util.Collections.unmodifiableList(savePathIterm_);
                } else {
                    return savePathItermBuilder_.getMessageList();
                }
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public int getSavePathItermCount() {
                if (savePathItermBuilder_ == null) {
                    return savePathIterm_.size();
                } else {
                    return savePathItermBuilder_.getCount();
                }
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public SavePathIterm getSavePathIterm(int index) {
                if (savePathItermBuilder_ == null) {
                    return savePathIterm_.get(index);
                } else {
                    return savePathItermBuilder_.getMessage(index);
                }
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public Builder setSavePathIterm(
                    int index, SavePathIterm value) {
                // The null check applies on the plain-list path; an index outside 0 to size - 1
                // makes the ArrayList throw IndexOutOfBoundsException.
                if (savePathItermBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureSavePathItermIsMutable();
                    savePathIterm_.set(index, value);
                    onChanged();
                } else {
                    savePathItermBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public Builder setSavePathIterm(
                    int index, SavePathIterm.Builder builderForValue) {
                // builderForValue.build() throws if the item lacks a required field, so an
                // incomplete item cannot be stored through this overload; a null builder throws
                // NullPointerException when dereferenced.
                if (savePathItermBuilder_ == null) {
                    ensureSavePathItermIsMutable();
                    savePathIterm_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    savePathItermBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public Builder addSavePathIterm(SavePathIterm value) {
                // Appends to the end; the null check keeps null out of the list, where it would
                // fail later in writeTo or isInitialized.
                if (savePathItermBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureSavePathItermIsMutable();
                    savePathIterm_.add(value);
                    onChanged();
                } else {
                    savePathItermBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public Builder addSavePathIterm(
                    int index, SavePathIterm value) {
                // The index may range from 0 to the current size inclusive; size appends, and
                // smaller values shift later items right.
                if (savePathItermBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureSavePathItermIsMutable();
                    savePathIterm_.add(index, value);
                    onChanged();
                } else {
                    savePathItermBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public Builder addSavePathIterm(
                    SavePathIterm.Builder builderForValue) {
                // The builder is built at call time, so later changes to builderForValue are not
                // reflected in the stored item.
                if (savePathItermBuilder_ == null) {
                    ensureSavePathItermIsMutable();
                    savePathIterm_.add(builderForValue.build());
                    onChanged();
                } else {
                    savePathItermBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public Builder addSavePathIterm(
                    int index, SavePathIterm.Builder builderForValue) {
                if (savePathItermBuilder_ == null) {
                    ensureSavePathItermIsMutable();
                    savePathIterm_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    savePathItermBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public Builder addAllSavePathIterm(
                    Iterable<? extends SavePathIterm> values) {
                // Copies the list into this builder's own ArrayList first, then appends every
                // value from the iterable in iteration order.
                if (savePathItermBuilder_ == null) {
                    ensureSavePathItermIsMutable();
                    com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.Builder
                            .addAll(
                                    values, savePathIterm_);
                    onChanged();
                } else {
                    savePathItermBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public Builder clearSavePathIterm() {
                // Drops the list back to the shared empty list and clears ownership, so the next
                // add starts a fresh ArrayList.
                if (savePathItermBuilder_ == null) {
                    savePathIterm_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000001);
                    onChanged();
                } else {
                    savePathItermBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public Builder removeSavePathIterm(int index) {
                // Removal shifts later items left; an index outside 0 to size - 1 throws from the
                // list.
                if (savePathItermBuilder_ == null) {
                    ensureSavePathItermIsMutable();
                    savePathIterm_.remove(index);
                    onChanged();
                } else {
                    savePathItermBuilder_.remove(index);
                }
                return this;
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public SavePathIterm.Builder getSavePathItermBuilder(
                    int index) {
                // Switches this builder into field-builder mode for good, because the returned
                // nested builder must stay linked to the item it edits.
                return getSavePathItermFieldBuilder().getBuilder(index);
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public SavePathItermOrBuilder getSavePathItermOrBuilder(
                    int index) {
                // In plain-list mode the item message itself serves as the read-only view.
                if (savePathItermBuilder_ == null) {
                    return savePathIterm_.get(index);
                } else {
                    return savePathItermBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public java.util.List<? extends SavePathItermOrBuilder>
            getSavePathItermOrBuilderList() {
                if (savePathItermBuilder_ != null) {
                    return savePathItermBuilder_.getMessageOrBuilderList();
                } else {
                    return java.util.Collections.unmodifiableList(savePathIterm_);
                }
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public SavePathIterm.Builder addSavePathItermBuilder() {
                // Appends a default item and returns its builder for in-place editing; that item
                // lacks both required strings, so build fails until both are set through the
                // returned builder.
                return getSavePathItermFieldBuilder().addBuilder(
                        SavePathIterm.getDefaultInstance());
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public SavePathIterm.Builder addSavePathItermBuilder(
                    int index) {
                return getSavePathItermFieldBuilder().addBuilder(
                        index, SavePathIterm.getDefaultInstance());
            }

            /**
             * <code>repeated .alsario.odps.cupid.protocol.SavePathIterm savePathIterm = 1;</code>
             */
            public java.util.List<SavePathIterm.Builder>
            getSavePathItermBuilderList() {
                // Forces field-builder mode and returns editable builders for every item, in list
                // order.
                return getSavePathItermFieldBuilder().getBuilderList();
            }

            /**
             * Lazily creates the RepeatedFieldBuilder around the current list; the ownership bit
             * tells it whether that list may be modified directly or must be copied first.
             */
            private com.aliyun.odps.cupid.com.google.protobuf.RepeatedFieldBuilder<
                    SavePathIterm, SavePathIterm.Builder, SavePathItermOrBuilder>
            getSavePathItermFieldBuilder() {
                if (savePathItermBuilder_ == null) {
                    savePathItermBuilder_ =
                            new com.aliyun.odps.cupid.com.google.protobuf.RepeatedFieldBuilder<
                                    SavePathIterm, SavePathIterm.Builder, SavePathItermOrBuilder>(
                                    savePathIterm_,
                                    ((bitField0_ & 0x00000001) == 0x00000001),
                                    getParentForChildren(),
                                    isClean());
                    // The plain list is dropped so that no stale copy remains beside the field
                    // builder, which now owns the items.
                    savePathIterm_ = null;
                }
                return savePathItermBuilder_;
            }

            // optional string saveTempCapFile = 2;
            private Object saveTempCapFile_ = "";

            /**
             * <code>optional string saveTempCapFile = 2;</code>
             */
            public boolean hasSaveTempCapFile() {
                // Builder presence lives in bit 0x2, not the 0x1 used by the built message.
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }

            /**
             * <code>optional string saveTempCapFile = 2;</code>
             */
            public String getSaveTempCapFile() {
                // Unlike the message's getter, the builder caches the decoded String even when the
                // bytes are not valid UTF-8, so invalid bytes are replaced by their decoded form
                // from then on.
                Object ref = saveTempCapFile_;
                if (!(ref instanceof String)) {
                    String s = ((com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref)
                            .toStringUtf8();
                    saveTempCapFile_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string saveTempCapFile = 2;</code>
             */
            public com.aliyun.odps.cupid.com.google.protobuf.ByteString
            getSaveTempCapFileBytes() {
                // Caches the encoded ByteString so that a following getSaveTempCapFileBytes call
                // returns the same object without encoding again.
                Object ref = saveTempCapFile_;
                if (ref instanceof String) {
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                            com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    saveTempCapFile_ = b;
                    return b;
                } else {
                    return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                }
            }

            /**
             * <code>optional string saveTempCapFile = 2;</code>
             */
            public Builder setSaveTempCapFile(
                    String value) {
                // Null is rejected before the presence bit is set, so a failed call leaves the
                // builder unchanged.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                saveTempCapFile_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>optional string saveTempCapFile = 2;</code>
             */
            public Builder clearSaveTempCapFile() {
                bitField0_ = (bitField0_ & ~0x00000002);
                // Resets to the default instance's value, so an unset field reads the same in a
                // builder as in the default message.
                saveTempCapFile_ = getDefaultInstance().getSaveTempCapFile();
                onChanged();
                return this;
            }

            /**
             * <code>optional string saveTempCapFile = 2;</code>
             */
            public Builder setSaveTempCapFileBytes(
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString value) {
                // Stores the bytes without UTF-8 validation; they are decoded only when
                // getSaveTempCapFile is called on this builder or a built message.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                saveTempCapFile_ = value;
                onChanged();
                return this;
            }

            // @@protoc_insertion_point(builder_scope:alsario.odps.cupid.protocol.SavePaths)
        }

        static {
            // Runs once when the class loads; the noInit constructor leaves the fields null, and
            // initFields then fills them with the empty defaults.
            defaultInstance = new SavePaths(true);
            defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:alsario.odps.cupid.protocol.SavePaths)
    }

    /**
     * Read-only view shared by SavePathIterm and its Builder, exposing each string field in String
     * and ByteString form.
     */
    public interface SavePathItermOrBuilder extends
            // @@protoc_insertion_point(interface_extends:alsario.odps.cupid.protocol.SavePathIterm)
            MessageOrBuilder {

        // required string tmpLocation = 1;

        /**
         * <code>required string tmpLocation = 1;</code>
         */
        boolean hasTmpLocation();

        /**
         * <code>required string tmpLocation = 1;</code>
         */
        String getTmpLocation();

        /**
         * <code>required string tmpLocation = 1;</code>
         */
        com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getTmpLocationBytes();

        // required string ddlLocation = 2;

        /**
         * <code>required string ddlLocation = 2;</code>
         */
        boolean hasDdlLocation();

        /**
         * <code>required string ddlLocation = 2;</code>
         */
        String getDdlLocation();

        /**
         * <code>required string ddlLocation = 2;</code>
         */
        com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getDdlLocationBytes();
    }

    /**
     * Protobuf type {@code alsario.odps.cupid.protocol.SavePathIterm}
     */
    public static final class SavePathIterm extends
            com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage
            implements SavePathItermOrBuilder {
        // Use SavePathIterm.newBuilder() to construct.
        private SavePathIterm(
                com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.Builder<?> builder) {
            // As with SavePaths, the builder's unknown fields move into the new message so
            // unrecognised tags round-trip.
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only by the static block to create the default instance before initFields runs.
         */
        private SavePathIterm(boolean noInit) {
            this.unknownFields = com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet
                    .getDefaultInstance();
        }

        /**
         * Shared instance with both strings empty and unset; because both fields are required,
         * this default itself fails isInitialized.
         */
        private static final SavePathIterm defaultInstance;

        public static SavePathIterm getDefaultInstance() {
            return defaultInstance;
        }

        public SavePathIterm getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet unknownFields;

        @Override
        public final com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Parsing constructor behind PARSER; it reads the two string fields by tag and keeps any
         * other tag as an unknown field, with the same loop and exception handling as SavePaths.
         */
        private SavePathIterm(
                com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            initFields();
            int mutable_bitField0_ = 0;
            com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet.Builder unknownFields =
                    com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // A return of 0 means end of input; the message then ends with whatever fields
                    // appeared, even if a required one is missing.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            // Unrecognised tags are preserved; false from parseUnknownField means
                            // an end-group tag, which stops the loop.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // Tag 10 is field 1, length-delimited: (1 << 3) | 2 = 10. Bit 0x1 marks
                        // tmpLocation present, and a repeat overwrites the earlier value.
                        case 10: {
                            bitField0_ |= 0x00000001;
                            tmpLocation_ = input.readBytes();
                            break;
                        }
                        // Tag 18 is field 2, length-delimited: (2 << 3) | 2 = 18. Bit 0x2 marks
                        // ddlLocation present.
                        case 18: {
                            bitField0_ |= 0x00000002;
                            ddlLocation_ = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException
                    e) {
                // The partly filled message rides on the exception, so a builder merging from a
                // stream keeps the fields read so far.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                throw new com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Unknown fields are frozen in every outcome, including when the exceptions above
                // are thrown.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_SavePathIterm_descriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_SavePathIterm_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            SavePathIterm.class, Builder.class);
        }

        /**
         * Parser used by the parseFrom overloads here and by SavePaths when it reads each nested
         * item.
         */
        public static Parser<SavePathIterm> PARSER =
                new AbstractParser<SavePathIterm>() {
                    public SavePathIterm parsePartialFrom(
                            com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite
                                    extensionRegistry)
                            throws com.aliyun.odps.cupid.com.google.protobuf
                            .InvalidProtocolBufferException {
                        return new SavePathIterm(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<SavePathIterm> getParserForType() {
            return PARSER;
        }

        /**
         * Bit 0x1: tmpLocation present. Bit 0x2: ddlLocation present. Builder and message use the
         * same layout for this type, so buildPartial copies bits one to one.
         */
        private int bitField0_;
        // required string tmpLocation = 1;
        public static final int TMPLOCATION_FIELD_NUMBER = 1;
        /**
         * String or ByteString; parsing stores the raw ByteString and the getters convert it on
         * demand.
         */
        private Object tmpLocation_;

        /**
         * <code>required string tmpLocation = 1;</code>
         */
        public boolean hasTmpLocation() {
            // Presence is tracked apart from the value, so an explicitly set empty string counts
            // as present while the empty default does not.
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * <code>required string tmpLocation = 1;</code>
         */
        public String getTmpLocation() {
            // Returns a cached String directly; otherwise decodes the stored bytes as UTF-8.
            Object ref = tmpLocation_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString bs =
                        (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                // The String is cached only for valid UTF-8, so invalid bytes stay intact for
                // getTmpLocationBytes and writeTo.
                if (bs.isValidUtf8()) {
                    tmpLocation_ = s;
                }
                return s;
            }
        }

        /**
         * <code>required string tmpLocation = 1;</code>
         */
        public com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getTmpLocationBytes() {
            // Encodes a cached String to UTF-8 once and caches the bytes, which writeTo and
            // getSerializedSize both read.
            Object ref = tmpLocation_;
            if (ref instanceof String) {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                        com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                tmpLocation_ = b;
                return b;
            } else {
                return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
            }
        }

        // required string ddlLocation = 2;
        public static final int DDLLOCATION_FIELD_NUMBER = 2;
        private Object ddlLocation_;

        /**
         * <code>required string ddlLocation = 2;</code>
         */
        public boolean hasDdlLocation() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        /**
         * <code>required string ddlLocation = 2;</code>
         */
        public String getDdlLocation() {
            // Same lazy decode as getTmpLocation, applied to ddlLocation.
            Object ref = ddlLocation_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString bs =
                        (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    ddlLocation_ = s;
                }
                return s;
            }
        }

        /**
         * <code>required string ddlLocation = 2;</code>
         */
        public com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getDdlLocationBytes() {
            // Same lazy encode as getTmpLocationBytes, applied to ddlLocation.
            Object ref = ddlLocation_;
            if (ref instanceof String) {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                        com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                ddlLocation_ = b;
                return b;
            } else {
                return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * Both strings start empty, so a parse that sees neither field yields empty strings with
         * both presence bits clear.
         */
        private void initFields() {
            tmpLocation_ = "";
            ddlLocation_ = "";
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Memoized like SavePaths; the result is true only when both presence bits are set.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            // Example: a parse that saw only tag 10 leaves bitField0_ at 0x1; hasTmpLocation
            // passes, hasDdlLocation fails, and the result is cached as 0.
            if (!hasTmpLocation()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasDdlLocation()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            // Memoizes the size first; the two strings are then written in field order, each only
            // when its bit is set.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getTmpLocationBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, getDdlLocationBytes());
            }
            // Unknown fields go after the known ones, matching the order getSerializedSize counts
            // them.
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Each present string costs one tag byte, a varint length and its UTF-8 bytes.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            // Example: tmpLocation "ab" costs 1 + 1 + 2 = 4 bytes and ddlLocation "xyz" costs 1 +
            // 1 + 3 = 5, so with no unknown fields the total is 9.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
                        .computeBytesSize(1, getTmpLocationBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
                        .computeBytesSize(2, getDdlLocationBytes());
            }
            size += getUnknownFields().getSerializedSize();
            // Memoized for the life of the message, which is never modified after construction.
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;

        @Override
        protected Object writeReplace()
                throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * These overloads throw when the bytes are malformed or when either required string is
         * missing.
         */
        public static SavePathIterm parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.ByteString data)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SavePathIterm parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.ByteString data,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SavePathIterm parseFrom(byte[] data)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static SavePathIterm parseFrom(
                byte[] data,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static SavePathIterm parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }

        public static SavePathIterm parseFrom(
                java.io.InputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Returns null at a clean end of stream; otherwise reads one length-prefixed message.
         */
        public static SavePathIterm parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static SavePathIterm parseDelimitedFrom(
                java.io.InputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static SavePathIterm parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }

        public static SavePathIterm parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Copies only the fields present in the prototype; absent ones keep the builder's empty
         * defaults.
         */
        public static Builder newBuilder(SavePathIterm prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Gives a nested builder its parent, so that edits through SavePaths.Builder's item
         * builders notify it.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code alsario.odps.cupid.protocol.SavePathIterm}
         */
        public static final class Builder extends
                com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.Builder<Builder>
                implements SavePathItermOrBuilder {
            public static final com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
                return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_SavePathIterm_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_SavePathIterm_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                SavePathIterm.class, Builder.class);
            }

            // Construct using SavePathIterm.newBuilder()
            private Builder() {
                // Kept for the same construction pattern as the other builders; this type has no
                // nested message fields to prepare.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * The body under the flag is empty because neither field is a message, so there is no
             * field builder to create.
             */
            private void maybeForceBuilderInitialization() {
                if (com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage
                        .alwaysUseFieldBuilders) {
                }
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Resets both strings to empty and clears both presence bits, leaving the builder
             * incomplete for build.
             */
            public Builder clear() {
                super.clear();
                tmpLocation_ = "";
                bitField0_ = (bitField0_ & ~0x00000001);
                ddlLocation_ = "";
                bitField0_ = (bitField0_ & ~0x00000002);
                return this;
            }

            /**
             * Clones via buildPartial, so a builder missing required fields can still be cloned.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
            getDescriptorForType() {
                return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_SavePathIterm_descriptor;
            }

            public SavePathIterm getDefaultInstanceForType() {
                return SavePathIterm.getDefaultInstance();
            }

            /**
             * Throws when either string is unset; this is the path that addSavePathIterm(Builder)
             * and setSavePathIterm(index, Builder) rely on to reject incomplete items.
             */
            public SavePathIterm build() {
                SavePathIterm result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies the raw String-or-ByteString values and the presence bits straight across;
             * the bit layout is identical in builder and message.
             */
            public SavePathIterm buildPartial() {
                SavePathIterm result = new SavePathIterm(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.tmpLocation_ = tmpLocation_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.ddlLocation_ = ddlLocation_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            /**
             * Typed fast path for SavePathIterm, descriptor-based merge for any other Message.
             */
            public Builder mergeFrom(com.aliyun.odps.cupid.com.google.protobuf.Message other) {
                if (other instanceof SavePathIterm) {
                    return mergeFrom((SavePathIterm) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Each field present in the other message overwrites this builder's value; absent
             * fields leave it untouched.
             */
            public Builder mergeFrom(SavePathIterm other) {
                // Identity check against the default instance, where no field is present, so there
                // is nothing to copy.
                if (other == SavePathIterm.getDefaultInstance()) {
                    return this;
                }
                if (other.hasTmpLocation()) {
                    bitField0_ |= 0x00000001;
                    tmpLocation_ = other.tmpLocation_;
                    onChanged();
                }
                if (other.hasDdlLocation()) {
                    bitField0_ |= 0x00000002;
                    ddlLocation_ = other.ddlLocation_;
                    onChanged();
                }
                // Unrecognised fields from the other message are merged, not replaced.
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed on each call because the builder may have changed since the last one.
             */
            public final boolean isInitialized() {
                if (!hasTmpLocation()) {
                    return false;
                }
                if (!hasDdlLocation()) {
                    return false;
                }
                return true;
            }

            /**
             * Merges a message read from the stream; on a parse error the fields read so far are
             * merged before the exception propagates.
             */
            public Builder mergeFrom(
                    com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                    com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                SavePathIterm parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (com.aliyun.odps.cupid.com.google.protobuf
                        .InvalidProtocolBufferException e) {
                    // Recovered partial message; the finally block merges it before the exception
                    // leaves.
                    parsedMessage = (SavePathIterm) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Same bit layout as the message: 0x1 tmpLocation, 0x2 ddlLocation.
             */
            private int bitField0_;

            // required string tmpLocation = 1;
            private Object tmpLocation_ = "";

            /**
             * <code>required string tmpLocation = 1;</code>
             */
            public boolean hasTmpLocation() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            /**
             * <code>required string tmpLocation = 1;</code>
             */
            public String getTmpLocation() {
                // The builder caches the decoded String unconditionally, even for invalid UTF-8,
                // unlike the message getter.
                Object ref = tmpLocation_;
                if (!(ref instanceof String)) {
                    String s = ((com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref)
                            .toStringUtf8();
                    tmpLocation_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>required string tmpLocation = 1;</code>
             */
            public com.aliyun.odps.cupid.com.google.protobuf.ByteString
            getTmpLocationBytes() {
                // After this call the builder holds bytes, so the next getTmpLocation decodes
                // again.
                Object ref = tmpLocation_;
                if (ref instanceof String) {
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                            com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    tmpLocation_ = b;
                    return b;
                } else {
                    return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                }
            }

            /**
             * <code>required string tmpLocation = 1;</code>
             */
            public Builder setTmpLocation(
                    String value) {
                // Rejects null before touching state, so a failed call leaves the presence bit as
                // it was.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                tmpLocation_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>required string tmpLocation = 1;</code>
             */
            public Builder clearTmpLocation() {
                // Clears presence and restores the default instance's value; build fails
                // afterwards until tmpLocation is set again.
                bitField0_ = (bitField0_ & ~0x00000001);
                tmpLocation_ = getDefaultInstance().getTmpLocation();
                onChanged();
                return this;
            }

            /**
             * <code>required string tmpLocation = 1;</code>
             */
            public Builder setTmpLocationBytes(
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString value) {
                // Accepts any bytes without checking UTF-8; decoding happens only when the String
                // form is requested.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                tmpLocation_ = value;
                onChanged();
                return this;
            }

            // required string ddlLocation = 2;
            private Object ddlLocation_ = "";

            /**
             * <code>required string ddlLocation = 2;</code>
             */
            public boolean hasDdlLocation() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }

            /**
             * <code>required string ddlLocation = 2;</code>
             */
            public String getDdlLocation() {
                // Same unconditional caching as the builder's getTmpLocation.
                Object ref = ddlLocation_;
                if (!(ref instanceof String)) {
                    String s = ((com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref)
                            .toStringUtf8();
                    ddlLocation_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>required string ddlLocation = 2;</code>
             */
            public com.aliyun.odps.cupid.com.google.protobuf.ByteString
            getDdlLocationBytes() {
                Object ref = ddlLocation_;
                if (ref instanceof String) {
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                            com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    ddlLocation_ = b;
                    return b;
                } else {
                    return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                }
            }

            /**
             * <code>required string ddlLocation = 2;</code>
             */
            public Builder setDdlLocation(
                    String value) {
                // Sets presence bit 0x2, which isInitialized and build require.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                ddlLocation_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>required string ddlLocation = 2;</code>
             */
            public Builder clearDdlLocation() {
                // Clearing this required field makes build throw until setDdlLocation or
                // setDdlLocationBytes is called.
                bitField0_ = (bitField0_ & ~0x00000002);
                ddlLocation_ = getDefaultInstance().getDdlLocation();
                onChanged();
                return this;
            }

            /**
             * <code>required string ddlLocation = 2;</code>
             */
            public Builder setDdlLocationBytes(
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString value) {
                // Stores the bytes as given, with no UTF-8 validation.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                ddlLocation_ = value;
                onChanged();
                return this;
            }

            // @@protoc_insertion_point(builder_scope:alsario.odps.cupid.protocol.SavePathIterm)
        }

        static {
            // Creates the shared default with both strings empty and unset.
            defaultInstance = new SavePathIterm(true);
            defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:alsario.odps.cupid.protocol.SavePathIterm)
    }

    /**
     * Read-only view shared by CommitTaskRenameFileRequestParam and its Builder;
     * getSavepathsOrBuilder returns either a built SavePaths or a live nested builder.
     */
    public interface CommitTaskRenameFileRequestParamOrBuilder extends
            // @@protoc_insertion_point(interface_extends:alsario.odps.cupid.protocol.CommitTaskRenameFileRequestParam)
            MessageOrBuilder {

        // required string taskattempid = 1;

        /**
         * <code>required string taskattempid = 1;</code>
         */
        boolean hasTaskattempid();

        /**
         * <code>required string taskattempid = 1;</code>
         */
        String getTaskattempid();

        /**
         * <code>required string taskattempid = 1;</code>
         */
        com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getTaskattempidBytes();

        // optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;

        /**
         * <code>optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;</code>
         */
        boolean hasSavepaths();

        /**
         * <code>optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;</code>
         */
        SavePaths getSavepaths();

        /**
         * <code>optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;</code>
         */
        SavePathsOrBuilder getSavepathsOrBuilder();
    }

    /**
     * Protobuf type {@code alsario.odps.cupid.protocol.CommitTaskRenameFileRequestParam}
     */
    public static final class CommitTaskRenameFileRequestParam extends
            com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage
            implements CommitTaskRenameFileRequestParamOrBuilder {
        // Use CommitTaskRenameFileRequestParam.newBuilder() to construct.
        private CommitTaskRenameFileRequestParam(
                com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.Builder<?> builder) {
            // Unknown fields come from the builder so they survive building.
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only by the static block; savepaths_ is null until initFields runs.
         */
        private CommitTaskRenameFileRequestParam(boolean noInit) {
            this.unknownFields = com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet
                    .getDefaultInstance();
        }

        /**
         * Shared default: empty taskattempid, nested SavePaths set to its own default instance,
         * both presence bits clear.
         */
        private static final CommitTaskRenameFileRequestParam defaultInstance;

        public static CommitTaskRenameFileRequestParam getDefaultInstance() {
            return defaultInstance;
        }

        public CommitTaskRenameFileRequestParam getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet unknownFields;

        @Override
        public final com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Parsing constructor behind PARSER; it reads the string field and the nested SavePaths,
         * merging a repeated nested field into one value.
         */
        private CommitTaskRenameFileRequestParam(
                com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            initFields();
            int mutable_bitField0_ = 0;
            com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet.Builder unknownFields =
                    com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet.newBuilder();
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
                        // Tag 10 is field 1, length-delimited; bit 0x1 marks taskattempid present,
                        // and a repeat overwrites it.
                        case 10: {
                            bitField0_ |= 0x00000001;
                            taskattempid_ = input.readBytes();
                            break;
                        }
                        // Tag 18 is field 2, length-delimited: the nested SavePaths. When it has
                        // already been seen, the new one is merged into the earlier value instead
                        // of replacing it.
                        case 18: {
                            SavePaths.Builder subBuilder = null;
                            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                                // Captures the earlier nested message in a builder before it is
                                // overwritten by the next read.
                                subBuilder = savepaths_.toBuilder();
                            }
                            savepaths_ = input.readMessage(SavePaths.PARSER, extensionRegistry);
                            if (subBuilder != null) {
                                // Example: a first occurrence with items [a] and a second with [b]
                                // merge into [a, b]; saveTempCapFile comes from the second when
                                // that one sets it.
                                subBuilder.mergeFrom(savepaths_);
                                // buildPartial keeps the merged value even if items lack required
                                // fields; the outer isInitialized reports that later.
                                savepaths_ = subBuilder.buildPartial();
                            }
                            // The presence bit is set after the read, so the test above sees it
                            // only for the second and later occurrences.
                            bitField0_ |= 0x00000002;
                            break;
                        }
                    }
                }
            } catch (com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException
                    e) {
                // The partial message travels with the exception for recovery by
                // Builder.mergeFrom.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                throw new com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Unknown fields are frozen whatever the outcome of parsing.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_CommitTaskRenameFileRequestParam_descriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_CommitTaskRenameFileRequestParam_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            CommitTaskRenameFileRequestParam.class, Builder.class);
        }

        /**
         * Parser for this type; its parseFrom methods check taskattempid and, when present, the
         * nested SavePaths.
         */
        public static Parser<CommitTaskRenameFileRequestParam> PARSER =
                new AbstractParser<CommitTaskRenameFileRequestParam>() {
                    public CommitTaskRenameFileRequestParam parsePartialFrom(
                            com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite
                                    extensionRegistry)
                            throws com.aliyun.odps.cupid.com.google.protobuf
                            .InvalidProtocolBufferException {
                        return new CommitTaskRenameFileRequestParam(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<CommitTaskRenameFileRequestParam> getParserForType() {
            return PARSER;
        }

        /**
         * Bit 0x1: taskattempid present. Bit 0x2: savepaths present. Builder and message share
         * this layout.
         */
        private int bitField0_;
        // required string taskattempid = 1;
        public static final int TASKATTEMPID_FIELD_NUMBER = 1;
        /**
         * String or ByteString; parsing stores bytes and getTaskattempid decodes them lazily.
         */
        private Object taskattempid_;

        /**
         * <code>required string taskattempid = 1;</code>
         */
        public boolean hasTaskattempid() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * <code>required string taskattempid = 1;</code>
         */
        public String getTaskattempid() {
            // Returns the cached String, or decodes the stored bytes as UTF-8.
            Object ref = taskattempid_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString bs =
                        (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                // Caches the String only for valid UTF-8, keeping invalid bytes unaltered for
                // writeTo.
                if (bs.isValidUtf8()) {
                    taskattempid_ = s;
                }
                return s;
            }
        }

        /**
         * <code>required string taskattempid = 1;</code>
         */
        public com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getTaskattempidBytes() {
            // Encodes the String once and caches the bytes for writeTo and getSerializedSize.
            Object ref = taskattempid_;
            if (ref instanceof String) {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                        com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                taskattempid_ = b;
                return b;
            } else {
                return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
            }
        }

        // optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;
        public static final int SAVEPATHS_FIELD_NUMBER = 2;
        /**
         * Set to SavePaths' default instance by initFields; the parser and Builder.buildPartial
         * replace it.
         */
        private SavePaths savepaths_;

        /**
         * <code>optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;</code>
         */
        public boolean hasSavepaths() {
            // Distinguishes an absent nested message from one that is present but empty;
            // getSavepaths returns the empty default in both cases.
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        /**
         * <code>optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;</code>
         */
        public SavePaths getSavepaths() {
            // Returns the stored message itself, shared and unmodifiable, with no copy.
            return savepaths_;
        }

        /**
         * <code>optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;</code>
         */
        public SavePathsOrBuilder getSavepathsOrBuilder() {
            return savepaths_;
        }

        /**
         * Nested field defaults to the shared empty SavePaths so getSavepaths returns a usable
         * object when the field is absent.
         */
        private void initFields() {
            taskattempid_ = "";
            savepaths_ = SavePaths.getDefaultInstance();
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Memoized like the other messages; requires taskattempid, and checks the nested SavePaths
         * only when it is present.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            if (!hasTaskattempid()) {
                memoizedIsInitialized = 0;
                return false;
            }
            // Example: taskattempid set and savepaths present with one item missing ddlLocation
            // gives false; the same message with savepaths absent gives true.
            if (hasSavepaths()) {
                if (!getSavepaths().isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            // Memoizes sizes down the tree, including the nested SavePaths, whose size forms field
            // 2's length prefix.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getTaskattempidBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                // Written as a length-delimited nested message, using the size savepaths_ memoized
                // during getSerializedSize.
                output.writeMessage(2, savepaths_);
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Adds the bytes of each present field plus unknown fields, then memoizes the total.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
                        .computeBytesSize(1, getTaskattempidBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                // Example: an empty nested SavePaths still costs 1 tag byte + 1 length byte + 0 =
                // 2 bytes when its presence bit is set.
                size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
                        .computeMessageSize(2, savepaths_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;

        @Override
        protected Object writeReplace()
                throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * These overloads throw when taskattempid is missing, when a present nested SavePaths is
         * incomplete, or when the bytes are malformed.
         */
        public static CommitTaskRenameFileRequestParam parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.ByteString data)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CommitTaskRenameFileRequestParam parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.ByteString data,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CommitTaskRenameFileRequestParam parseFrom(byte[] data)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static CommitTaskRenameFileRequestParam parseFrom(
                byte[] data,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static CommitTaskRenameFileRequestParam parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }

        public static CommitTaskRenameFileRequestParam parseFrom(
                java.io.InputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Returns null at a clean end of stream, otherwise one length-prefixed message.
         */
        public static CommitTaskRenameFileRequestParam parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static CommitTaskRenameFileRequestParam parseDelimitedFrom(
                java.io.InputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static CommitTaskRenameFileRequestParam parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }

        public static CommitTaskRenameFileRequestParam parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Merges the prototype in, so a present savepaths goes through mergeSavepaths rather than
         * a plain assignment.
         */
        public static Builder newBuilder(CommitTaskRenameFileRequestParam prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Creates a builder attached to a parent, so that changes made through it notify the
         * parent.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code alsario.odps.cupid.protocol.CommitTaskRenameFileRequestParam}
         */
        public static final class Builder extends
                com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.Builder<Builder>
                implements CommitTaskRenameFileRequestParamOrBuilder {
            public static final com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
                return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_CommitTaskRenameFileRequestParam_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_CommitTaskRenameFileRequestParam_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                CommitTaskRenameFileRequestParam.class, Builder.class);
            }

            // Construct using CommitTaskRenameFileRequestParam.newBuilder()
            private Builder() {
                // Creates the nested field builder early only when the runtime flag asks for it.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * Under alwaysUseFieldBuilders the savepaths field switches to a SingleFieldBuilder at
             * construction.
             */
            private void maybeForceBuilderInitialization() {
                if (com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage
                        .alwaysUseFieldBuilders) {
                    getSavepathsFieldBuilder();
                }
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Resets taskattempid and the nested message, clearing both presence bits; a field
             * builder is cleared rather than dropped.
             */
            public Builder clear() {
                super.clear();
                taskattempid_ = "";
                bitField0_ = (bitField0_ & ~0x00000001);
                if (savepathsBuilder_ == null) {
                    savepaths_ = SavePaths.getDefaultInstance();
                } else {
                    savepathsBuilder_.clear();
                }
                // Presence bit 0x2 is cleared in both branches, so a cleared builder never writes
                // field 2.
                bitField0_ = (bitField0_ & ~0x00000002);
                return this;
            }

            /**
             * Clones through buildPartial, so a builder missing taskattempid can still be cloned.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
            getDescriptorForType() {
                return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_CommitTaskRenameFileRequestParam_descriptor;
            }

            public CommitTaskRenameFileRequestParam getDefaultInstanceForType() {
                return CommitTaskRenameFileRequestParam.getDefaultInstance();
            }

            /**
             * Throws when taskattempid is unset or a present nested SavePaths is incomplete.
             */
            public CommitTaskRenameFileRequestParam build() {
                CommitTaskRenameFileRequestParam result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies bits one to one and takes the nested value either from the plain field or
             * from the field builder.
             */
            public CommitTaskRenameFileRequestParam buildPartial() {
                CommitTaskRenameFileRequestParam result =
                        new CommitTaskRenameFileRequestParam(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                // The raw String-or-ByteString is copied across; the message decodes it lazily.
                result.taskattempid_ = taskattempid_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                if (savepathsBuilder_ == null) {
                    // In plain mode the stored SavePaths is shared with the message; it cannot
                    // change, so no copy is needed.
                    result.savepaths_ = savepaths_;
                } else {
                    result.savepaths_ = savepathsBuilder_.build();
                }
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            public Builder mergeFrom(
                    com.aliyun.odps.cupid.com.google.protobuf.Message other) {
                // Typed fast path for this class; other Message types go to the superclass's
                // descriptor-based merge.
                if (other instanceof CommitTaskRenameFileRequestParam) {
                    return mergeFrom((CommitTaskRenameFileRequestParam) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * The string is overwritten when present in the other message; the nested SavePaths is
             * merged field by field, so items accumulate rather than being replaced.
             */
            public Builder mergeFrom(CommitTaskRenameFileRequestParam other) {
                // Identity check with the default instance, which has nothing present to merge.
                if (other == CommitTaskRenameFileRequestParam.getDefaultInstance()) {
                    return this;
                }
                if (other.hasTaskattempid()) {
                    bitField0_ |= 0x00000001;
                    taskattempid_ = other.taskattempid_;
                    onChanged();
                }
                if (other.hasSavepaths()) {
                    // mergeSavepaths appends the other message's items after this builder's and
                    // overwrites saveTempCapFile when it is set in the other.
                    mergeSavepaths(other.getSavepaths());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed each call; a builder obtained through getSavepathsBuilder counts as
             * having savepaths present, so its nested items are checked too.
             */
            public final boolean isInitialized() {
                if (!hasTaskattempid()) {
                    return false;
                }
                if (hasSavepaths()) {
                    if (!getSavepaths().isInitialized()) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * Parses from the stream and merges the result; on failure the partially read message
             * is merged before the exception rethrows.
             */
            public Builder mergeFrom(
                    com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                    com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                CommitTaskRenameFileRequestParam parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (
                        com.aliyun.odps.cupid.com.google.protobuf
                                .InvalidProtocolBufferException e) {
                    // Partial message recovered from the exception for the finally block to merge.
                    parsedMessage = (CommitTaskRenameFileRequestParam) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Same layout as the message: 0x1 taskattempid, 0x2 savepaths.
             */
            private int bitField0_;

            // required string taskattempid = 1;
            private Object taskattempid_ = "";

            /**
             * <code>required string taskattempid = 1;</code>
             */
            public boolean hasTaskattempid() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            /**
             * <code>required string taskattempid = 1;</code>
             */
            public String getTaskattempid() {
                // The builder caches the decoded String regardless of UTF-8 validity.
                Object ref = taskattempid_;
                if (!(ref instanceof String)) {
                    String s = ((com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref)
                            .toStringUtf8();
                    taskattempid_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>required string taskattempid = 1;</code>
             */
            public com.aliyun.odps.cupid.com.google.protobuf.ByteString
            getTaskattempidBytes() {
                // Caches the encoded bytes; the next getTaskattempid decodes them again.
                Object ref = taskattempid_;
                if (ref instanceof String) {
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                            com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    taskattempid_ = b;
                    return b;
                } else {
                    return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                }
            }

            /**
             * <code>required string taskattempid = 1;</code>
             */
            public Builder setTaskattempid(
                    String value) {
                // Null is rejected before state changes, leaving the presence bit as it was.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                taskattempid_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>required string taskattempid = 1;</code>
             */
            public Builder clearTaskattempid() {
                // Resets to the default instance's value and clears presence; build then throws
                // until taskattempid is set again.
                bitField0_ = (bitField0_ & ~0x00000001);
                taskattempid_ = getDefaultInstance().getTaskattempid();
                onChanged();
                return this;
            }

            /**
             * <code>required string taskattempid = 1;</code>
             */
            public Builder setTaskattempidBytes(
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString value) {
                // Stores the bytes without UTF-8 validation.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                taskattempid_ = value;
                onChanged();
                return this;
            }

            // optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;
            private SavePaths savepaths_ = SavePaths.getDefaultInstance();
            /**
             * Null until a nested builder is requested; once created, savepaths_ is nulled and
             * every savepaths accessor branches to it.
             */
            private com.aliyun.odps.cupid.com.google.protobuf.SingleFieldBuilder<
                    SavePaths, SavePaths.Builder, SavePathsOrBuilder> savepathsBuilder_;

            /**
             * <code>optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;</code>
             */
            public boolean hasSavepaths() {
                // Bit 0x2 can be set by setSavepaths, mergeSavepaths or getSavepathsBuilder.
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }

            /**
             * <code>optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;</code>
             */
            public SavePaths getSavepaths() {
                // In field-builder mode the SingleFieldBuilder supplies the current nested
                // message.
                if (savepathsBuilder_ == null) {
                    return savepaths_;
                } else {
                    return savepathsBuilder_.getMessage();
                }
            }

            /**
             * <code>optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;</code>
             */
            public Builder setSavepaths(SavePaths value) {
                // Replaces the nested message outright, unlike mergeSavepaths, and marks it
                // present.
                if (savepathsBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    savepaths_ = value;
                    onChanged();
                } else {
                    savepathsBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000002;
                return this;
            }

            /**
             * <code>optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;</code>
             */
            public Builder setSavepaths(
                    SavePaths.Builder builderForValue) {
                // builderForValue.build() throws when any nested item lacks a required string, so
                // only complete values reach this field this way.
                if (savepathsBuilder_ == null) {
                    savepaths_ = builderForValue.build();
                    onChanged();
                } else {
                    savepathsBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000002;
                return this;
            }

            /**
             * <code>optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;</code>
             */
            public Builder mergeSavepaths(SavePaths value) {
                // Merges value into the existing nested message when one is present; otherwise
                // value is taken as it stands.
                if (savepathsBuilder_ == null) {
                    // The default-instance test skips building a merged copy when there is nothing
                    // to merge into. Example: existing items [a] merged with [b] become [a, b];
                    // with savepaths absent the field simply becomes value.
                    if (((bitField0_ & 0x00000002) == 0x00000002) &&
                            savepaths_ != SavePaths.getDefaultInstance()) {
                        savepaths_ =
                                SavePaths.newBuilder(savepaths_).mergeFrom(value)
                                        .buildPartial();
                    } else {
                        savepaths_ = value;
                    }
                    onChanged();
                } else {
                    savepathsBuilder_.mergeFrom(value);
                }
                // Marks the field present even when value is the empty default, so field 2 is then
                // written as an empty message.
                bitField0_ |= 0x00000002;
                return this;
            }

            /**
             * <code>optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;</code>
             */
            public Builder clearSavepaths() {
                // Restores the shared empty default and clears presence, so the field is omitted
                // from output.
                if (savepathsBuilder_ == null) {
                    savepaths_ = SavePaths.getDefaultInstance();
                    onChanged();
                } else {
                    savepathsBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000002);
                return this;
            }

            /**
             * <code>optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;</code>
             */
            public SavePaths.Builder getSavepathsBuilder() {
                // Marks the field present before any edit: fetching the builder alone makes
                // writeTo emit field 2, costing 2 bytes when the nested message stays empty.
                bitField0_ |= 0x00000002;
                onChanged();
                // Switches the field to SingleFieldBuilder mode for good, so the returned builder
                // stays linked to this one.
                return getSavepathsFieldBuilder().getBuilder();
            }

            /**
             * <code>optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;</code>
             */
            public SavePathsOrBuilder getSavepathsOrBuilder() {
                // Returns a live view when a field builder exists; otherwise the stored message.
                if (savepathsBuilder_ != null) {
                    return savepathsBuilder_.getMessageOrBuilder();
                } else {
                    return savepaths_;
                }
            }

            /**
             * <code>optional .alsario.odps.cupid.protocol.SavePaths savepaths = 2;</code>
             */
            private com.aliyun.odps.cupid.com.google.protobuf.SingleFieldBuilder<
                    SavePaths, SavePaths.Builder, SavePathsOrBuilder>
            getSavepathsFieldBuilder() {
                // Lazily wraps the current nested message in a SingleFieldBuilder linked to this
                // builder as parent.
                if (savepathsBuilder_ == null) {
                    savepathsBuilder_ =
                            new com.aliyun.odps.cupid.com.google.protobuf.SingleFieldBuilder<
                                    SavePaths, SavePaths.Builder, SavePathsOrBuilder>(
                                    savepaths_,
                                    getParentForChildren(),
                                    isClean());
                    // Drops the plain reference so the field builder is the single owner of the
                    // nested value.
                    savepaths_ = null;
                }
                return savepathsBuilder_;
            }

            // @@protoc_insertion_point(
            // builder_scope:alsario.odps.cupid.protocol.CommitTaskRenameFileRequestParam)
        }

        static {
            // Creates the shared default; initFields gives it an empty string and SavePaths' own
            // default instance.
            defaultInstance = new CommitTaskRenameFileRequestParam(true);
            defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:alsario.odps.cupid.protocol.CommitTaskRenameFileRequestParam)
    }

    /**
     * Read-only view shared by RegisterWriteTableRequestParam and its Builder, exposing four
     * string fields in String and ByteString form.
     */
    public interface RegisterWriteTableRequestParamOrBuilder extends
            // @@protoc_insertion_point(interface_extends:alsario.odps.cupid.protocol.RegisterWriteTableRequestParam)
            MessageOrBuilder {

        // required string schema = 1;

        /**
         * <code>required string schema = 1;</code>
         */
        boolean hasSchema();

        /**
         * <code>required string schema = 1;</code>
         */
        String getSchema();

        /**
         * <code>required string schema = 1;</code>
         */
        com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getSchemaBytes();

        // required string fileLocation = 2;

        /**
         * <code>required string fileLocation = 2;</code>
         */
        boolean hasFileLocation();

        /**
         * <code>required string fileLocation = 2;</code>
         */
        String getFileLocation();

        /**
         * <code>required string fileLocation = 2;</code>
         */
        com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getFileLocationBytes();

        // required string capabilityFile = 3;

        /**
         * <code>required string capabilityFile = 3;</code>
         */
        boolean hasCapabilityFile();

        /**
         * <code>required string capabilityFile = 3;</code>
         */
        String getCapabilityFile();

        /**
         * <code>required string capabilityFile = 3;</code>
         */
        com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getCapabilityFileBytes();

        // optional string tableMetaFileName = 4;

        /**
         * <code>optional string tableMetaFileName = 4;</code>
         */
        boolean hasTableMetaFileName();

        /**
         * <code>optional string tableMetaFileName = 4;</code>
         */
        String getTableMetaFileName();

        /**
         * <code>optional string tableMetaFileName = 4;</code>
         */
        com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getTableMetaFileNameBytes();
    }

    /**
     * Protobuf type {@code alsario.odps.cupid.protocol.RegisterWriteTableRequestParam}
     */
    public static final class RegisterWriteTableRequestParam extends
            com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage
            implements RegisterWriteTableRequestParamOrBuilder {
        // Use RegisterWriteTableRequestParam.newBuilder() to construct.
        private RegisterWriteTableRequestParam(
                com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.Builder<?> builder) {
            // Unknown fields move from the builder into the message so they are written back out.
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Only the static block calls this; all four strings stay null until initFields runs.
         */
        private RegisterWriteTableRequestParam(boolean noInit) {
            this.unknownFields = com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet
                    .getDefaultInstance();
        }

        /**
         * Shared default with four empty, unset strings; it fails isInitialized because three
         * fields are required.
         */
        private static final RegisterWriteTableRequestParam defaultInstance;

        public static RegisterWriteTableRequestParam getDefaultInstance() {
            return defaultInstance;
        }

        public RegisterWriteTableRequestParam getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet unknownFields;

        @Override
        public final com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet
        getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Parsing constructor behind PARSER; it reads four string fields by tag and keeps any
         * other tag as unknown.
         */
        private RegisterWriteTableRequestParam(
                com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            initFields();
            int mutable_bitField0_ = 0;
            com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet.Builder unknownFields =
                    com.aliyun.odps.cupid.com.google.protobuf.UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    // Each known case below is one length-delimited string field; a repeated tag
                    // overwrites the earlier value.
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
                        // Tag 10: field 1, (1 << 3) | 2. Bit 0x1 marks schema present.
                        case 10: {
                            bitField0_ |= 0x00000001;
                            schema_ = input.readBytes();
                            break;
                        }
                        // Tag 18: field 2, (2 << 3) | 2. Bit 0x2 marks fileLocation present.
                        case 18: {
                            bitField0_ |= 0x00000002;
                            fileLocation_ = input.readBytes();
                            break;
                        }
                        // Tag 26: field 3, (3 << 3) | 2 = 26. Bit 0x4 marks capabilityFile
                        // present.
                        case 26: {
                            bitField0_ |= 0x00000004;
                            capabilityFile_ = input.readBytes();
                            break;
                        }
                        // Tag 34: field 4, (4 << 3) | 2 = 34. Bit 0x8 marks tableMetaFileName
                        // present.
                        case 34: {
                            bitField0_ |= 0x00000008;
                            tableMetaFileName_ = input.readBytes();
                            break;
                        }
                    }
                }
            } catch (com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException
                    e) {
                // The partial message travels with the exception so a builder can keep the fields
                // already read.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                throw new com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Unknown fields are frozen in every outcome.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_RegisterWriteTableRequestParam_descriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_RegisterWriteTableRequestParam_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            RegisterWriteTableRequestParam.class, Builder.class);
        }

        /**
         * Parser for this type; its parseFrom methods reject input missing schema, fileLocation or
         * capabilityFile.
         */
        public static Parser<RegisterWriteTableRequestParam> PARSER =
                new AbstractParser<RegisterWriteTableRequestParam>() {
                    public RegisterWriteTableRequestParam parsePartialFrom(
                            com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                            com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite
                                    extensionRegistry)
                            throws com.aliyun.odps.cupid.com.google.protobuf
                            .InvalidProtocolBufferException {
                        return new RegisterWriteTableRequestParam(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<RegisterWriteTableRequestParam> getParserForType() {
            return PARSER;
        }

        /**
         * Bits 0x1, 0x2, 0x4 and 0x8 mark schema, fileLocation, capabilityFile and
         * tableMetaFileName present, in field-number order; the builder uses the same layout.
         */
        private int bitField0_;
        // required string schema = 1;
        public static final int SCHEMA_FIELD_NUMBER = 1;
        private Object schema_;

        /**
         * <code>required string schema = 1;</code>
         */
        public boolean hasSchema() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * <code>required string schema = 1;</code>
         */
        public String getSchema() {
            // Returns the cached String, or decodes the stored bytes as UTF-8.
            Object ref = schema_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString bs =
                        (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                // Caches only valid UTF-8, so invalid bytes are kept for getSchemaBytes and
                // writeTo.
                if (bs.isValidUtf8()) {
                    schema_ = s;
                }
                return s;
            }
        }

        /**
         * <code>required string schema = 1;</code>
         */
        public com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getSchemaBytes() {
            // Encodes once and caches the bytes that writeTo and getSerializedSize read.
            Object ref = schema_;
            if (ref instanceof String) {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                        com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                schema_ = b;
                return b;
            } else {
                return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
            }
        }

        // required string fileLocation = 2;
        public static final int FILELOCATION_FIELD_NUMBER = 2;
        private Object fileLocation_;

        /**
         * <code>required string fileLocation = 2;</code>
         */
        public boolean hasFileLocation() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        /**
         * <code>required string fileLocation = 2;</code>
         */
        public String getFileLocation() {
            // Same lazy decode and conditional caching as getSchema, for fileLocation.
            Object ref = fileLocation_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString bs =
                        (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    fileLocation_ = s;
                }
                return s;
            }
        }

        /**
         * <code>required string fileLocation = 2;</code>
         */
        public com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getFileLocationBytes() {
            Object ref = fileLocation_;
            if (ref instanceof String) {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                        com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                fileLocation_ = b;
                return b;
            } else {
                return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
            }
        }

        // required string capabilityFile = 3;
        public static final int CAPABILITYFILE_FIELD_NUMBER = 3;
        private Object capabilityFile_;

        /**
         * <code>required string capabilityFile = 3;</code>
         */
        public boolean hasCapabilityFile() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        /**
         * <code>required string capabilityFile = 3;</code>
         */
        public String getCapabilityFile() {
            // Same lazy decode and conditional caching as getSchema, for capabilityFile.
            Object ref = capabilityFile_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString bs =
                        (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    capabilityFile_ = s;
                }
                return s;
            }
        }

        /**
         * <code>required string capabilityFile = 3;</code>
         */
        public com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getCapabilityFileBytes() {
            Object ref = capabilityFile_;
            if (ref instanceof String) {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                        com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                capabilityFile_ = b;
                return b;
            } else {
                return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
            }
        }

        // optional string tableMetaFileName = 4;
        public static final int TABLEMETAFILENAME_FIELD_NUMBER = 4;
        private Object tableMetaFileName_;

        /**
         * <code>optional string tableMetaFileName = 4;</code>
         */
        public boolean hasTableMetaFileName() {
            // The optional field has a presence bit too, so an explicitly set empty name is
            // written while an unset one is not.
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }

        /**
         * <code>optional string tableMetaFileName = 4;</code>
         */
        public String getTableMetaFileName() {
            // Same lazy decode and conditional caching as getSchema, for tableMetaFileName.
            Object ref = tableMetaFileName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString bs =
                        (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    tableMetaFileName_ = s;
                }
                return s;
            }
        }

        /**
         * <code>optional string tableMetaFileName = 4;</code>
         */
        public com.aliyun.odps.cupid.com.google.protobuf.ByteString
        getTableMetaFileNameBytes() {
            Object ref = tableMetaFileName_;
            if (ref instanceof String) {
                com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                        com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                tableMetaFileName_ = b;
                return b;
            } else {
                return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * All four strings start empty, so absent fields read as empty strings with their presence
         * bits clear.
         */
        private void initFields() {
            schema_ = "";
            fileLocation_ = "";
            capabilityFile_ = "";
            tableMetaFileName_ = "";
        }

        private byte memoizedIsInitialized = -1;

        /**
         * Memoized; true only when schema, fileLocation and capabilityFile are all present, while
         * tableMetaFileName is never checked.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            // Example: bitField0_ 0xB (schema, fileLocation and tableMetaFileName) passes the
            // first two checks, fails on capabilityFile and caches 0.
            if (!hasSchema()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasFileLocation()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasCapabilityFile()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            // Memoizes the size, then writes present fields in field-number order, with unknown
            // fields last.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getSchemaBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeBytes(2, getFileLocationBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeBytes(3, getCapabilityFileBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeBytes(4, getTableMetaFileNameBytes());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Adds one tag byte, a varint length and the UTF-8 bytes for each present string.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                // Example: schema "s", fileLocation "ab" and capabilityFile "xyz" cost 3 + 4 + 5 =
                // 12 bytes with no tableMetaFileName and no unknown fields.
                size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
                        .computeBytesSize(1, getSchemaBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
                        .computeBytesSize(2, getFileLocationBytes());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
                        .computeBytesSize(3, getCapabilityFileBytes());
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += com.aliyun.odps.cupid.com.google.protobuf.CodedOutputStream
                        .computeBytesSize(4, getTableMetaFileNameBytes());
            }
            size += getUnknownFields().getSerializedSize();
            // Memoized; the message has no setters, so the size cannot go stale.
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;

        @Override
        protected Object writeReplace()
                throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * These overloads throw when the bytes are malformed or any of the three required strings
         * is missing.
         */
        public static RegisterWriteTableRequestParam parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.ByteString data)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static RegisterWriteTableRequestParam parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.ByteString data,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static RegisterWriteTableRequestParam parseFrom(byte[] data)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static RegisterWriteTableRequestParam parseFrom(
                byte[] data,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.aliyun.odps.cupid.com.google.protobuf.InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static RegisterWriteTableRequestParam parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }

        public static RegisterWriteTableRequestParam parseFrom(
                java.io.InputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Returns null at a clean end of stream; otherwise one length-prefixed message.
         */
        public static RegisterWriteTableRequestParam parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static RegisterWriteTableRequestParam parseDelimitedFrom(
                java.io.InputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static RegisterWriteTableRequestParam parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }

        public static RegisterWriteTableRequestParam parseFrom(
                com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Copies only the fields present in the prototype, with their raw stored form.
         */
        public static Builder newBuilder(RegisterWriteTableRequestParam prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Creates a builder attached to a parent for nested editing.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code alsario.odps.cupid.protocol.RegisterWriteTableRequestParam}
         */
        public static final class Builder extends
                com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.Builder<Builder>
                implements RegisterWriteTableRequestParamOrBuilder {
            public static final com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
                return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_RegisterWriteTableRequestParam_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_RegisterWriteTableRequestParam_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                RegisterWriteTableRequestParam.class, Builder.class);
            }

            // Construct using RegisterWriteTableRequestParam.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * The block under the flag is empty because all four fields are strings, with no
             * nested builder to create.
             */
            private void maybeForceBuilderInitialization() {
                if (com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage
                        .alwaysUseFieldBuilders) {
                }
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Resets every field to empty and clears all four bits, leaving three required fields
             * unset.
             */
            public Builder clear() {
                super.clear();
                schema_ = "";
                bitField0_ = (bitField0_ & ~0x00000001);
                fileLocation_ = "";
                bitField0_ = (bitField0_ & ~0x00000002);
                capabilityFile_ = "";
                bitField0_ = (bitField0_ & ~0x00000004);
                tableMetaFileName_ = "";
                bitField0_ = (bitField0_ & ~0x00000008);
                return this;
            }

            /**
             * Clones through buildPartial, which performs no required-field check.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
            getDescriptorForType() {
                return SavePathsProtos.internal_static_alsario_odps_cupid_protocol_RegisterWriteTableRequestParam_descriptor;
            }

            public RegisterWriteTableRequestParam getDefaultInstanceForType() {
                return RegisterWriteTableRequestParam.getDefaultInstance();
            }

            /**
             * Throws when schema, fileLocation or capabilityFile is unset; tableMetaFileName may
             * be left out.
             */
            public RegisterWriteTableRequestParam build() {
                RegisterWriteTableRequestParam result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Copies the four raw values and their presence bits one to one into a new message.
             */
            public RegisterWriteTableRequestParam buildPartial() {
                RegisterWriteTableRequestParam result =
                        new RegisterWriteTableRequestParam(this);
                // Example: builder bits 0x7 become message bits 0x7, while tableMetaFileName stays
                // empty and absent.
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.schema_ = schema_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.fileLocation_ = fileLocation_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.capabilityFile_ = capabilityFile_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.tableMetaFileName_ = tableMetaFileName_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            public Builder mergeFrom(
                    com.aliyun.odps.cupid.com.google.protobuf.Message other) {
                // Typed fast path for this class, descriptor-based merge for any other Message.
                if (other instanceof RegisterWriteTableRequestParam) {
                    return mergeFrom((RegisterWriteTableRequestParam) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Each field present in the other message overwrites this builder's value; absent
             * fields keep their current value.
             */
            public Builder mergeFrom(RegisterWriteTableRequestParam other) {
                // The default instance has no present fields, so merging it would change nothing.
                if (other == RegisterWriteTableRequestParam.getDefaultInstance()) {
                    return this;
                }
                if (other.hasSchema()) {
                    bitField0_ |= 0x00000001;
                    schema_ = other.schema_;
                    onChanged();
                }
                if (other.hasFileLocation()) {
                    bitField0_ |= 0x00000002;
                    fileLocation_ = other.fileLocation_;
                    onChanged();
                }
                if (other.hasCapabilityFile()) {
                    bitField0_ |= 0x00000004;
                    capabilityFile_ = other.capabilityFile_;
                    onChanged();
                }
                if (other.hasTableMetaFileName()) {
                    bitField0_ |= 0x00000008;
                    tableMetaFileName_ = other.tableMetaFileName_;
                    onChanged();
                }
                // Unknown fields from the other message are merged in as well.
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Recomputed on each call because the builder may have changed; the optional fourth
             * field is not checked.
             */
            public final boolean isInitialized() {
                if (!hasSchema()) {
                    return false;
                }
                if (!hasFileLocation()) {
                    return false;
                }
                if (!hasCapabilityFile()) {
                    return false;
                }
                return true;
            }

            /**
             * Merges a message parsed from the stream; on failure the fields read so far are
             * merged before rethrowing.
             */
            public Builder mergeFrom(
                    com.aliyun.odps.cupid.com.google.protobuf.CodedInputStream input,
                    com.aliyun.odps.cupid.com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                RegisterWriteTableRequestParam parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (com.aliyun.odps.cupid.com.google.protobuf
                        .InvalidProtocolBufferException e) {
                    // Partial message recovered for the finally block to merge.
                    parsedMessage = (RegisterWriteTableRequestParam) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Same layout as the message: 0x1 schema, 0x2 fileLocation, 0x4 capabilityFile, 0x8
             * tableMetaFileName.
             */
            private int bitField0_;

            // required string schema = 1;
            private Object schema_ = "";

            /**
             * <code>required string schema = 1;</code>
             */
            public boolean hasSchema() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            /**
             * <code>required string schema = 1;</code>
             */
            public String getSchema() {
                // The builder caches the decoded String whether or not the bytes were valid UTF-8.
                Object ref = schema_;
                if (!(ref instanceof String)) {
                    String s = ((com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref)
                            .toStringUtf8();
                    schema_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>required string schema = 1;</code>
             */
            public com.aliyun.odps.cupid.com.google.protobuf.ByteString
            getSchemaBytes() {
                // After this call the builder holds bytes, so the next getSchema decodes them
                // again.
                Object ref = schema_;
                if (ref instanceof String) {
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                            com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    schema_ = b;
                    return b;
                } else {
                    return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                }
            }

            /**
             * <code>required string schema = 1;</code>
             */
            public Builder setSchema(
                    String value) {
                // Null is rejected first, so a failed call leaves schema and its bit as they were.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                schema_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>required string schema = 1;</code>
             */
            public Builder clearSchema() {
                // Clears presence and restores the default's value; build then throws until schema
                // is set again.
                bitField0_ = (bitField0_ & ~0x00000001);
                schema_ = getDefaultInstance().getSchema();
                onChanged();
                return this;
            }

            /**
             * <code>required string schema = 1;</code>
             */
            public Builder setSchemaBytes(
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString value) {
                // Stores the bytes without UTF-8 validation.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                schema_ = value;
                onChanged();
                return this;
            }

            // required string fileLocation = 2;
            private Object fileLocation_ = "";

            /**
             * <code>required string fileLocation = 2;</code>
             */
            public boolean hasFileLocation() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }

            /**
             * <code>required string fileLocation = 2;</code>
             */
            public String getFileLocation() {
                // Unconditional caching of the decoded String, as in the builder's getSchema.
                Object ref = fileLocation_;
                if (!(ref instanceof String)) {
                    String s = ((com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref)
                            .toStringUtf8();
                    fileLocation_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>required string fileLocation = 2;</code>
             */
            public com.aliyun.odps.cupid.com.google.protobuf.ByteString
            getFileLocationBytes() {
                Object ref = fileLocation_;
                if (ref instanceof String) {
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                            com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    fileLocation_ = b;
                    return b;
                } else {
                    return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                }
            }

            /**
             * <code>required string fileLocation = 2;</code>
             */
            public Builder setFileLocation(
                    String value) {
                // Sets bit 0x2, one of the three bits build requires.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                fileLocation_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>required string fileLocation = 2;</code>
             */
            public Builder clearFileLocation() {
                // Clearing this required field makes build throw until it is set again.
                bitField0_ = (bitField0_ & ~0x00000002);
                fileLocation_ = getDefaultInstance().getFileLocation();
                onChanged();
                return this;
            }

            /**
             * <code>required string fileLocation = 2;</code>
             */
            public Builder setFileLocationBytes(
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                fileLocation_ = value;
                onChanged();
                return this;
            }

            // required string capabilityFile = 3;
            private Object capabilityFile_ = "";

            /**
             * <code>required string capabilityFile = 3;</code>
             */
            public boolean hasCapabilityFile() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }

            /**
             * <code>required string capabilityFile = 3;</code>
             */
            public String getCapabilityFile() {
                // Unconditional caching of the decoded String, as in the builder's getSchema.
                Object ref = capabilityFile_;
                if (!(ref instanceof String)) {
                    String s = ((com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref)
                            .toStringUtf8();
                    capabilityFile_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>required string capabilityFile = 3;</code>
             */
            public com.aliyun.odps.cupid.com.google.protobuf.ByteString
            getCapabilityFileBytes() {
                Object ref = capabilityFile_;
                if (ref instanceof String) {
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                            com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    capabilityFile_ = b;
                    return b;
                } else {
                    return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                }
            }

            /**
             * <code>required string capabilityFile = 3;</code>
             */
            public Builder setCapabilityFile(
                    String value) {
                // Sets bit 0x4, the third bit build requires.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                capabilityFile_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>required string capabilityFile = 3;</code>
             */
            public Builder clearCapabilityFile() {
                // Clearing this required field makes build throw until it is set again.
                bitField0_ = (bitField0_ & ~0x00000004);
                capabilityFile_ = getDefaultInstance().getCapabilityFile();
                onChanged();
                return this;
            }

            /**
             * <code>required string capabilityFile = 3;</code>
             */
            public Builder setCapabilityFileBytes(
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000004;
                capabilityFile_ = value;
                onChanged();
                return this;
            }

            // optional string tableMetaFileName = 4;
            private Object tableMetaFileName_ = "";

            /**
             * <code>optional string tableMetaFileName = 4;</code>
             */
            public boolean hasTableMetaFileName() {
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }

            /**
             * <code>optional string tableMetaFileName = 4;</code>
             */
            public String getTableMetaFileName() {
                // Unconditional caching of the decoded String, as in the builder's getSchema.
                Object ref = tableMetaFileName_;
                if (!(ref instanceof String)) {
                    String s = ((com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref)
                            .toStringUtf8();
                    tableMetaFileName_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string tableMetaFileName = 4;</code>
             */
            public com.aliyun.odps.cupid.com.google.protobuf.ByteString
            getTableMetaFileNameBytes() {
                Object ref = tableMetaFileName_;
                if (ref instanceof String) {
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString b =
                            com.aliyun.odps.cupid.com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    tableMetaFileName_ = b;
                    return b;
                } else {
                    return (com.aliyun.odps.cupid.com.google.protobuf.ByteString) ref;
                }
            }

            /**
             * <code>optional string tableMetaFileName = 4;</code>
             */
            public Builder setTableMetaFileName(
                    String value) {
                // Sets bit 0x8; the field is optional, so build does not depend on it.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                tableMetaFileName_ = value;
                onChanged();
                return this;
            }

            /**
             * <code>optional string tableMetaFileName = 4;</code>
             */
            public Builder clearTableMetaFileName() {
                // Clearing this optional field leaves build unaffected and keeps field 4 out of
                // the output.
                bitField0_ = (bitField0_ & ~0x00000008);
                tableMetaFileName_ = getDefaultInstance().getTableMetaFileName();
                onChanged();
                return this;
            }

            /**
             * <code>optional string tableMetaFileName = 4;</code>
             */
            public Builder setTableMetaFileNameBytes(
                    com.aliyun.odps.cupid.com.google.protobuf.ByteString value) {
                // Stores the bytes as given, with no UTF-8 check.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000008;
                tableMetaFileName_ = value;
                onChanged();
                return this;
            }

            // @@protoc_insertion_point(
            // builder_scope:alsario.odps.cupid.protocol.RegisterWriteTableRequestParam)
        }

        static {
            // Creates the shared default with four empty, unset strings.
            defaultInstance = new RegisterWriteTableRequestParam(true);
            defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:alsario.odps.cupid.protocol.RegisterWriteTableRequestParam)
    }

    /**
     * Filled by the static initializer below; the nested SavePaths class and its Builder read it
     * for getDescriptor and getDescriptorForType.
     */
    private static com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
            internal_static_alsario_odps_cupid_protocol_SavePaths_descriptor;
    /**
     * Resolved reflectively the first time internalGetFieldAccessorTable calls
     * ensureFieldAccessorsInitialized on it.
     */
    private static
    com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.FieldAccessorTable
            internal_static_alsario_odps_cupid_protocol_SavePaths_fieldAccessorTable;
    /**
     * Descriptor for SavePathIterm, taken from the second message type in the file descriptor.
     */
    private static com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
            internal_static_alsario_odps_cupid_protocol_SavePathIterm_descriptor;
    private static
    com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.FieldAccessorTable
            internal_static_alsario_odps_cupid_protocol_SavePathIterm_fieldAccessorTable;
    /**
     * Descriptor for CommitTaskRenameFileRequestParam, taken from the third message type.
     */
    private static com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
            internal_static_alsario_odps_cupid_protocol_CommitTaskRenameFileRequestParam_descriptor;
    private static
    com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.FieldAccessorTable
            internal_static_alsario_odps_cupid_protocol_CommitTaskRenameFileRequestParam_fieldAccessorTable;
    /**
     * Descriptor for RegisterWriteTableRequestParam, taken from the fourth message type.
     */
    private static com.aliyun.odps.cupid.com.google.protobuf.Descriptors.Descriptor
            internal_static_alsario_odps_cupid_protocol_RegisterWriteTableRequestParam_descriptor;
    private static
    com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.FieldAccessorTable
            internal_static_alsario_odps_cupid_protocol_RegisterWriteTableRequestParam_fieldAccessorTable;

    /**
     * Returns the file-level descriptor, which is null until the static initializer's assigner has
     * run.
     */
    public static com.aliyun.odps.cupid.com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    private static com.aliyun.odps.cupid.com.google.protobuf.Descriptors.FileDescriptor
            descriptor;

    static {
        // Encoded file descriptor split into string pieces that internalBuildGeneratedFileFrom
        // joins and parses; an edit that breaks the encoding makes class loading fail.
        String[] descriptorData = {
                "\n\024cupidsavepaths.proto\022\032apsara.odps.cu" +
                        "pid.protocol\"f\n\tSavePaths\022@\n\rsavePath" +
                        "Iterm\030\001 \003(\0132).apsara.odps.cupid.protoco" +
                        "l.SavePathIterm\022\027\n\017saveTempCapFile\030\002 \001(" +
                        "\t\"9\n\rSavePathIterm\022\023\n\013tmpLocation\030\001 \002(\t" +
                        "\022\023\n\013ddlLocation\030\002 \002(\t\"r\n CommitTaskRenam" +
                        "eFileRequestParam\022\024\n\ftaskattempid\030\001 \002(\t\022",
                "8\n\tsavepaths\030\002 \001(\0132%.apsara.odps.cupid.p" +
                        "rotocol.SavePaths\"y\n\036RegisterWriteTableR" +
                        "equestParam\022\016\n\006schema\030\001 \002(\t\022\024\n\014fileLocat" +
                        "ion\030\002 \002(\t\022\026\n\016capabilityFile\030\003 \002(\t\022\031\n\021tab" +
                        "leMetaFileName\030\004 \001(\tB\021B\017SavePathsProtos"
        };
        // Callback run once the file descriptor is built; it fills the static descriptor and
        // accessor-table fields above.
        com.aliyun.odps.cupid.com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new com.aliyun.odps.cupid.com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public ExtensionRegistry assignDescriptors(
                            com.aliyun.odps.cupid.com.google.protobuf.Descriptors.FileDescriptor root) {
                        // Must be assigned first, because the lines below reach the message types
                        // through getDescriptor, which would otherwise return null.
                        descriptor = root;
                        // Index 0 must be the first message type declared in the descriptor data;
                        // a mismatched index would bind SavePaths to another type's fields.
                        internal_static_alsario_odps_cupid_protocol_SavePaths_descriptor =
                                getDescriptor().getMessageTypes().get(0);
                        // The names are joined with accessor prefixes such as get and has when the
                        // table is resolved, so they must match the method names, as in
                        // getSavePathItermList and hasSaveTempCapFile.
                        internal_static_alsario_odps_cupid_protocol_SavePaths_fieldAccessorTable = new
                                com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                                internal_static_alsario_odps_cupid_protocol_SavePaths_descriptor,
                                new String[]{"SavePathIterm", "SaveTempCapFile",});
                        internal_static_alsario_odps_cupid_protocol_SavePathIterm_descriptor =
                                getDescriptor().getMessageTypes().get(1);
                        // Names match getTmpLocation and getDdlLocation, for example.
                        internal_static_alsario_odps_cupid_protocol_SavePathIterm_fieldAccessorTable = new
                                com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                                internal_static_alsario_odps_cupid_protocol_SavePathIterm_descriptor,
                                new String[]{"TmpLocation", "DdlLocation",});
                        internal_static_alsario_odps_cupid_protocol_CommitTaskRenameFileRequestParam_descriptor =
                                getDescriptor().getMessageTypes().get(2);
                        // Names match getTaskattempid and getSavepaths, for example.
                        internal_static_alsario_odps_cupid_protocol_CommitTaskRenameFileRequestParam_fieldAccessorTable = new
                                com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                                internal_static_alsario_odps_cupid_protocol_CommitTaskRenameFileRequestParam_descriptor,
                                new String[]{"Taskattempid", "Savepaths",});
                        internal_static_alsario_odps_cupid_protocol_RegisterWriteTableRequestParam_descriptor =
                                getDescriptor().getMessageTypes().get(3);
                        // Four names for four fields, in field-number order, matching the getters
                        // of RegisterWriteTableRequestParam.
                        internal_static_alsario_odps_cupid_protocol_RegisterWriteTableRequestParam_fieldAccessorTable = new
                                com.aliyun.odps.cupid.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
                                internal_static_alsario_odps_cupid_protocol_RegisterWriteTableRequestParam_descriptor,
                                new String[]{"Schema", "FileLocation", "CapabilityFile",
                                        "TableMetaFileName",});
                        // Returning null means there is no extension registry to fill in.
                        return null;
                    }
                };
        // Builds the descriptor with an empty dependency array, then invokes the assigner; this
        // runs when the outer class loads.
        com.aliyun.odps.cupid.com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.aliyun.odps.cupid.com.google.protobuf.Descriptors
                                .FileDescriptor[]{
                        }, assigner);
    }

    // @@protoc_insertion_point(outer_class_scope)
}
