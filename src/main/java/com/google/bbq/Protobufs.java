/*
 * Defines three protocol-buffer lite message types: a query, a version record it can embed, and a
 * response made of two ids, a byte payload and a string-to-bytes map. Each message type comes with
 * a Builder and a read-only OrBuilder interface. Builders hold a private copy of the message, copy
 * it before every change, and pass each getter and setter through to it; the message's private
 * setters do the field writes and null checks. writeTo and getSerializedSize walk the fields in
 * ascending number, skip any field still at its default, and cache the computed size. Parsing runs
 * through the library's static helpers into dynamicMethod, whose MERGE_FROM_STREAM case reads tags
 * until the input ends. Each type keeps one frozen default instance that seeds builders and backs
 * a shared parser created on first use.
 */
package com.google.bbq;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Holder that cannot be instantiated; it only groups the message classes, their builders and their
 * read interfaces under one outer name.
 */
public final class Protobufs {
    private Protobufs() {}

    /**
     * Read view shared by BroadcastQuery and its Builder, so either one can be inspected through
     * the same getters; string fields are offered both as String and as UTF-8 bytes, and the map
     * field has count, lookup and whole-map accessors.
     */
    public interface BroadcastQueryOrBuilder
            extends MessageLiteOrBuilder {

        /**
         * <code>ClientVersion client_version = 1;</code>
         */
        boolean hasClientVersion();
        /**
         * <code>ClientVersion client_version = 1;</code>
         */
        ClientVersion getClientVersion();

        /**
         * <code>string data_type = 2;</code>
         */
        String getDataType();
        /**
         * <code>string data_type = 2;</code>
         */
        ByteString getDataTypeBytes();

        /**
         * <code>string requesting_app = 3;</code>
         */
        String getRequestingApp();
        /**
         * <code>string requesting_app = 3;</code>
         */
        ByteString getRequestingAppBytes();

        /**
         * <code>sfixed64 request_id = 4;</code>
         */
        long getRequestId();

        /**
         * <code>sfixed64 response_id = 5;</code>
         */
        long getResponseId();

        /**
         * <code>bytes query_message = 6;</code>
         */
        ByteString getQueryMessage();

        /**
         * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
         */
        int getAdditionalPropsCount();
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
         */
        boolean containsAdditionalProps(
                String key);
        /**
         * Use {@link #getAdditionalPropsMap()} instead.
         */
        @Deprecated
        Map<String, ByteString>
        getAdditionalProps();
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
         */
        Map<String, ByteString>
        getAdditionalPropsMap();
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
         */

        ByteString getAdditionalPropsOrDefault(
                String key,
                ByteString defaultValue);
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
         */

        ByteString getAdditionalPropsOrThrow(
                String key);
    }

    /**
     * Message that cannot be changed through its public methods; every change goes through private
     * setters, which the nested Builder calls after copying its instance, and the static parseFrom
     * overloads fill a fresh instance through dynamicMethod.
     */
    public  static final class BroadcastQuery extends
            GeneratedMessageLite<
                    BroadcastQuery, BroadcastQuery.Builder> implements
            BroadcastQueryOrBuilder {
        /**
         * Starts the string and bytes fields at empty values instead of null, which lets writeTo
         * and getSerializedSize call isEmpty() without null checks; the two ids start at 0 and
         * client_version at null by Java defaults.
         */
        private BroadcastQuery() {
            dataType_ = "";
            requestingApp_ = "";
            queryMessage_ = ByteString.EMPTY;
        }
        private int bitField0_;
        /**
         * These field-number constants are not read by writeTo, getSerializedSize or the parse
         * loop, which use literal numbers and tags, so changing a constant alone does not change
         * the encoding.
         */
        public static final int CLIENT_VERSION_FIELD_NUMBER = 1;
        /**
         * Null means the sub-message is absent: hasClientVersion reports exactly this test, and
         * writeTo leaves out field 1 while it holds.
         */
        private ClientVersion clientVersion_;
        /**
         * <code>ClientVersion client_version = 1;</code>
         */
        @Override
        public boolean hasClientVersion() {
            return clientVersion_ != null;
        }
        /**
         * <code>ClientVersion client_version = 1;</code>
         */
        @Override
        public ClientVersion getClientVersion() {
            // Never returns null: an absent sub-message reads as the shared ClientVersion default,
            // so only hasClientVersion tells an absent field from one set to an all-default value.
            return clientVersion_ == null ? ClientVersion.getDefaultInstance() : clientVersion_;
        }
        /**
         * <code>ClientVersion client_version = 1;</code>
         */
        private void setClientVersion(ClientVersion value) {
            // Rejects null with NullPointerException; emptying the field goes through
            // clearClientVersion instead.
            Objects.requireNonNull(value);
            clientVersion_ = value;
        }
        /**
         * <code>ClientVersion client_version = 1;</code>
         */
        private void setClientVersion(
                ClientVersion.Builder builderForValue) {
            // Builds the given builder at once, so later changes to that builder do not reach this
            // message; a null builder fails with NullPointerException at the build() call.
            clientVersion_ = builderForValue.build();
        }
        /**
         * <code>ClientVersion client_version = 1;</code>
         */
        private void mergeClientVersion(ClientVersion value) {
            // Merges only into a present, non-default value; otherwise the incoming message
            // replaces the field. Example: current vendor "x" and major 1, merged with major 2 and
            // an empty vendor, gives vendor "x" and major 2, because empty and zero fields of the
            // incoming message are not copied over.
            if (clientVersion_ != null &&
                    clientVersion_ != ClientVersion.getDefaultInstance()) {
                clientVersion_ =
                        ClientVersion.newBuilder(clientVersion_).mergeFrom(value).buildPartial();
            } else {
                clientVersion_ = value;
            }
        }
        /**
         * <code>ClientVersion client_version = 1;</code>
         */
        private void clearClientVersion() {  clientVersion_ = null;
        }

        public static final int DATA_TYPE_FIELD_NUMBER = 2;
        /**
         * Non-null after construction: the setters reject null, clear restores "", and parsing
         * stores only what readStringRequireUtf8 returns.
         */
        private String dataType_;
        /**
         * <code>string data_type = 2;</code>
         */
        @Override
        public String getDataType() {
            return dataType_;
        }
        /**
         * <code>string data_type = 2;</code>
         */
        @Override
        public ByteString getDataTypeBytes() {
            // Encodes a fresh UTF-8 copy on every call; nothing is cached, so repeated calls on a
            // long string repeat the work.
            return ByteString.copyFromUtf8(dataType_)
;        }
        /**
         * <code>string data_type = 2;</code>
         */
        private void setDataType(
                String value) {
            Objects.requireNonNull(value);

            dataType_ = value;
        }
        /**
         * <code>string data_type = 2;</code>
         */
        private void clearDataType() {

            // Reads the default instance's value, "" as set by the constructor, so a cleared field
            // matches an untouched message and is again left out by writeTo.
            dataType_ = getDefaultInstance().getDataType();
        }
        /**
         * <code>string data_type = 2;</code>
         */
        private void setDataTypeBytes(
                ByteString value) {
            Objects.requireNonNull(value);
            // Throws before the field changes when the bytes are not valid UTF-8, so the stored
            // String re-encodes to the same bytes through getDataTypeBytes.
            checkByteStringIsUtf8(value);
            dataType_ = value.toStringUtf8();

        }

        public static final int REQUESTING_APP_FIELD_NUMBER = 3;
        /**
         * Same rules as dataType_: non-null, "" by default, and left off the wire while empty.
         */
        private String requestingApp_;
        /**
         * <code>string requesting_app = 3;</code>
         */
        @Override
        public String getRequestingApp() {
            return requestingApp_;
        }
        /**
         * <code>string requesting_app = 3;</code>
         */
        @Override
        public ByteString getRequestingAppBytes() {
            // Builds a new UTF-8 ByteString on each call, like getDataTypeBytes.
            return ByteString.copyFromUtf8(requestingApp_)
;        }
        /**
         * <code>string requesting_app = 3;</code>
         */
        private void setRequestingApp(
                String value) {
            Objects.requireNonNull(value);

            requestingApp_ = value;
        }
        /**
         * <code>string requesting_app = 3;</code>
         */
        private void clearRequestingApp() {

            // Restores "" from the default instance, after which writeTo skips field 3 again.
            requestingApp_ = getDefaultInstance().getRequestingApp();
        }
        /**
         * <code>string requesting_app = 3;</code>
         */
        private void setRequestingAppBytes(
                ByteString value) {
            Objects.requireNonNull(value);
            // Rejects bytes that are not valid UTF-8 before assigning, leaving the old value in
            // place on failure.
            checkByteStringIsUtf8(value);
            requestingApp_ = value.toStringUtf8();

        }

        public static final int REQUEST_ID_FIELD_NUMBER = 4;
        /**
         * Signed 64-bit value sent as sfixed64, so when non-zero it costs a 1-byte tag plus 8
         * value bytes, whatever its size or sign; 0 is the default and is not written.
         */
        private long requestId_;
        /**
         * <code>sfixed64 request_id = 4;</code>
         */
        @Override
        public long getRequestId() {
            return requestId_;
        }
        /**
         * <code>sfixed64 request_id = 4;</code>
         */
        private void setRequestId(long value) {

            // Any long is accepted, 0 included, and 0 is then indistinguishable from an unset
            // field once the message is serialized and parsed again.
            requestId_ = value;
        }
        /**
         * <code>sfixed64 request_id = 4;</code>
         */
        private void clearRequestId() {

            requestId_ = 0L;
        }

        public static final int RESPONSE_ID_FIELD_NUMBER = 5;
        /**
         * Encoded like requestId_ but under field 5, which is wire tag 41 (5 << 3 | 1).
         */
        private long responseId_;
        /**
         * <code>sfixed64 response_id = 5;</code>
         */
        @Override
        public long getResponseId() {
            return responseId_;
        }
        /**
         * <code>sfixed64 response_id = 5;</code>
         */
        private void setResponseId(long value) {

            responseId_ = value;
        }
        /**
         * <code>sfixed64 response_id = 5;</code>
         */
        private void clearResponseId() {

            responseId_ = 0L;
        }

        public static final int QUERY_MESSAGE_FIELD_NUMBER = 6;
        /**
         * Raw payload held as a ByteString; empty means unset, and writeTo leaves it out then.
         */
        private ByteString queryMessage_;
        /**
         * <code>bytes query_message = 6;</code>
         */
        @Override
        public ByteString getQueryMessage() {
            // Returns the stored ByteString itself; ByteString cannot be changed, so handing it
            // out exposes no mutable state.
            return queryMessage_;
        }
        /**
         * <code>bytes query_message = 6;</code>
         */
        private void setQueryMessage(ByteString value) {
            // Null is rejected; pass ByteString.EMPTY or call clearQueryMessage to empty the
            // field.
            Objects.requireNonNull(value);

            queryMessage_ = value;
        }
        /**
         * <code>bytes query_message = 6;</code>
         */
        private void clearQueryMessage() {

            // Resets to the default instance's value, the ByteString.EMPTY set in the constructor.
            queryMessage_ = getDefaultInstance().getQueryMessage();
        }

        public static final int ADDITIONAL_PROPS_FIELD_NUMBER = 7;
        /**
         * Holder class, so the map-entry template is built on first use of the map field through
         * Java's class initialization; it types the key as a string with default "" and the value
         * as bytes with default empty, which decides how every entry is encoded as a nested
         * message.
         */
        private static final class AdditionalPropsDefaultEntryHolder {
            static final MapEntryLite<
                    String, ByteString> defaultEntry =
                    MapEntryLite
                            .newDefaultInstance(
                                    WireFormat.FieldType.STRING,
                                    "",
                                    WireFormat.FieldType.BYTES,
                                    ByteString.EMPTY);
        }
        /**
         * Starts as MapFieldLite.emptyMapField(), which is not mutable; writes must go through
         * internalGetMutableAdditionalProps so they land on a private copy instead.
         */
        private MapFieldLite<
                String, ByteString> additionalProps_ =
                MapFieldLite.emptyMapField();
        private MapFieldLite<String, ByteString>
        internalGetAdditionalProps() {
            // Returns the live field, not a copy; callers only query it or wrap it in a read-only
            // view.
            return additionalProps_;
        }
        private MapFieldLite<String, ByteString>
        internalGetMutableAdditionalProps() {
            // Copies on the first write after construction or after MAKE_IMMUTABLE froze the map,
            // so edits never land on a frozen map that another message may still hold.
            if (!additionalProps_.isMutable()) {
                additionalProps_ = additionalProps_.mutableCopy();
            }
            return additionalProps_;
        }

        @Override
        public int getAdditionalPropsCount() {
            // Counts distinct keys: a key read twice from the wire replaces its earlier value
            // instead of adding a second entry.
            return internalGetAdditionalProps().size();
        }
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
         */

        @Override
        public boolean containsAdditionalProps(
                String key) {
            // Null keys are refused up front with NullPointerException; keys in this map are
            // non-null strings.
            Objects.requireNonNull(key);

            return internalGetAdditionalProps().containsKey(key);
        }
        /**
         * Use {@link #getAdditionalPropsMap()} instead.
         */
        @Override
        @Deprecated
        public Map<String, ByteString> getAdditionalProps() {
            // Alias that returns the same unmodifiable view as getAdditionalPropsMap.
            return getAdditionalPropsMap();
        }
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
         */

        @Override
        public Map<String, ByteString> getAdditionalPropsMap() {
            // Wraps the live map in an unmodifiable view instead of copying, so the view shows
            // this message's entries and any attempt to change it throws
            // UnsupportedOperationException.
            return Collections.unmodifiableMap(
                    internalGetAdditionalProps());
        }
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
         */

        @Override
        public ByteString getAdditionalPropsOrDefault(
                String key,
                ByteString defaultValue) {
            Objects.requireNonNull(key);

            Map<String, ByteString> map =
                    internalGetAdditionalProps();
            // Returns defaultValue, which may itself be null, only when the key is absent; for
            // example, with entry "a" present, a lookup of "b" with default ByteString.EMPTY
            // yields EMPTY.
            return map.containsKey(key) ? map.get(key) : defaultValue;
        }
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
         */

        @Override
        public ByteString getAdditionalPropsOrThrow(
                String key) {
            Objects.requireNonNull(key);

            Map<String, ByteString> map =
                    internalGetAdditionalProps();
            // A missing key throws IllegalArgumentException with no message, so callers that
            // expect absence should use containsAdditionalProps or the OrDefault form.
            if (!map.containsKey(key)) {
                throw new IllegalArgumentException();
            }
            return map.get(key);
        }

        private Map<String, ByteString>
        getMutableAdditionalPropsMap() {
            // Called only by the Builder after copyOnWrite, so any map copy made here belongs to
            // the builder's private instance.
            return internalGetMutableAdditionalProps();
        }

        @Override
        public void writeTo(CodedOutputStream output)  throws IOException {

            // Writes the present fields in ascending field number and leaves out every field at
            // its default, so an untouched message writes zero bytes; the presence tests here must
            // stay in step with getSerializedSize or the declared and written sizes disagree.
            if (clientVersion_ != null) {
                // Written as a length-delimited nested message: tag byte 10, then the sub-message
                // size as a varint, then its bytes.
                output.writeMessage(1, getClientVersion());
            }
            // Empty strings are skipped, so a string set to "" is not sent and reads back as
            // unset.
            if (!dataType_.isEmpty()) {
                output.writeString(2, getDataType());
            }
            if (!requestingApp_.isEmpty()) {
                output.writeString(3, getRequestingApp());
            }
            if (requestId_ != 0L) {
                output.writeSFixed64(4, requestId_);
            }
            if (responseId_ != 0L) {
                output.writeSFixed64(5, responseId_);
            }
            if (!queryMessage_.isEmpty()) {
                output.writeBytes(6, queryMessage_);
            }
            // Each map entry becomes its own field-7 record holding the key as field 1 and the
            // value as field 2; output order follows whatever order the map iterates in.
            for (Map.Entry<String, ByteString> entry
                    : internalGetAdditionalProps().entrySet()) {
                com.google.protobuf.MapEntryLite<String, ByteString>
                        additionalProps = AdditionalPropsDefaultEntryHolder.defaultEntry;
                // The shared defaultEntry serves only as the encoding template; the key and value
                // of each entry are passed in per call.
                additionalProps.serializeTo(output, 7, entry.getKey(), entry.getValue());
            }
        }

        @Override
        public int getSerializedSize() {
            // Returns the cached size unless it is the -1 sentinel; nothing in this method clears
            // the cache, so it relies on the fields staying unchanged once a size has been
            // computed.
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (clientVersion_ != null) {
                // Counts tag, length varint and nested size: a ClientVersion holding only major =
                // 1 is 2 bytes inside, so field 1 costs 1 + 1 + 2 = 4 bytes.
                size += CodedOutputStream
                        .computeMessageSize(1, getClientVersion());
            }
            if (!dataType_.isEmpty()) {
                // Example: data_type "abc" costs 1 tag byte + 1 length byte + 3 data bytes = 5.
                size += CodedOutputStream.computeStringSize(2, getDataType());
            }
            if (!requestingApp_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(3, getRequestingApp());
            }
            if (requestId_ != 0L) {
                // sfixed64 has a fixed cost of 1 tag byte + 8 value bytes = 9, for any non-zero
                // value.
                size += CodedOutputStream
                        .computeSFixed64Size(4, requestId_);
            }
            if (responseId_ != 0L) {
                size += CodedOutputStream
                        .computeSFixed64Size(5, responseId_);
            }
            if (!queryMessage_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(6, queryMessage_);
            }
            for (Map.Entry<String, ByteString> entry
                    : internalGetAdditionalProps().entrySet()) {
                com.google.protobuf.MapEntryLite<String, ByteString>
                        additionalProps
                        = AdditionalPropsDefaultEntryHolder.defaultEntry;
                // Example: key "k" with a 2-byte value gives an entry body of 3 bytes for the key
                // (tag, length, "k") plus 4 for the value (tag, length, 2 bytes) = 7, plus 1 outer
                // tag byte and 1 length byte, 9 bytes in all.
                size += additionalProps.computeMessageSize(7, entry.getKey(), entry.getValue());
            }

            memoizedSerializedSize = size;
            return size;
        }

        public static BroadcastQuery parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            // Each parse overload hands DEFAULT_INSTANCE to the library helper, which gets a fresh
            // instance through NEW_MUTABLE_INSTANCE and fills it through MERGE_FROM_STREAM;
            // malformed input comes back as InvalidProtocolBufferException.
            return parseFrom(DEFAULT_INSTANCE, data);
        }
        public static BroadcastQuery parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Same as the one-argument form, with the registry forwarded into the parse and on to
            // nested reads such as client_version.
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static BroadcastQuery parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            // Parses the whole array as one message.
            return parseFrom(DEFAULT_INSTANCE, data);
        }
        public static BroadcastQuery parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static BroadcastQuery parseFrom(InputStream input)
                throws IOException {
            // Reads the stream to its end as one message; I/O errors from the stream are passed on
            // as IOException.
            return parseFrom(DEFAULT_INSTANCE, input);
        }
        public static BroadcastQuery parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static BroadcastQuery parseDelimitedFrom(InputStream input)
                throws IOException {
            // Reads a varint length prefix and then exactly that many bytes, so several messages
            // can sit back to back on one stream; the library returns null if the stream is
            // already at its end.
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static BroadcastQuery parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static BroadcastQuery parseFrom(
                CodedInputStream input)
                throws IOException {
            // Consumes tags from the caller's stream until its end or current limit, leaving the
            // stream positioned after the data read.
            return parseFrom(DEFAULT_INSTANCE, input);
        }
        public static BroadcastQuery parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            // Starts from the frozen default, so the builder begins with every field at its
            // default and copies before its first change.
            return (Builder) DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(BroadcastQuery prototype) {
            // Copies only the fields set in prototype (non-empty strings and bytes, non-zero ids,
            // a present client_version, all map entries), which with these defaults yields an
            // equal message.
            return (Builder) DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        protected Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            // Single entry point through which the lite runtime asks this class for instances,
            // builders, merging, parsing and the parser; each case returns what that operation
            // expects, and any other operation falls to the UnsupportedOperationException at the
            // end.
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    // Fresh instance with empty defaults; parsing and the builder's copyOnWrite
                    // fill an instance like this rather than the default one.
                    return new BroadcastQuery();
                }
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    // Freezes the map field, the one mutable container here; the other fields are
                    // values or references changed only through the private setters.
                    additionalProps_.makeImmutable();
                    return null;
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case VISIT: {
                    // Combines this message with other field by field through the visitor: each
                    // call gets a has-flag and a value for both sides, where has means non-empty,
                    // non-zero, or non-null for client_version, and the visitor picks or merges
                    // the result.
                    Visitor visitor = (Visitor) arg0;
                    BroadcastQuery other = (BroadcastQuery) arg1;
                    clientVersion_ = visitor.visitMessage(clientVersion_, other.clientVersion_);
                    dataType_ = visitor.visitString(!dataType_.isEmpty(), dataType_,
                            !other.dataType_.isEmpty(), other.dataType_);
                    requestingApp_ = visitor.visitString(!requestingApp_.isEmpty(), requestingApp_,
                            !other.requestingApp_.isEmpty(), other.requestingApp_);
                    requestId_ = visitor.visitLong(requestId_ != 0L, requestId_,
                            other.requestId_ != 0L, other.requestId_);
                    responseId_ = visitor.visitLong(responseId_ != 0L, responseId_,
                            other.responseId_ != 0L, other.responseId_);
                    queryMessage_ = visitor.visitByteString(queryMessage_ != ByteString.EMPTY, queryMessage_,
                            other.queryMessage_ != ByteString.EMPTY, other.queryMessage_);
                    // Under a merge visitor, entries of other are added to this map and replace
                    // values under equal keys.
                    additionalProps_ = visitor.visitMap(
                            additionalProps_, other.internalGetAdditionalProps());
                    if (visitor == MergeFromVisitor
                            .INSTANCE) {
                        bitField0_ |= other.bitField0_;
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                    try {
                        // Reads tag after tag into this instance; a tag packs field number and
                        // wire type as number << 3 | type, so 10 is field 1 length-delimited, 33
                        // is field 4 as fixed 64-bit, and 58 is field 7 length-delimited.
                        boolean done = false;
                        while (!done) {
                            int tag = input.readTag();
                            switch (tag) {
                                // readTag returns 0 at the end of input or of the current limit,
                                // which ends the loop normally.
                                case 0:
                                    done = true;
                                    break;
                                case 10: {
                                    ClientVersion.Builder subBuilder = null;
                                    // A repeated field 1 is merged into the earlier value rather
                                    // than replacing it: vendor "a" read first, then a second
                                    // record with only major 3, yields vendor "a" and major 3.
                                    if (clientVersion_ != null) {
                                        subBuilder = clientVersion_.toBuilder();
                                    }
                                    clientVersion_ = input.readMessage(
                                            ClientVersion.parser(), extensionRegistry);
                                    if (subBuilder != null) {
                                        subBuilder.mergeFrom(clientVersion_);
                                        clientVersion_ = subBuilder.buildPartial();
                                    }

                                    break;
                                }
                                case 18: {
                                    // Invalid UTF-8 throws InvalidProtocolBufferException, handled
                                    // below; a later field-2 tag overwrites the earlier value, so
                                    // the last one wins.
                                    String s = input.readStringRequireUtf8();

                                    dataType_ = s;
                                    break;
                                }
                                case 26: {
                                    String s = input.readStringRequireUtf8();

                                    requestingApp_ = s;
                                    break;
                                }
                                // Tag 33 is field 4 with wire type 1 (fixed 64-bit); the same
                                // field sent with another wire type produces a different tag,
                                // reaches default and is skipped.
                                case 33: {

                                    requestId_ = input.readSFixed64();
                                    break;
                                }
                                case 41: {

                                    responseId_ = input.readSFixed64();
                                    break;
                                }
                                case 50: {

                                    // readBytes returns the payload as a ByteString; a repeated
                                    // tag keeps only the last value.
                                    queryMessage_ = input.readBytes();
                                    break;
                                }
                                case 58: {
                                    // Makes the map writable before inserting, since a fresh
                                    // instance still holds the immutable empty map field.
                                    if (!additionalProps_.isMutable()) {
                                        additionalProps_ = additionalProps_.mutableCopy();
                                    }
                                    // Reads one length-delimited entry and puts it into the map,
                                    // so a repeated key keeps the later value; an entry missing
                                    // its key or value takes the template's default, "" or empty
                                    // bytes.
                                    AdditionalPropsDefaultEntryHolder.defaultEntry.parseInto(
                                            additionalProps_, input, extensionRegistry);
                                    break;
                                }
                                default: {
                                    // Unknown fields are skipped and dropped rather than kept;
                                    // skipField returns false on an end-group tag, which also ends
                                    // the loop.
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // dynamicMethod declares no checked exceptions, so parse errors are
                        // wrapped in RuntimeException; setUnfinishedMessage attaches this partly
                        // filled instance, so fields read before the error stay reachable from the
                        // exception.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        // Plain I/O failures become InvalidProtocolBufferException carrying the
                        // same message text before wrapping, so callers see a single exception
                        // type for both kinds of failure.
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                case GET_DEFAULT_INSTANCE: {
                    // MERGE_FROM_STREAM has no return of its own and falls through to here after a
                    // clean parse, so it also returns DEFAULT_INSTANCE; the parsed data lives in
                    // the instance being filled, not in this return value.
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Double-checked locking: the volatile PARSER field makes a parser published
                    // by one thread visible to others, and the second null test inside the lock
                    // stops two threads from each creating one.
                    if (PARSER == null) {    synchronized (BroadcastQuery.class) {
                        if (PARSER == null) {
                            // The parser builds new instances from DEFAULT_INSTANCE's
                            // NEW_MUTABLE_INSTANCE case and fills them through MERGE_FROM_STREAM.
                            PARSER = new DefaultInstanceBasedParser<BroadcastQuery>(
                                    DEFAULT_INSTANCE);
                        }
                    }
                    }
                    return PARSER;
                }
            }
            throw new UnsupportedOperationException();
        }


        private static final BroadcastQuery DEFAULT_INSTANCE;
        static {
            // Created once when the class loads and frozen at once, before any builder or parser
            // can use it; builders seeded from it must copy it before writing.
            DEFAULT_INSTANCE = new BroadcastQuery();
            DEFAULT_INSTANCE.makeImmutable();
        }

        public static BroadcastQuery getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile Parser<BroadcastQuery> PARSER;

        public static Parser<BroadcastQuery> parser() {
            // Goes through getParserForType, which asks dynamicMethod for GET_PARSER, so all
            // callers share the single PARSER created on first use.
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Mutable builder keeping a BroadcastQuery in the inherited instance field; getters read
         * that instance directly, and each mutator calls copyOnWrite first so changes land on a
         * private copy rather than on the default instance or a message already returned by
         * build().
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        BroadcastQuery, Builder> implements
                BroadcastQueryOrBuilder {
            // Construct using com.google.bbq.Protobufs.BroadcastQuery.newBuilder()
            private Builder() {
                // Seeds the builder with the default instance; the first mutator's copyOnWrite
                // swaps it for a writable copy.
                super(DEFAULT_INSTANCE);
            }


            /**
             * <code>ClientVersion client_version = 1;</code>
             */
            @Override
            public boolean hasClientVersion() {
                return instance.hasClientVersion();
            }
            /**
             * <code>ClientVersion client_version = 1;</code>
             */
            @Override
            public ClientVersion getClientVersion() {
                return instance.getClientVersion();
            }
            /**
             * <code>ClientVersion client_version = 1;</code>
             */
            public Builder setClientVersion(ClientVersion value) {
                // copyOnWrite must precede the setter, since calling the private setter on a
                // shared instance would change a message others hold.
                copyOnWrite();
                instance.setClientVersion(value);
                return this;
            }
            /**
             * <code>ClientVersion client_version = 1;</code>
             */
            public Builder setClientVersion(
                    ClientVersion.Builder builderForValue) {
                copyOnWrite();
                instance.setClientVersion(builderForValue);
                return this;
            }
            /**
             * <code>ClientVersion client_version = 1;</code>
             */
            public Builder mergeClientVersion(ClientVersion value) {
                copyOnWrite();
                // Merges into whatever client_version the copied instance already holds, using the
                // rules of BroadcastQuery.mergeClientVersion.
                instance.mergeClientVersion(value);
                return this;
            }
            /**
             * <code>ClientVersion client_version = 1;</code>
             */
            public Builder clearClientVersion() {  copyOnWrite();
                // Sets the field to null, so hasClientVersion turns false and getClientVersion
                // falls back to the default.
                instance.clearClientVersion();
                return this;
            }

            /**
             * <code>string data_type = 2;</code>
             */
            @Override
            public String getDataType() {
                return instance.getDataType();
            }
            /**
             * <code>string data_type = 2;</code>
             */
            @Override
            public ByteString getDataTypeBytes() {
                return instance.getDataTypeBytes();
            }
            /**
             * <code>string data_type = 2;</code>
             */
            public Builder setDataType(
                    String value) {
                copyOnWrite();
                // Null is rejected by the instance setter after the copy is made, so a failed call
                // leaves a fresh copy with data_type unchanged.
                instance.setDataType(value);
                return this;
            }
            /**
             * <code>string data_type = 2;</code>
             */
            public Builder clearDataType() {
                copyOnWrite();
                instance.clearDataType();
                return this;
            }
            /**
             * <code>string data_type = 2;</code>
             */
            public Builder setDataTypeBytes(
                    ByteString value) {
                copyOnWrite();
                // Invalid UTF-8 throws from the instance setter, leaving data_type as it was.
                instance.setDataTypeBytes(value);
                return this;
            }

            /**
             * <code>string requesting_app = 3;</code>
             */
            @Override
            public String getRequestingApp() {
                return instance.getRequestingApp();
            }
            /**
             * <code>string requesting_app = 3;</code>
             */
            @Override
            public ByteString getRequestingAppBytes() {
                return instance.getRequestingAppBytes();
            }
            /**
             * <code>string requesting_app = 3;</code>
             */
            public Builder setRequestingApp(
                    String value) {
                copyOnWrite();
                instance.setRequestingApp(value);
                return this;
            }
            /**
             * <code>string requesting_app = 3;</code>
             */
            public Builder clearRequestingApp() {
                copyOnWrite();
                instance.clearRequestingApp();
                return this;
            }
            /**
             * <code>string requesting_app = 3;</code>
             */
            public Builder setRequestingAppBytes(
                    ByteString value) {
                copyOnWrite();
                instance.setRequestingAppBytes(value);
                return this;
            }

            /**
             * <code>sfixed64 request_id = 4;</code>
             */
            @Override
            public long getRequestId() {
                return instance.getRequestId();
            }
            /**
             * <code>sfixed64 request_id = 4;</code>
             */
            public Builder setRequestId(long value) {
                copyOnWrite();
                // Any long, negatives included, is stored; 0 behaves the same as clearing the
                // field.
                instance.setRequestId(value);
                return this;
            }
            /**
             * <code>sfixed64 request_id = 4;</code>
             */
            public Builder clearRequestId() {
                copyOnWrite();
                instance.clearRequestId();
                return this;
            }

            /**
             * <code>sfixed64 response_id = 5;</code>
             */
            @Override
            public long getResponseId() {
                return instance.getResponseId();
            }
            /**
             * <code>sfixed64 response_id = 5;</code>
             */
            public Builder setResponseId(long value) {
                copyOnWrite();
                instance.setResponseId(value);
                return this;
            }
            /**
             * <code>sfixed64 response_id = 5;</code>
             */
            public Builder clearResponseId() {
                copyOnWrite();
                instance.clearResponseId();
                return this;
            }

            /**
             * <code>bytes query_message = 6;</code>
             */
            @Override
            public ByteString getQueryMessage() {
                return instance.getQueryMessage();
            }
            /**
             * <code>bytes query_message = 6;</code>
             */
            public Builder setQueryMessage(ByteString value) {
                copyOnWrite();
                // Null is rejected after the copy; use clearQueryMessage to empty the payload.
                instance.setQueryMessage(value);
                return this;
            }
            /**
             * <code>bytes query_message = 6;</code>
             */
            public Builder clearQueryMessage() {
                copyOnWrite();
                instance.clearQueryMessage();
                return this;
            }


            @Override
            public int getAdditionalPropsCount() {
                // Reads through a view of the instance map without calling copyOnWrite, so reading
                // never triggers a copy.
                return instance.getAdditionalPropsMap().size();
            }
            /**
             * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
             */

            @Override
            public boolean containsAdditionalProps(
                    String key) {
                Objects.requireNonNull(key);

                return instance.getAdditionalPropsMap().containsKey(key);
            }
            /**
             * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
             */
            public Builder clearAdditionalProps() {
                copyOnWrite();
                // Empties the builder's private map; getMutableAdditionalPropsMap copies a frozen
                // map first, so a message built earlier keeps its entries.
                instance.getMutableAdditionalPropsMap().clear();
                return this;
            }
            /**
             * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
             */

            public Builder removeAdditionalProps(
                    String key) {
                Objects.requireNonNull(key);

                copyOnWrite();
                // Removing an absent key changes no entries, but the copy step still runs.
                instance.getMutableAdditionalPropsMap().remove(key);
                return this;
            }
            /**
             * Use {@link #getAdditionalPropsMap()} instead.
             */
            @Override
            @Deprecated
            public Map<String, ByteString> getAdditionalProps() {
                return getAdditionalPropsMap();
            }
            /**
             * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
             */

            @Override
            public Map<String, ByteString> getAdditionalPropsMap() {
                // Adds a second read-only layer over the view the instance already returns;
                // contents and order are the same.
                return Collections.unmodifiableMap(
                        instance.getAdditionalPropsMap());
            }
            /**
             * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
             */

            @Override
            public ByteString getAdditionalPropsOrDefault(
                    String key,
                    ByteString defaultValue) {
                Objects.requireNonNull(key);


                Map<String, ByteString> map = instance.getAdditionalPropsMap();
                return map.containsKey(key) ? map.get(key) : defaultValue;
            }
            /**
             * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
             */

            @Override
            public ByteString getAdditionalPropsOrThrow(
                    String key) {
                Objects.requireNonNull(key);

                Map<String, ByteString> map = instance.getAdditionalPropsMap();
                if (!map.containsKey(key)) {
                    // Throws IllegalArgumentException with no message when the key is absent,
                    // matching the message class.
                    throw new IllegalArgumentException();
                }
                return map.get(key);
            }

            public Builder putAdditionalProps(
                    String key,
                    ByteString value) {
                // Key and value must both be non-null; putting an existing key replaces its value,
                // so put("a", x) then put("a", y) leaves one entry holding y.
                Objects.requireNonNull(key);

                Objects.requireNonNull(value);
                copyOnWrite();
                instance.getMutableAdditionalPropsMap().put(key, value);
                return this;
            }
            /**
             * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
             */

            public Builder putAllAdditionalProps(
                    Map<String, ByteString> values) {
                copyOnWrite();
                // Adds every entry of values, replacing the value of any key already present.
                instance.getMutableAdditionalPropsMap().putAll(values);
                return this;
            }
        }

    }

    /**
     * Read view of a vendor string and three unsigned 32-bit numbers, shared by ClientVersion and
     * its Builder.
     */
    public interface ClientVersionOrBuilder
            extends MessageLiteOrBuilder {

        /**
         * Vendor of the client.
         *
         * <code>string vendor = 1;</code>
         */
        String getVendor();
        /**
         * Vendor of the client.
         *
         * <code>string vendor = 1;</code>
         */
        ByteString getVendorBytes();

        /**
         * Major version of the client.
         *
         * <code>uint32 major = 2;</code>
         */
        int getMajor();

        /**
         * Minor version of the client.
         *
         * <code>uint32 minor = 3;</code>
         */
        int getMinor();

        /**
         * Patch of the client.
         *
         * <code>uint32 patch = 4;</code>
         */
        int getPatch();
    }

    /**
     * Message with one string and three uint32 fields, embedded as field 1 of BroadcastQuery; it
     * holds no map or sub-message, so freezing it needs no work.
     */
    public  static final class ClientVersion extends
            GeneratedMessageLite<
                    ClientVersion, ClientVersion.Builder> implements
            ClientVersionOrBuilder {
        /**
         * Only vendor_ needs an explicit value; the three ints start at 0 by Java rules, which is
         * the default that writeTo leaves out.
         */
        private ClientVersion() {
            vendor_ = "";
        }
        public static final int VENDOR_FIELD_NUMBER = 1;
        /**
         * Non-null; "" means unset and is not written.
         */
        private String vendor_;
        /**
         * Vendor of the client.
         *
         * <code>string vendor = 1;</code>
         */
        @Override
        public String getVendor() {
            return vendor_;
        }
        /**
         * Vendor of the client.
         *
         * <code>string vendor = 1;</code>
         */
        @Override
        public ByteString getVendorBytes() {
            // Encodes a new UTF-8 ByteString on each call; nothing is cached.
            return ByteString.copyFromUtf8(vendor_)
;        }
        /**
         * Vendor of the client.
         *
         * <code>string vendor = 1;</code>
         */
        private void setVendor(
                String value) {
            Objects.requireNonNull(value);

            vendor_ = value;
        }
        /**
         * Vendor of the client.
         *
         * <code>string vendor = 1;</code>
         */
        private void clearVendor() {

            // Restores "" from the default instance, so writeTo skips field 1 again.
            vendor_ = getDefaultInstance().getVendor();
        }
        /**
         * Vendor of the client.
         *
         * <code>string vendor = 1;</code>
         */
        private void setVendorBytes(
                ByteString value) {
            Objects.requireNonNull(value);
            // Throws on bytes that are not valid UTF-8 before the field changes.
            checkByteStringIsUtf8(value);
            vendor_ = value.toStringUtf8();

        }

        public static final int MAJOR_FIELD_NUMBER = 2;
        /**
         * Holds the uint32 bits in a Java int: a wire value above 2147483647 reads back negative,
         * so 4294967295 appears as -1, and setMajor(-1) sends that same value.
         */
        private int major_;
        /**
         * Major version of the client.
         *
         * <code>uint32 major = 2;</code>
         */
        @Override
        public int getMajor() {
            return major_;
        }
        /**
         * Major version of the client.
         *
         * <code>uint32 major = 2;</code>
         */
        private void setMajor(int value) {

            major_ = value;
        }
        /**
         * Major version of the client.
         *
         * <code>uint32 major = 2;</code>
         */
        private void clearMajor() {

            major_ = 0;
        }

        public static final int MINOR_FIELD_NUMBER = 3;
        /**
         * Same uint32-in-int handling as major_.
         */
        private int minor_;
        /**
         * Minor version of the client.
         *
         * <code>uint32 minor = 3;</code>
         */
        @Override
        public int getMinor() {
            return minor_;
        }
        /**
         * Minor version of the client.
         *
         * <code>uint32 minor = 3;</code>
         */
        private void setMinor(int value) {

            minor_ = value;
        }
        /**
         * Minor version of the client.
         *
         * <code>uint32 minor = 3;</code>
         */
        private void clearMinor() {

            minor_ = 0;
        }

        public static final int PATCH_FIELD_NUMBER = 4;
        /**
         * Same uint32-in-int handling as major_ and minor_.
         */
        private int patch_;
        /**
         * Patch of the client.
         *
         * <code>uint32 patch = 4;</code>
         */
        @Override
        public int getPatch() {
            return patch_;
        }
        /**
         * Patch of the client.
         *
         * <code>uint32 patch = 4;</code>
         */
        private void setPatch(int value) {

            patch_ = value;
        }
        /**
         * Patch of the client.
         *
         * <code>uint32 patch = 4;</code>
         */
        private void clearPatch() {

            patch_ = 0;
        }

        @Override
        public void writeTo(CodedOutputStream output)  throws IOException {

            // Same presence rule as the other messages: an empty vendor and zero numbers are left
            // out, so a default ClientVersion writes nothing, and as field 1 of BroadcastQuery it
            // costs only its tag and a 0 length.
            if (!vendor_.isEmpty()) {
                output.writeString(1, getVendor());
            }
            if (major_ != 0) {
                // Varint encoding: 1 byte for 0 to 127, 2 bytes for 128 to 16383, and 5 bytes for
                // a negative int, since its bits count as a value of at least 2^31.
                output.writeUInt32(2, major_);
            }
            if (minor_ != 0) {
                output.writeUInt32(3, minor_);
            }
            if (patch_ != 0) {
                output.writeUInt32(4, patch_);
            }
        }

        @Override
        public int getSerializedSize() {
            // Same -1 sentinel cache as BroadcastQuery.getSerializedSize, with the same reliance
            // on fields not changing afterwards.
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (!vendor_.isEmpty()) {
                size += CodedOutputStream.computeStringSize(1, getVendor());
            }
            if (major_ != 0) {
                size += CodedOutputStream
                        .computeUInt32Size(2, major_);
            }
            if (minor_ != 0) {
                size += CodedOutputStream
                        .computeUInt32Size(3, minor_);
            }
            if (patch_ != 0) {
                size += CodedOutputStream
                        .computeUInt32Size(4, patch_);
            }
            memoizedSerializedSize = size;
            return size;
        }

        public static ClientVersion parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            // Parses through DEFAULT_INSTANCE like the BroadcastQuery overloads; BroadcastQuery's
            // parse loop reaches ClientVersion through parser() rather than these methods.
            return parseFrom(DEFAULT_INSTANCE, data);
        }
        public static ClientVersion parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ClientVersion parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }
        public static ClientVersion parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static ClientVersion parseFrom(InputStream input)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }
        public static ClientVersion parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static ClientVersion parseDelimitedFrom(InputStream input)
                throws IOException {
            // Reads a varint length prefix, then that many bytes, so records can be stacked on one
            // stream.
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static ClientVersion parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static ClientVersion parseFrom(
                CodedInputStream input)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }
        public static ClientVersion parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(ClientVersion prototype) {
            // Copies the non-empty vendor and non-zero numbers of prototype into a fresh builder.
            return (Builder) DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        protected Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            // Same dispatch as BroadcastQuery.dynamicMethod, minus the map and sub-message
            // handling.
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new ClientVersion();
                }
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    // Nothing to freeze: every field is a String or int, so MAKE_IMMUTABLE only
                    // returns null.
                    return null;
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case VISIT: {
                    Visitor visitor = (Visitor) arg0;
                    ClientVersion other = (ClientVersion) arg1;
                    // Under merge, a non-empty vendor or non-zero number in other wins, while
                    // empty or zero ones leave this side's value in place.
                    vendor_ = visitor.visitString(!vendor_.isEmpty(), vendor_,
                            !other.vendor_.isEmpty(), other.vendor_);
                    major_ = visitor.visitInt(major_ != 0, major_,
                            other.major_ != 0, other.major_);
                    minor_ = visitor.visitInt(minor_ != 0, minor_,
                            other.minor_ != 0, other.minor_);
                    patch_ = visitor.visitInt(patch_ != 0, patch_,
                            other.patch_ != 0, other.patch_);
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                    try {
                        boolean done = false;
                        while (!done) {
                            // Tags here: 10 is vendor (field 1, length-delimited), and 16, 24 and
                            // 32 are major, minor and patch (fields 2 to 4, varint).
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10: {
                                    String s = input.readStringRequireUtf8();

                                    vendor_ = s;
                                    break;
                                }
                                case 16: {

                                    // readUInt32 returns the unsigned value in an int, so values
                                    // above 2147483647 arrive negative.
                                    major_ = input.readUInt32();
                                    break;
                                }
                                case 24: {

                                    minor_ = input.readUInt32();
                                    break;
                                }
                                case 32: {

                                    patch_ = input.readUInt32();
                                    break;
                                }
                                default: {
                                    // Unknown fields are dropped; an end-group tag makes skipField
                                    // return false and ends the loop.
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Wrapped in RuntimeException because dynamicMethod declares no checked
                        // exceptions; the partly filled instance rides along.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                case GET_DEFAULT_INSTANCE: {
                    // Also reached by fall-through from MERGE_FROM_STREAM after a clean parse; the
                    // parsed fields stay in the instance being filled.
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Double-checked locking on the volatile PARSER, so only one parser is created
                    // even under concurrent first calls.
                    if (PARSER == null) {    synchronized (ClientVersion.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser<ClientVersion>(
                                    DEFAULT_INSTANCE);
                        }
                    }
                    }
                    return PARSER;
                }
            }
            throw new UnsupportedOperationException();
        }


        private static final ClientVersion DEFAULT_INSTANCE;
        static {
            // Frozen at class load; a builder seeded from it copies it before its first change.
            DEFAULT_INSTANCE = new ClientVersion();
            DEFAULT_INSTANCE.makeImmutable();
        }

        public static ClientVersion getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile Parser<ClientVersion> PARSER;

        public static Parser<ClientVersion> parser() {
            // Returns the shared parser, creating it on first call through GET_PARSER.
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Mutable builder over a ClientVersion instance; each mutator calls copyOnWrite before
         * touching a field.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        ClientVersion, Builder> implements
                ClientVersionOrBuilder {
            // Construct using com.google.bbq.Protobufs.ClientVersion.newBuilder()
            private Builder() {
                // Starts from the default instance and copies it on the first change.
                super(DEFAULT_INSTANCE);
            }


            /**
             * Vendor of the client.
             *
             * <code>string vendor = 1;</code>
             */
            @Override
            public String getVendor() {
                return instance.getVendor();
            }
            /**
             * Vendor of the client.
             *
             * <code>string vendor = 1;</code>
             */
            @Override
            public ByteString getVendorBytes() {
                return instance.getVendorBytes();
            }
            /**
             * Vendor of the client.
             *
             * <code>string vendor = 1;</code>
             */
            public Builder setVendor(
                    String value) {
                copyOnWrite();
                // Null is rejected by the instance setter after the copy is made.
                instance.setVendor(value);
                return this;
            }
            /**
             * Vendor of the client.
             *
             * <code>string vendor = 1;</code>
             */
            public Builder clearVendor() {
                copyOnWrite();
                instance.clearVendor();
                return this;
            }
            /**
             * Vendor of the client.
             *
             * <code>string vendor = 1;</code>
             */
            public Builder setVendorBytes(
                    ByteString value) {
                copyOnWrite();
                // Invalid UTF-8 throws from the instance setter and vendor stays as it was.
                instance.setVendorBytes(value);
                return this;
            }

            /**
             * Major version of the client.
             *
             * <code>uint32 major = 2;</code>
             */
            @Override
            public int getMajor() {
                return instance.getMajor();
            }
            /**
             * Major version of the client.
             *
             * <code>uint32 major = 2;</code>
             */
            public Builder setMajor(int value) {
                copyOnWrite();
                // Any int is accepted; 0 equals cleared and is not sent, and negatives go out as
                // large unsigned values.
                instance.setMajor(value);
                return this;
            }
            /**
             * Major version of the client.
             *
             * <code>uint32 major = 2;</code>
             */
            public Builder clearMajor() {
                copyOnWrite();
                instance.clearMajor();
                return this;
            }

            /**
             * Minor version of the client.
             *
             * <code>uint32 minor = 3;</code>
             */
            @Override
            public int getMinor() {
                return instance.getMinor();
            }
            /**
             * Minor version of the client.
             *
             * <code>uint32 minor = 3;</code>
             */
            public Builder setMinor(int value) {
                copyOnWrite();
                instance.setMinor(value);
                return this;
            }
            /**
             * Minor version of the client.
             *
             * <code>uint32 minor = 3;</code>
             */
            public Builder clearMinor() {
                copyOnWrite();
                instance.clearMinor();
                return this;
            }

            /**
             * Patch of the client.
             *
             * <code>uint32 patch = 4;</code>
             */
            @Override
            public int getPatch() {
                return instance.getPatch();
            }
            /**
             * Patch of the client.
             *
             * <code>uint32 patch = 4;</code>
             */
            public Builder setPatch(int value) {
                copyOnWrite();
                instance.setPatch(value);
                return this;
            }
            /**
             * Patch of the client.
             *
             * <code>uint32 patch = 4;</code>
             */
            public Builder clearPatch() {
                copyOnWrite();
                instance.clearPatch();
                return this;
            }
        }

    }

    /**
     * Read view shared by BroadcastQueryResponse and its Builder: two ids, a byte payload and a
     * string-to-bytes map.
     */
    public interface BroadcastQueryResponseOrBuilder
            extends MessageLiteOrBuilder {

        /**
         * <code>sfixed64 request_id = 1;</code>
         */
        long getRequestId();

        /**
         * <code>sfixed64 response_id = 2;</code>
         */
        long getResponseId();

        /**
         * <code>bytes response_message = 3;</code>
         */
        ByteString getResponseMessage();

        /**
         * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
         */
        int getAdditionalPropsCount();
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
         */
        boolean containsAdditionalProps(
                String key);
        /**
         * Use {@link #getAdditionalPropsMap()} instead.
         */
        @Deprecated
        Map<String, ByteString>
        getAdditionalProps();
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
         */
        Map<String, ByteString>
        getAdditionalPropsMap();
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
         */

        ByteString getAdditionalPropsOrDefault(
                String key,
                ByteString defaultValue);
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
         */

        ByteString getAdditionalPropsOrThrow(
                String key);
    }

    /**
     * Message with two sfixed64 ids as fields 1 and 2, a byte payload as field 3 and a
     * string-to-bytes map as field 4; otherwise built, encoded and parsed by the same rules as
     * BroadcastQuery.
     */
    public   static final class BroadcastQueryResponse extends
            GeneratedMessageLite<
                    BroadcastQueryResponse, BroadcastQueryResponse.Builder> implements
            BroadcastQueryResponseOrBuilder {
        private BroadcastQueryResponse() {
            // Only the bytes field needs an explicit empty value; the ids start at 0 by Java
            // rules.
            responseMessage_ = ByteString.EMPTY;
        }
        private int bitField0_;
        public static final int REQUEST_ID_FIELD_NUMBER = 1;
        /**
         * Field number 1 here, not 4 as in BroadcastQuery, so its wire tag is 9 (1 << 3 | 1).
         */
        private long requestId_;
        /**
         * <code>sfixed64 request_id = 1;</code>
         */
        @Override
        public long getRequestId() {
            return requestId_;
        }
        /**
         * <code>sfixed64 request_id = 1;</code>
         */
        private void setRequestId(long value) {

            requestId_ = value;
        }
        /**
         * <code>sfixed64 request_id = 1;</code>
         */
        private void clearRequestId() {

            requestId_ = 0L;
        }

        public static final int RESPONSE_ID_FIELD_NUMBER = 2;
        /**
         * Field 2 here, so the wire tag is 17 (2 << 3 | 1).
         */
        private long responseId_;
        /**
         * <code>sfixed64 response_id = 2;</code>
         */
        @Override
        public long getResponseId() {
            return responseId_;
        }
        /**
         * <code>sfixed64 response_id = 2;</code>
         */
        private void setResponseId(long value) {

            responseId_ = value;
        }
        /**
         * <code>sfixed64 response_id = 2;</code>
         */
        private void clearResponseId() {

            responseId_ = 0L;
        }

        public static final int RESPONSE_MESSAGE_FIELD_NUMBER = 3;
        /**
         * Payload as a ByteString; empty means unset and is not written.
         */
        private ByteString responseMessage_;
        /**
         * <code>bytes response_message = 3;</code>
         */
        @Override
        public ByteString getResponseMessage() {
            return responseMessage_;
        }
        /**
         * <code>bytes response_message = 3;</code>
         */
        private void setResponseMessage(ByteString value) {
            // Null is rejected; use clearResponseMessage to empty the payload.
            Objects.requireNonNull(value);

            responseMessage_ = value;
        }
        /**
         * <code>bytes response_message = 3;</code>
         */
        private void clearResponseMessage() {

            // Restores ByteString.EMPTY from the default instance.
            responseMessage_ = getDefaultInstance().getResponseMessage();
        }

        public static final int ADDITIONAL_PROPS_FIELD_NUMBER = 4;
        /**
         * Entry template for field 4, built on first use; the key defaults to "" and the value to
         * empty bytes.
         */
        private static final class AdditionalPropsDefaultEntryHolder {
            static final MapEntryLite<
                    String, ByteString> defaultEntry =
                    MapEntryLite
                            .newDefaultInstance(
                                    WireFormat.FieldType.STRING,
                                    "",
                                    WireFormat.FieldType.BYTES,
                                    ByteString.EMPTY);
        }
        /**
         * Starts as the immutable empty map field; writes go through
         * internalGetMutableAdditionalProps.
         */
        private MapFieldLite<
                String, ByteString> additionalProps_ =
                MapFieldLite.emptyMapField();
        private MapFieldLite<String, ByteString>
        internalGetAdditionalProps() {
            return additionalProps_;
        }
        private MapFieldLite<String, ByteString>
        internalGetMutableAdditionalProps() {
            if (!additionalProps_.isMutable()) {
                // Copies a frozen map before the first write, so a map shared with another message
                // is never edited in place.
                additionalProps_ = additionalProps_.mutableCopy();
            }
            return additionalProps_;
        }

        @Override
        public int getAdditionalPropsCount() {
            return internalGetAdditionalProps().size();
        }
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
         */

        @Override
        public boolean containsAdditionalProps(
                String key) {
            Objects.requireNonNull(key);

            // Null keys throw NullPointerException before the lookup.
            return internalGetAdditionalProps().containsKey(key);
        }
        /**
         * Use {@link #getAdditionalPropsMap()} instead.
         */
        @Override
        @Deprecated
        public Map<String, ByteString> getAdditionalProps() {
            return getAdditionalPropsMap();
        }
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
         */

        @Override
        public Map<String, ByteString> getAdditionalPropsMap() {
            // Unmodifiable view of the live map, not a copy.
            return Collections.unmodifiableMap(
                    internalGetAdditionalProps());
        }
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
         */

        @Override
        public ByteString getAdditionalPropsOrDefault(
                String key,
                ByteString defaultValue) {
            Objects.requireNonNull(key);

            Map<String, ByteString> map =
                    internalGetAdditionalProps();
            // Returns defaultValue, possibly null, only when the key is absent.
            return map.containsKey(key) ? map.get(key) : defaultValue;
        }
        /**
         * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
         */

        @Override
        public ByteString getAdditionalPropsOrThrow(
                String key) {
            Objects.requireNonNull(key);

            Map<String, ByteString> map =
                    internalGetAdditionalProps();
            if (!map.containsKey(key)) {
                // A missing key throws IllegalArgumentException with no message.
                throw new IllegalArgumentException();
            }
            return map.get(key);
        }

        private Map<String, ByteString>
        getMutableAdditionalPropsMap() {
            // Called only by the Builder after copyOnWrite.
            return internalGetMutableAdditionalProps();
        }

        @Override
        public void writeTo(CodedOutputStream output)  throws IOException {

            // Writes ids, then payload, then map entries in ascending field number, skipping zero
            // ids and an empty payload; must match the presence tests in getSerializedSize.
            if (requestId_ != 0L) {
                output.writeSFixed64(1, requestId_);
            }
            if (responseId_ != 0L) {
                output.writeSFixed64(2, responseId_);
            }
            if (!responseMessage_.isEmpty()) {
                output.writeBytes(3, responseMessage_);
            }
            for (Map.Entry<String, ByteString> entry
                    : internalGetAdditionalProps().entrySet()) {
                com.google.protobuf.MapEntryLite<String, ByteString>
                        additionalProps = AdditionalPropsDefaultEntryHolder.defaultEntry;
                // Each entry goes out as its own field-4 record with the key as field 1 and the
                // value as field 2.
                additionalProps.serializeTo(output, 4, entry.getKey(), entry.getValue());
            }
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            // Returns the cached size unless it is the -1 sentinel.
            if (size != -1) return size;

            size = 0;
            if (requestId_ != 0L) {
                // Each non-zero id costs 9 bytes: 1 tag byte + 8 fixed bytes.
                size += CodedOutputStream
                        .computeSFixed64Size(1, requestId_);
            }
            if (responseId_ != 0L) {
                size += CodedOutputStream
                        .computeSFixed64Size(2, responseId_);
            }
            if (!responseMessage_.isEmpty()) {
                size += CodedOutputStream
                        .computeBytesSize(3, responseMessage_);
            }
            for (Map.Entry<String, ByteString> entry
                    : internalGetAdditionalProps().entrySet()) {
                com.google.protobuf.MapEntryLite<String, ByteString>
                        additionalProps
                        = AdditionalPropsDefaultEntryHolder.defaultEntry;
                // Each entry adds its outer tag and length plus the encoded key and value, e.g.
                // key "k" with a 2-byte value costs 9 bytes.
                size += additionalProps.computeMessageSize(4, entry.getKey(), entry.getValue());
            }

            memoizedSerializedSize = size;
            return size;
        }

        public static BroadcastQueryResponse parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            // Parses through DEFAULT_INSTANCE, filling a fresh instance via MERGE_FROM_STREAM.
            return parseFrom(DEFAULT_INSTANCE, data);
        }
        public static BroadcastQueryResponse parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static BroadcastQueryResponse parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }
        public static BroadcastQueryResponse parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static BroadcastQueryResponse parseFrom(InputStream input)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }
        public static BroadcastQueryResponse parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static BroadcastQueryResponse parseDelimitedFrom(InputStream input)
                throws IOException {
            // Reads a varint length prefix first; the library returns null if the stream is
            // already at its end.
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static BroadcastQueryResponse parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static BroadcastQueryResponse parseFrom(
                CodedInputStream input)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }
        public static BroadcastQueryResponse parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(BroadcastQueryResponse prototype) {
            // Copies the non-zero ids, a non-empty payload and all map entries of prototype.
            return (Builder) DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        protected Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            // Same dispatch as BroadcastQuery.dynamicMethod, without a sub-message field.
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new BroadcastQueryResponse();
                }
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                case MAKE_IMMUTABLE: {
                    // Freezes the map, the only mutable container in this message.
                    additionalProps_.makeImmutable();
                    return null;
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case VISIT: {
                    Visitor visitor = (Visitor) arg0;
                    BroadcastQueryResponse other = (BroadcastQueryResponse) arg1;
                    // Under merge, non-zero ids and a non-empty payload from other win, and map
                    // entries of other replace values under equal keys.
                    requestId_ = visitor.visitLong(requestId_ != 0L, requestId_,
                            other.requestId_ != 0L, other.requestId_);
                    responseId_ = visitor.visitLong(responseId_ != 0L, responseId_,
                            other.responseId_ != 0L, other.responseId_);
                    responseMessage_ = visitor.visitByteString(responseMessage_ != ByteString.EMPTY, responseMessage_,
                            other.responseMessage_ != ByteString.EMPTY, other.responseMessage_);
                    additionalProps_ = visitor.visitMap(
                            additionalProps_, other.internalGetAdditionalProps());
                    if (visitor == MergeFromVisitor
                            .INSTANCE) {
                        bitField0_ |= other.bitField0_;
                    }
                    return this;
                }
                case MERGE_FROM_STREAM: {
                    CodedInputStream input = (CodedInputStream) arg0;
                    ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                    try {
                        boolean done = false;
                        while (!done) {
                            // Tags here: 9 and 17 are the ids (fields 1 and 2, fixed 64-bit), 26
                            // is the payload and 34 a map entry (fields 3 and 4,
                            // length-delimited).
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                // A later tag 9 overwrites the earlier id, so the last one wins.
                                case 9: {

                                    requestId_ = input.readSFixed64();
                                    break;
                                }
                                case 17: {

                                    responseId_ = input.readSFixed64();
                                    break;
                                }
                                case 26: {

                                    responseMessage_ = input.readBytes();
                                    break;
                                }
                                case 34: {
                                    // The map must be made writable first, since a fresh instance
                                    // holds the immutable empty map field.
                                    if (!additionalProps_.isMutable()) {
                                        additionalProps_ = additionalProps_.mutableCopy();
                                    }
                                    // A repeated key keeps the later value; a missing key or value
                                    // in an entry takes the template default.
                                    AdditionalPropsDefaultEntryHolder.defaultEntry.parseInto(
                                            additionalProps_, input, extensionRegistry);
                                    break;
                                }
                                default: {
                                    // Unknown fields are dropped; skipField returns false on an
                                    // end-group tag, which ends the loop.
                                    if (!input.skipField(tag)) {
                                        done = true;
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // Wrapped in RuntimeException with the partly filled instance attached,
                        // since dynamicMethod declares no checked exceptions.
                        throw new RuntimeException(e.setUnfinishedMessage(this));
                    } catch (IOException e) {
                        throw new RuntimeException(
                                new InvalidProtocolBufferException(
                                        e.getMessage()).setUnfinishedMessage(this));
                    }
                }
                case GET_DEFAULT_INSTANCE: {
                    // Also reached by fall-through from MERGE_FROM_STREAM after a clean parse.
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    // Double-checked locking on the volatile PARSER creates the shared parser
                    // once.
                    if (PARSER == null) {    synchronized (BroadcastQueryResponse.class) {
                        if (PARSER == null) {
                            PARSER = new DefaultInstanceBasedParser<BroadcastQueryResponse>(
                                    DEFAULT_INSTANCE);
                        }
                    }
                    }
                    return PARSER;
                }
            }
            throw new UnsupportedOperationException();
        }


        private static final BroadcastQueryResponse DEFAULT_INSTANCE;
        static {
            // Frozen at class load, which also freezes its empty map.
            DEFAULT_INSTANCE = new BroadcastQueryResponse();
            DEFAULT_INSTANCE.makeImmutable();
        }

        public static BroadcastQueryResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile Parser<BroadcastQueryResponse> PARSER;

        public static Parser<BroadcastQueryResponse> parser() {
            // Shared parser, created on first call through GET_PARSER.
            return DEFAULT_INSTANCE.getParserForType();
        }

        /**
         * Mutable builder over a BroadcastQueryResponse; mutators call copyOnWrite before touching
         * the instance.
         */
        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        BroadcastQueryResponse, Builder> implements
                BroadcastQueryResponseOrBuilder {
            // Construct using com.google.bbq.Protobufs.BroadcastQueryResponse.newBuilder()
            private Builder() {
                // Starts from the default instance and copies it on the first change.
                super(DEFAULT_INSTANCE);
            }


            /**
             * <code>sfixed64 request_id = 1;</code>
             */
            @Override
            public long getRequestId() {
                return instance.getRequestId();
            }
            /**
             * <code>sfixed64 request_id = 1;</code>
             */
            public Builder setRequestId(long value) {
                copyOnWrite();
                // Any long is stored; 0 is the same as cleared and is not sent.
                instance.setRequestId(value);
                return this;
            }
            /**
             * <code>sfixed64 request_id = 1;</code>
             */
            public Builder clearRequestId() {
                copyOnWrite();
                instance.clearRequestId();
                return this;
            }

            /**
             * <code>sfixed64 response_id = 2;</code>
             */
            @Override
            public long getResponseId() {
                return instance.getResponseId();
            }
            /**
             * <code>sfixed64 response_id = 2;</code>
             */
            public Builder setResponseId(long value) {
                copyOnWrite();
                instance.setResponseId(value);
                return this;
            }
            /**
             * <code>sfixed64 response_id = 2;</code>
             */
            public Builder clearResponseId() {
                copyOnWrite();
                instance.clearResponseId();
                return this;
            }

            /**
             * <code>bytes response_message = 3;</code>
             */
            @Override
            public ByteString getResponseMessage() {
                return instance.getResponseMessage();
            }
            /**
             * <code>bytes response_message = 3;</code>
             */
            public Builder setResponseMessage(ByteString value) {
                copyOnWrite();
                // Null is rejected by the instance setter after the copy.
                instance.setResponseMessage(value);
                return this;
            }
            /**
             * <code>bytes response_message = 3;</code>
             */
            public Builder clearResponseMessage() {
                copyOnWrite();
                instance.clearResponseMessage();
                return this;
            }


            @Override
            public int getAdditionalPropsCount() {
                // Counts through a read-only view without triggering a copy.
                return instance.getAdditionalPropsMap().size();
            }
            /**
             * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
             */

            @Override
            public boolean containsAdditionalProps(
                    String key) {
                Objects.requireNonNull(key);

                return instance.getAdditionalPropsMap().containsKey(key);
            }
            /**
             * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
             */
            public Builder clearAdditionalProps() {
                copyOnWrite();
                // Empties the builder's private map copy; messages built earlier keep their
                // entries.
                instance.getMutableAdditionalPropsMap().clear();
                return this;
            }
            /**
             * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
             */

            public Builder removeAdditionalProps(
                    String key) {
                Objects.requireNonNull(key);

                copyOnWrite();
                // An absent key leaves the entries unchanged, though the copy step still runs.
                instance.getMutableAdditionalPropsMap().remove(key);
                return this;
            }
            /**
             * Use {@link #getAdditionalPropsMap()} instead.
             */
            @Override
            @Deprecated
            public Map<String, ByteString> getAdditionalProps() {
                return getAdditionalPropsMap();
            }
            /**
             * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
             */

            @Override
            public Map<String, ByteString> getAdditionalPropsMap() {
                // Read-only view over the instance's own read-only view of the map.
                return Collections.unmodifiableMap(
                        instance.getAdditionalPropsMap());
            }
            /**
             * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
             */

            @Override
            public ByteString getAdditionalPropsOrDefault(
                    String key,
                    ByteString defaultValue) {
                Objects.requireNonNull(key);


                Map<String, ByteString> map = instance.getAdditionalPropsMap();
                return map.containsKey(key) ? map.get(key) : defaultValue;
            }
            /**
             * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
             */

            @Override
            public ByteString getAdditionalPropsOrThrow(
                    String key) {
                Objects.requireNonNull(key);

                Map<String, ByteString> map = instance.getAdditionalPropsMap();
                if (!map.containsKey(key)) {
                    throw new IllegalArgumentException();
                }
                return map.get(key);
            }

            public Builder putAdditionalProps(
                    String key,
                    ByteString value) {
                Objects.requireNonNull(key);

                Objects.requireNonNull(value);
                copyOnWrite();
                // Replaces the value if the key is already present; key and value were checked for
                // null above.
                instance.getMutableAdditionalPropsMap().put(key, value);
                return this;
            }
            /**
             * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
             */

            public Builder putAllAdditionalProps(
                    Map<String, ByteString> values) {
                copyOnWrite();
                // Adds every entry of values, replacing values under keys already present.
                instance.getMutableAdditionalPropsMap().putAll(values);
                return this;
            }
        }

    }
    /**
     * Adds nothing to the registry; its body is empty.
     */
    public static void registerAllExtensions(
            ExtensionRegistryLite registry) {
    }
}
