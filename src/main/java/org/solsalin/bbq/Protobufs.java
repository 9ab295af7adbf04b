package org.solsalin.bbq;

/**
 * Holder for the BBQ wire messages. It has no state and cannot be instantiated.
 */
public final class Protobufs {
  private Protobufs() {
  }
  /**
   * No extensions are declared for these messages, so there is nothing to register.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  /**
   * <pre>
   * Identifiying information about the client (the provider of the BBQ service).
   * </pre>
   */
  public  static final class ClientVersion extends
      com.google.protobuf.GeneratedMessageLite<
          ClientVersion, ClientVersion.Builder> implements
      ClientVersionOrBuilder {
    /**
     * Strings start as "" rather than null. Getters therefore never return null, and writeTo can
     * call isEmpty without a null check.
     */
    private ClientVersion() {
      vendor_ = "";
    }
    public static final int VENDOR_FIELD_NUMBER = 1;
    private String vendor_;
    /**
     * <pre>
     * Identifying info about the vendor providing the service.
     * </pre>
     *
     * <code>string vendor = 1;</code>
     */
    public String getVendor() {
      return vendor_;
    }
    /**
     * <pre>
     * Identifying info about the vendor providing the service.
     * </pre>
     *
     * <code>string vendor = 1;</code>
     */
    public com.google.protobuf.ByteString
        getVendorBytes() {
      // Encodes on every call and returns a fresh ByteString of the UTF-8 bytes.
      return com.google.protobuf.ByteString.copyFromUtf8(vendor_);
    }
    /**
     * <pre>
     * Identifying info about the vendor providing the service.
     * </pre>
     *
     * <code>string vendor = 1;</code>
     */
    private void setVendor(
        String value) {
      // Rejecting null keeps up the never-null rule that writeTo and the merge visitor depend on.
      if (value == null) {
    throw new NullPointerException();
  }
      
      vendor_ = value;
    }
    /**
     * <pre>
     * Identifying info about the vendor providing the service.
     * </pre>
     *
     * <code>string vendor = 1;</code>
     */
    private void clearVendor() {
      
      // The default instance's vendor is "", so this returns the field to the absent state.
      vendor_ = getDefaultInstance().getVendor();
    }
    /**
     * <pre>
     * Identifying info about the vendor providing the service.
     * </pre>
     *
     * <code>string vendor = 1;</code>
     */
    private void setVendorBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Throws IllegalArgumentException when the bytes are not valid UTF-8, so only text that survives
  // decoding is stored.
  checkByteStringIsUtf8(value);
      vendor_ = value.toStringUtf8();
      
    }

    public static final int MAJOR_FIELD_NUMBER = 2;
    /**
     * uint32 is held in a Java int. Values above 2147483647 read back as negative: for example,
     * 4294967295 is seen as -1, even though it is written as the same unsigned number.
     */
    private int major_;
    /**
     * <pre>
     * This specifies the SemVer-compliant "major" component of the version.
     * </pre>
     *
     * <code>uint32 major = 2;</code>
     */
    public int getMajor() {
      // Returns 0 both when the field was set to 0 and when it was never set. The wire form cannot
      // tell these apart.
      return major_;
    }
    /**
     * <pre>
     * This specifies the SemVer-compliant "major" component of the version.
     * </pre>
     *
     * <code>uint32 major = 2;</code>
     */
    private void setMajor(int value) {
      
      major_ = value;
    }
    /**
     * <pre>
     * This specifies the SemVer-compliant "major" component of the version.
     * </pre>
     *
     * <code>uint32 major = 2;</code>
     */
    private void clearMajor() {
      
      major_ = 0;
    }

    public static final int MINOR_FIELD_NUMBER = 3;
    private int minor_;
    /**
     * <pre>
     * This specifies the SemVer-compliant "minor" component of the version.
     * </pre>
     *
     * <code>uint32 minor = 3;</code>
     */
    public int getMinor() {
      return minor_;
    }
    /**
     * <pre>
     * This specifies the SemVer-compliant "minor" component of the version.
     * </pre>
     *
     * <code>uint32 minor = 3;</code>
     */
    private void setMinor(int value) {
      
      minor_ = value;
    }
    /**
     * <pre>
     * This specifies the SemVer-compliant "minor" component of the version.
     * </pre>
     *
     * <code>uint32 minor = 3;</code>
     */
    private void clearMinor() {
      
      minor_ = 0;
    }

    public static final int PATCH_FIELD_NUMBER = 4;
    private int patch_;
    /**
     * <pre>
     * This specifies the SemVer-compliant "patch" component of the version.
     * </pre>
     *
     * <code>uint32 patch = 4;</code>
     */
    public int getPatch() {
      return patch_;
    }
    /**
     * <pre>
     * This specifies the SemVer-compliant "patch" component of the version.
     * </pre>
     *
     * <code>uint32 patch = 4;</code>
     */
    private void setPatch(int value) {
      
      patch_ = value;
    }
    /**
     * <pre>
     * This specifies the SemVer-compliant "patch" component of the version.
     * </pre>
     *
     * <code>uint32 patch = 4;</code>
     */
    private void clearPatch() {
      
      patch_ = 0;
    }

    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fields that equal their default ("" or 0) are never written. A message with every field at
      // its default therefore serializes to zero bytes.
      if (!vendor_.isEmpty()) {
        output.writeString(1, getVendor());
      }
      if (major_ != 0) {
        // Writes the int's bit pattern as an unsigned varint, so any negative int takes five
        // payload bytes.
        output.writeUInt32(2, major_);
      }
      if (minor_ != 0) {
        output.writeUInt32(3, minor_);
      }
      if (patch_ != 0) {
        output.writeUInt32(4, patch_);
      }
    }

    /**
     * Must count exactly what writeTo writes, under the same conditions. The size becomes the
     * length prefix when this message is nested or delimited, and a mismatch corrupts the stream.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      // -1 means the size has not been computed yet. The cached size is never reset, which relies
      // on a message never changing after it is built.
      if (size != -1) return size;

      size = 0;
      if (!vendor_.isEmpty()) {
        // Adds the tag byte, the length varint and the UTF-8 bytes. For example, vendor "abc" adds
        // 1 + 1 + 3 = 5.
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(1, getVendor());
      }
      if (major_ != 0) {
        // For example, major 1 adds 2 bytes (tag plus one varint byte) and major 300 adds 3.
        size += com.google.protobuf.CodedOutputStream
          .computeUInt32Size(2, major_);
      }
      if (minor_ != 0) {
        size += com.google.protobuf.CodedOutputStream
          .computeUInt32Size(3, minor_);
      }
      if (patch_ != 0) {
        size += com.google.protobuf.CodedOutputStream
          .computeUInt32Size(4, patch_);
      }
      memoizedSerializedSize = size;
      return size;
    }

    public static ClientVersion parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static ClientVersion parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ClientVersion parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static ClientVersion parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static ClientVersion parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static ClientVersion parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix, then exactly that many bytes, so several messages can follow
     * one another in a stream. It returns null if the stream is already at its end. The parseFrom
     * overloads that take an InputStream read to the end of the stream instead.
     */
    public static ClientVersion parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static ClientVersion parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static ClientVersion parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static ClientVersion parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      // Starts from the shared default instance. The builder copies it before the first change, so
      // the default itself is never modified.
      return (Builder) DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(ClientVersion prototype) {
      // Merges the prototype's non-default fields into a fresh builder, which for this message
      // yields an equal copy.
      return (Builder) DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * <pre>
     * Identifiying information about the client (the provider of the BBQ service).
     * </pre>
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          ClientVersion, Builder> implements
        ClientVersionOrBuilder {
      // Construct using org.solsalin.bbq.Protobufs.ClientVersion.newBuilder()
      private Builder() {
        // The builder starts out pointing at the default instance. copyOnWrite swaps in a private
        // mutable copy before any setter runs.
        super(DEFAULT_INSTANCE);
      }


      /**
       * <pre>
       * Identifying info about the vendor providing the service.
       * </pre>
       *
       * <code>string vendor = 1;</code>
       */
      public String getVendor() {
        return instance.getVendor();
      }
      /**
       * <pre>
       * Identifying info about the vendor providing the service.
       * </pre>
       *
       * <code>string vendor = 1;</code>
       */
      public com.google.protobuf.ByteString
          getVendorBytes() {
        return instance.getVendorBytes();
      }
      /**
       * <pre>
       * Identifying info about the vendor providing the service.
       * </pre>
       *
       * <code>string vendor = 1;</code>
       */
      public Builder setVendor(
          String value) {
        // Must run before the instance setter. It gives this builder its own instance, so neither
        // a message already returned by build() nor the shared default is altered. A null value
        // still throws NullPointerException in the instance setter.
        copyOnWrite();
        instance.setVendor(value);
        return this;
      }
      /**
       * <pre>
       * Identifying info about the vendor providing the service.
       * </pre>
       *
       * <code>string vendor = 1;</code>
       */
      public Builder clearVendor() {
        copyOnWrite();
        instance.clearVendor();
        return this;
      }
      /**
       * <pre>
       * Identifying info about the vendor providing the service.
       * </pre>
       *
       * <code>string vendor = 1;</code>
       */
      public Builder setVendorBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setVendorBytes(value);
        return this;
      }

      /**
       * <pre>
       * This specifies the SemVer-compliant "major" component of the version.
       * </pre>
       *
       * <code>uint32 major = 2;</code>
       */
      public int getMajor() {
        return instance.getMajor();
      }
      /**
       * <pre>
       * This specifies the SemVer-compliant "major" component of the version.
       * </pre>
       *
       * <code>uint32 major = 2;</code>
       */
      public Builder setMajor(int value) {
        copyOnWrite();
        instance.setMajor(value);
        return this;
      }
      /**
       * <pre>
       * This specifies the SemVer-compliant "major" component of the version.
       * </pre>
       *
       * <code>uint32 major = 2;</code>
       */
      public Builder clearMajor() {
        copyOnWrite();
        instance.clearMajor();
        return this;
      }

      /**
       * <pre>
       * This specifies the SemVer-compliant "minor" component of the version.
       * </pre>
       *
       * <code>uint32 minor = 3;</code>
       */
      public int getMinor() {
        return instance.getMinor();
      }
      /**
       * <pre>
       * This specifies the SemVer-compliant "minor" component of the version.
       * </pre>
       *
       * <code>uint32 minor = 3;</code>
       */
      public Builder setMinor(int value) {
        copyOnWrite();
        instance.setMinor(value);
        return this;
      }
      /**
       * <pre>
       * This specifies the SemVer-compliant "minor" component of the version.
       * </pre>
       *
       * <code>uint32 minor = 3;</code>
       */
      public Builder clearMinor() {
        copyOnWrite();
        instance.clearMinor();
        return this;
      }

      /**
       * <pre>
       * This specifies the SemVer-compliant "patch" component of the version.
       * </pre>
       *
       * <code>uint32 patch = 4;</code>
       */
      public int getPatch() {
        return instance.getPatch();
      }
      /**
       * <pre>
       * This specifies the SemVer-compliant "patch" component of the version.
       * </pre>
       *
       * <code>uint32 patch = 4;</code>
       */
      public Builder setPatch(int value) {
        copyOnWrite();
        instance.setPatch(value);
        return this;
      }
      /**
       * <pre>
       * This specifies the SemVer-compliant "patch" component of the version.
       * </pre>
       *
       * <code>uint32 patch = 4;</code>
       */
      public Builder clearPatch() {
        copyOnWrite();
        instance.clearPatch();
        return this;
      }
    }
    @Override
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        // Used by the library to create the mutable instance that a builder or parser fills in.
        case NEW_MUTABLE_INSTANCE: {
          return new ClientVersion();
        }
        // Any non-null result marks the message as initialized. No field here is required, so it
        // always is.
        case IS_INITIALIZED: {
          return DEFAULT_INSTANCE;
        }
        // Nothing needs freezing: every field is a String or an int, and both are immutable.
        case MAKE_IMMUTABLE: {
          return null;
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        // Combines other into this field by field; the same call serves merging and equality
        // visitors. When merging, a non-empty or non-zero value in other replaces this one, and a
        // default in other leaves this one alone. For example, {vendor "a", major 1} merged with
        // {major 2} gives {vendor "a", major 2}.
        case VISIT: {
          Visitor visitor = (Visitor) arg0;
          ClientVersion other = (ClientVersion) arg1;
          vendor_ = visitor.visitString(!vendor_.isEmpty(), vendor_,
              !other.vendor_.isEmpty(), other.vendor_);
          major_ = visitor.visitInt(major_ != 0, major_,
              other.major_ != 0, other.major_);
          minor_ = visitor.visitInt(minor_ != 0, minor_,
              other.minor_ != 0, other.minor_);
          patch_ = visitor.visitInt(patch_ != 0, patch_,
              other.patch_ != 0, other.patch_);
          if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor
              .INSTANCE) {
          }
          return this;
        }
        case MERGE_FROM_STREAM: {
          com.google.protobuf.CodedInputStream input =
              (com.google.protobuf.CodedInputStream) arg0;
          com.google.protobuf.ExtensionRegistryLite extensionRegistry =
              (com.google.protobuf.ExtensionRegistryLite) arg1;
          boolean done = false;
          // Reads tag after tag until input ends. Each tag is the field number shifted left by
          // three, ORed with the wire type, so each case below matches both the number and the
          // encoding.
          while (!done) {
            try {
              int tag = input.readTag();
              switch (tag) {
                // readTag returns 0 at the end of the input, which ends the message.
                case 0:
                  done = true;
                  break;
                // Unknown field numbers are skipped, not rejected. So are known numbers that
                // arrive with another wire type, such as field 2 sent as tag 18. skipField returns
                // false only for an end-group tag, and that also ends this message.
                default: {
                  if (!input.skipField(tag)) {
                    done = true;
                  }
                  break;
                }
                // Tag 10 is field 1 with wire type 2 (1 << 3 | 2), a length-delimited string.
                // Invalid UTF-8 fails the whole parse.
                case 10: {
                  String s = input.readStringRequireUtf8();

                  vendor_ = s;
                  break;
                }
                // Tag 16 is field 2 as a varint (2 << 3 | 0). If the field appears more than once,
                // the last value wins.
                case 16: {

                  major_ = input.readUInt32();
                  break;
                }
                // Tag 24 is field 3 as a varint (3 << 3 | 0); the last occurrence wins.
                case 24: {

                  minor_ = input.readUInt32();
                  break;
                }
                // Tag 32 is field 4 as a varint (4 << 3 | 0); the last occurrence wins.
                case 32: {

                  patch_ = input.readUInt32();
                  break;
                }
              }
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
              // Parse errors leave dynamicMethod as unchecked exceptions that carry the partly
              // filled message. The library's parseFrom unwraps them back into
              // InvalidProtocolBufferException.
              throw new RuntimeException(e.setUnfinishedMessage(this));
            } catch (java.io.IOException e) {
              // Plain I/O failures are turned into InvalidProtocolBufferException with the same
              // text, so callers deal with one exception type.
              throw new RuntimeException(
                  new com.google.protobuf.InvalidProtocolBufferException(
                      e.getMessage()).setUnfinishedMessage(this));
            } finally {
            }
          }
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        // Creates the single parser lazily. PARSER is volatile, so a parser published by one
        // thread is fully visible to the others. The second check under the lock stops two threads
        // from each creating one.
        case GET_PARSER: {
          com.google.protobuf.Parser<ClientVersion> parser = PARSER;
          if (parser == null) {
            synchronized (ClientVersion.class) {
              parser = PARSER;
              if (parser == null) {
                PARSER = parser = 
                    new DefaultInstanceBasedParser<ClientVersion>(
                        DEFAULT_INSTANCE);
              }
            }
          }
          return parser;
        }
      }
      // Reached only for a MethodToInvoke that this switch does not handle.
      throw new UnsupportedOperationException();
    }


    private static final ClientVersion DEFAULT_INSTANCE;
    static {
      // The default instance holds every field at its default and is frozen when the class loads.
      // getDefaultInstance, the clear methods, parsing and new builders all share it.
      DEFAULT_INSTANCE = new ClientVersion();
      DEFAULT_INSTANCE.makeImmutable();
    }

    public static ClientVersion getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<ClientVersion> PARSER;

    public static com.google.protobuf.Parser<ClientVersion> parser() {
      // Goes through getParserForType, which ends in the GET_PARSER case, so the parser is created
      // on first use.
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  /**
   * Read-only view shared by ClientVersion and its Builder, so code can read from either one.
   */
  public interface ClientVersionOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <pre>
     * Identifying info about the vendor providing the service.
     * </pre>
     *
     * <code>string vendor = 1;</code>
     */
    String getVendor();
    /**
     * <pre>
     * Identifying info about the vendor providing the service.
     * </pre>
     *
     * <code>string vendor = 1;</code>
     */
    com.google.protobuf.ByteString
        getVendorBytes();

    /**
     * <pre>
     * This specifies the SemVer-compliant "major" component of the version.
     * </pre>
     *
     * <code>uint32 major = 2;</code>
     */
    int getMajor();

    /**
     * <pre>
     * This specifies the SemVer-compliant "minor" component of the version.
     * </pre>
     *
     * <code>uint32 minor = 3;</code>
     */
    int getMinor();

    /**
     * <pre>
     * This specifies the SemVer-compliant "patch" component of the version.
     * </pre>
     *
     * <code>uint32 patch = 4;</code>
     */
    int getPatch();
  }
  /**
   * <pre>
   * A BBQ-formatted request for a piece of data
   * </pre>
   */
  public  static final class BroadcastQuery extends
      com.google.protobuf.GeneratedMessageLite<
          BroadcastQuery, BroadcastQuery.Builder> implements
      BroadcastQueryOrBuilder {
    /**
     * clientVersion_ starts as null so that hasClientVersion can report absence. The other fields
     * start as non-null empty values.
     */
    private BroadcastQuery() {
      clientVersion_ = null;
      dataType_ = "";
      requestingApp_ = "";
      queryMessage_ = com.google.protobuf.ByteString.EMPTY;
    }
    private int bitField0_;
    public static final int CLIENT_VERSION_FIELD_NUMBER = 1;
    private ClientVersion clientVersion_;
    /**
     * <pre>
     * The info of the client making the query.
     * </pre>
     *
     * <code>ClientVersion client_version = 1;</code>
     */
    public boolean hasClientVersion() {
      // Presence is tracked by null, unlike the scalar fields. A ClientVersion whose fields are
      // all default still counts as set.
      return clientVersion_ != null;
    }
    /**
     * <pre>
     * The info of the client making the query.
     * </pre>
     *
     * <code>ClientVersion client_version = 1;</code>
     */
    public ClientVersion getClientVersion() {
      // Never returns null: an unset field reads as the shared default ClientVersion.
      return clientVersion_ == null ? ClientVersion.getDefaultInstance() : clientVersion_;
    }
    /**
     * <pre>
     * The info of the client making the query.
     * </pre>
     *
     * <code>ClientVersion client_version = 1;</code>
     */
    private void setClientVersion(ClientVersion value) {
      if (value == null) {
    throw new NullPointerException();
  }
      clientVersion_ = value;
      
      }
    /**
     * <pre>
     * The info of the client making the query.
     * </pre>
     *
     * <code>ClientVersion client_version = 1;</code>
     */
    private void setClientVersion(
        ClientVersion.Builder builderForValue) {
      // Builds the given builder at once. Later changes to that builder do not reach this message.
      clientVersion_ = builderForValue.build();
      
    }
    /**
     * <pre>
     * The info of the client making the query.
     * </pre>
     *
     * <code>ClientVersion client_version = 1;</code>
     */
  @SuppressWarnings("unused")
    private void mergeClientVersion(ClientVersion value) {
      // If nothing real is stored yet (null or the shared default), value is taken as it is.
      // Otherwise the two are merged, so fields left at their default in value keep their current
      // values. buildPartial skips the initialization check.
      if (clientVersion_ != null &&
          clientVersion_ != ClientVersion.getDefaultInstance()) {
        clientVersion_ =
            ClientVersion.newBuilder(clientVersion_).mergeFrom(value).buildPartial();
      } else {
        clientVersion_ = value;
      }
      
    }
    /**
     * <pre>
     * The info of the client making the query.
     * </pre>
     *
     * <code>ClientVersion client_version = 1;</code>
     */
    private void clearClientVersion() {  clientVersion_ = null;
      
    }

    public static final int DATA_TYPE_FIELD_NUMBER = 2;
    private String dataType_;
    /**
     * <pre>
     * The type of the data that is being queried.
     * </pre>
     *
     * <code>string data_type = 2;</code>
     */
    public String getDataType() {
      return dataType_;
    }
    /**
     * <pre>
     * The type of the data that is being queried.
     * </pre>
     *
     * <code>string data_type = 2;</code>
     */
    public com.google.protobuf.ByteString
        getDataTypeBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(dataType_);
    }
    /**
     * <pre>
     * The type of the data that is being queried.
     * </pre>
     *
     * <code>string data_type = 2;</code>
     */
    private void setDataType(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
      
      dataType_ = value;
    }
    /**
     * <pre>
     * The type of the data that is being queried.
     * </pre>
     *
     * <code>string data_type = 2;</code>
     */
    private void clearDataType() {
      
      dataType_ = getDefaultInstance().getDataType();
    }
    /**
     * <pre>
     * The type of the data that is being queried.
     * </pre>
     *
     * <code>string data_type = 2;</code>
     */
    private void setDataTypeBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
      dataType_ = value.toStringUtf8();
      
    }

    public static final int REQUESTING_APP_FIELD_NUMBER = 3;
    private String requestingApp_;
    /**
     * <pre>
     * The package of the app making the query.
     * </pre>
     *
     * <code>string requesting_app = 3;</code>
     */
    public String getRequestingApp() {
      return requestingApp_;
    }
    /**
     * <pre>
     * The package of the app making the query.
     * </pre>
     *
     * <code>string requesting_app = 3;</code>
     */
    public com.google.protobuf.ByteString
        getRequestingAppBytes() {
      return com.google.protobuf.ByteString.copyFromUtf8(requestingApp_);
    }
    /**
     * <pre>
     * The package of the app making the query.
     * </pre>
     *
     * <code>string requesting_app = 3;</code>
     */
    private void setRequestingApp(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
      
      requestingApp_ = value;
    }
    /**
     * <pre>
     * The package of the app making the query.
     * </pre>
     *
     * <code>string requesting_app = 3;</code>
     */
    private void clearRequestingApp() {
      
      requestingApp_ = getDefaultInstance().getRequestingApp();
    }
    /**
     * <pre>
     * The package of the app making the query.
     * </pre>
     *
     * <code>string requesting_app = 3;</code>
     */
    private void setRequestingAppBytes(
        com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);
      requestingApp_ = value.toStringUtf8();
      
    }

    public static final int REQUEST_ID_FIELD_NUMBER = 4;
    private long requestId_;
    /**
     * <pre>
     * A unique ID for this request
     * </pre>
     *
     * <code>sfixed64 request_id = 4;</code>
     */
    public long getRequestId() {
      return requestId_;
    }
    /**
     * <pre>
     * A unique ID for this request
     * </pre>
     *
     * <code>sfixed64 request_id = 4;</code>
     */
    private void setRequestId(long value) {
      
      requestId_ = value;
    }
    /**
     * <pre>
     * A unique ID for this request
     * </pre>
     *
     * <code>sfixed64 request_id = 4;</code>
     */
    private void clearRequestId() {
      
      requestId_ = 0L;
    }

    public static final int RESPONSE_ID_FIELD_NUMBER = 5;
    private long responseId_;
    /**
     * <pre>
     * A unique ID for this set of responses (which should all have the same ID).
     * </pre>
     *
     * <code>sfixed64 response_id = 5;</code>
     */
    public long getResponseId() {
      return responseId_;
    }
    /**
     * <pre>
     * A unique ID for this set of responses (which should all have the same ID).
     * </pre>
     *
     * <code>sfixed64 response_id = 5;</code>
     */
    private void setResponseId(long value) {
      
      responseId_ = value;
    }
    /**
     * <pre>
     * A unique ID for this set of responses (which should all have the same ID).
     * </pre>
     *
     * <code>sfixed64 response_id = 5;</code>
     */
    private void clearResponseId() {
      
      responseId_ = 0L;
    }

    public static final int QUERY_MESSAGE_FIELD_NUMBER = 6;
    /**
     * ByteString is immutable, so the stored bytes cannot be changed through the caller's
     * reference.
     */
    private com.google.protobuf.ByteString queryMessage_;
    /**
     * <pre>
     * The actual query message
     * </pre>
     *
     * <code>bytes query_message = 6;</code>
     */
    public com.google.protobuf.ByteString getQueryMessage() {
      return queryMessage_;
    }
    /**
     * <pre>
     * The actual query message
     * </pre>
     *
     * <code>bytes query_message = 6;</code>
     */
    private void setQueryMessage(com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  
      queryMessage_ = value;
    }
    /**
     * <pre>
     * The actual query message
     * </pre>
     *
     * <code>bytes query_message = 6;</code>
     */
    private void clearQueryMessage() {
      
      queryMessage_ = getDefaultInstance().getQueryMessage();
    }

    public static final int ADDITIONAL_PROPS_FIELD_NUMBER = 7;
    /**
     * Describes how one map entry is encoded: a nested record with a string key and a bytes value,
     * whose defaults are "" and the empty ByteString. Being in its own holder class, it is built
     * only when first used.
     */
    private static final class AdditionalPropsDefaultEntryHolder {
      static final com.google.protobuf.MapEntryLite<
          String, com.google.protobuf.ByteString> defaultEntry =
              com.google.protobuf.MapEntryLite
              .<String, com.google.protobuf.ByteString>newDefaultInstance(
                  com.google.protobuf.WireFormat.FieldType.STRING,
                  "",
                  com.google.protobuf.WireFormat.FieldType.BYTES,
                  com.google.protobuf.ByteString.EMPTY);
    }
    /**
     * Starts as the shared, immutable empty map. Writers replace it with a mutable copy before the
     * first change.
     */
    private com.google.protobuf.MapFieldLite<
        String, com.google.protobuf.ByteString> additionalProps_ =
          com.google.protobuf.MapFieldLite.emptyMapField();
    private com.google.protobuf.MapFieldLite<String, com.google.protobuf.ByteString>
    internalGetAdditionalProps() {
      return additionalProps_;
    }
    private com.google.protobuf.MapFieldLite<String, com.google.protobuf.ByteString>
    internalGetMutableAdditionalProps() {
      // Copies on the first write, because neither the empty starting map nor a map frozen by
      // MAKE_IMMUTABLE can be changed in place.
      if (!additionalProps_.isMutable()) {
        additionalProps_ = additionalProps_.mutableCopy();
       }
      return additionalProps_;
    }

    public int getAdditionalPropsCount() {
      return internalGetAdditionalProps().size();
    }
    /**
     * <pre>
     * Any optional, additional properties of the request that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
     */

    public boolean containsAdditionalProps(
        String key) {
      // A null key throws NullPointerException instead of returning false.
      if (key == null) {
    throw new NullPointerException();
  }
      return internalGetAdditionalProps().containsKey(key);
    }
    /**
     * Use {@link #getAdditionalPropsMap()} instead.
     */
    @Deprecated
    public java.util.Map<String, com.google.protobuf.ByteString> getAdditionalProps() {
      return getAdditionalPropsMap();
    }
    /**
     * <pre>
     * Any optional, additional properties of the request that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
     */

    public java.util.Map<String, com.google.protobuf.ByteString> getAdditionalPropsMap() {
      // Read-only view: callers cannot change the message through it. It reflects the backing map
      // and is not a snapshot.
      return java.util.Collections.unmodifiableMap(
          internalGetAdditionalProps());
    }
    /**
     * <pre>
     * Any optional, additional properties of the request that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
     */

    public com.google.protobuf.ByteString getAdditionalPropsOrDefault(
        String key,
        com.google.protobuf.ByteString defaultValue) {
      if (key == null) {
    throw new NullPointerException();
  }
      java.util.Map<String, com.google.protobuf.ByteString> map =
          internalGetAdditionalProps();
      // Returns defaultValue, which may be null, only when the key is absent. A key stored with an
      // empty value returns that empty value.
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <pre>
     * Any optional, additional properties of the request that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
     */

    public com.google.protobuf.ByteString getAdditionalPropsOrThrow(
        String key) {
      if (key == null) {
    throw new NullPointerException();
  }
      java.util.Map<String, com.google.protobuf.ByteString> map =
          internalGetAdditionalProps();
      // A missing key throws IllegalArgumentException rather than returning null.
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return map.get(key);
    }

      /**
       * Only the builder calls this, after copyOnWrite, so a built message's map is never changed
       * through it.
       */
      private java.util.Map<String, com.google.protobuf.ByteString>
      getMutableAdditionalPropsMap() {
        return internalGetMutableAdditionalProps();
      }



    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // A present client_version is written even when all its fields are defaults, as tag 10
      // followed by length 0, so its presence survives a round trip.
      if (clientVersion_ != null) {
        output.writeMessage(1, getClientVersion());
      }
      if (!dataType_.isEmpty()) {
        output.writeString(2, getDataType());
      }
      if (!requestingApp_.isEmpty()) {
        output.writeString(3, getRequestingApp());
      }
      if (requestId_ != 0L) {
        // sfixed64 always takes eight bytes after its one-byte tag, so every nonzero ID costs 9
        // bytes, negative ones included. An ID of 0 is not sent and reads back as unset.
        output.writeSFixed64(4, requestId_);
      }
      if (responseId_ != 0L) {
        output.writeSFixed64(5, responseId_);
      }
      if (!queryMessage_.isEmpty()) {
        output.writeBytes(6, queryMessage_);
      }
      // Each map entry goes out as its own field-7 record, in the map's iteration order. For
      // example, key "k" with a one-byte value makes an entry body of 6 bytes (tag, length and
      // data for the key, then for the value); tag 58 and length 6 bring it to 8 bytes.
      for (java.util.Map.Entry<String, com.google.protobuf.ByteString> entry
           : internalGetAdditionalProps().entrySet()) {
        AdditionalPropsDefaultEntryHolder.defaultEntry.serializeTo(
            output, 7, entry.getKey(), entry.getValue());
      }
    }

    /**
     * Must follow writeTo step for step. The result is the length prefix whenever this message is
     * nested or delimited.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      // -1 means not yet computed. The cache is never cleared, so it relies on built messages
      // never changing.
      if (size != -1) return size;

      size = 0;
      if (clientVersion_ != null) {
        size += com.google.protobuf.CodedOutputStream
          .computeMessageSize(1, getClientVersion());
      }
      if (!dataType_.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(2, getDataType());
      }
      if (!requestingApp_.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(3, getRequestingApp());
      }
      if (requestId_ != 0L) {
        size += com.google.protobuf.CodedOutputStream
          .computeSFixed64Size(4, requestId_);
      }
      if (responseId_ != 0L) {
        size += com.google.protobuf.CodedOutputStream
          .computeSFixed64Size(5, responseId_);
      }
      if (!queryMessage_.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(6, queryMessage_);
      }
      for (java.util.Map.Entry<String, com.google.protobuf.ByteString> entry
           : internalGetAdditionalProps().entrySet()) {
        // Mirrors the loop in writeTo, using the same field number 7 for every entry.
        size += AdditionalPropsDefaultEntryHolder.defaultEntry.computeMessageSize(
            7, entry.getKey(), entry.getValue());
      }
      memoizedSerializedSize = size;
      return size;
    }

    public static BroadcastQuery parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static BroadcastQuery parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static BroadcastQuery parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static BroadcastQuery parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static BroadcastQuery parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static BroadcastQuery parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static BroadcastQuery parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static BroadcastQuery parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static BroadcastQuery parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static BroadcastQuery parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(BroadcastQuery prototype) {
      // Merges the prototype into a fresh builder. client_version is kept when present, and the
      // map entries are copied.
      return (Builder) DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * <pre>
     * A BBQ-formatted request for a piece of data
     * </pre>
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          BroadcastQuery, Builder> implements
        BroadcastQueryOrBuilder {
      // Construct using org.solsalin.bbq.Protobufs.BroadcastQuery.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <pre>
       * The info of the client making the query.
       * </pre>
       *
       * <code>ClientVersion client_version = 1;</code>
       */
      public boolean hasClientVersion() {
        return instance.hasClientVersion();
      }
      /**
       * <pre>
       * The info of the client making the query.
       * </pre>
       *
       * <code>ClientVersion client_version = 1;</code>
       */
      public ClientVersion getClientVersion() {
        return instance.getClientVersion();
      }
      /**
       * <pre>
       * The info of the client making the query.
       * </pre>
       *
       * <code>ClientVersion client_version = 1;</code>
       */
      public Builder setClientVersion(ClientVersion value) {
        copyOnWrite();
        instance.setClientVersion(value);
        return this;
        }
      /**
       * <pre>
       * The info of the client making the query.
       * </pre>
       *
       * <code>ClientVersion client_version = 1;</code>
       */
      public Builder setClientVersion(
          ClientVersion.Builder builderForValue) {
        copyOnWrite();
        instance.setClientVersion(builderForValue);
        return this;
      }
      /**
       * <pre>
       * The info of the client making the query.
       * </pre>
       *
       * <code>ClientVersion client_version = 1;</code>
       */
      public Builder mergeClientVersion(ClientVersion value) {
        copyOnWrite();
        instance.mergeClientVersion(value);
        return this;
      }
      /**
       * <pre>
       * The info of the client making the query.
       * </pre>
       *
       * <code>ClientVersion client_version = 1;</code>
       */
      public Builder clearClientVersion() {  copyOnWrite();
        instance.clearClientVersion();
        return this;
      }

      /**
       * <pre>
       * The type of the data that is being queried.
       * </pre>
       *
       * <code>string data_type = 2;</code>
       */
      public String getDataType() {
        return instance.getDataType();
      }
      /**
       * <pre>
       * The type of the data that is being queried.
       * </pre>
       *
       * <code>string data_type = 2;</code>
       */
      public com.google.protobuf.ByteString
          getDataTypeBytes() {
        return instance.getDataTypeBytes();
      }
      /**
       * <pre>
       * The type of the data that is being queried.
       * </pre>
       *
       * <code>string data_type = 2;</code>
       */
      public Builder setDataType(
          String value) {
        copyOnWrite();
        instance.setDataType(value);
        return this;
      }
      /**
       * <pre>
       * The type of the data that is being queried.
       * </pre>
       *
       * <code>string data_type = 2;</code>
       */
      public Builder clearDataType() {
        copyOnWrite();
        instance.clearDataType();
        return this;
      }
      /**
       * <pre>
       * The type of the data that is being queried.
       * </pre>
       *
       * <code>string data_type = 2;</code>
       */
      public Builder setDataTypeBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setDataTypeBytes(value);
        return this;
      }

      /**
       * <pre>
       * The package of the app making the query.
       * </pre>
       *
       * <code>string requesting_app = 3;</code>
       */
      public String getRequestingApp() {
        return instance.getRequestingApp();
      }
      /**
       * <pre>
       * The package of the app making the query.
       * </pre>
       *
       * <code>string requesting_app = 3;</code>
       */
      public com.google.protobuf.ByteString
          getRequestingAppBytes() {
        return instance.getRequestingAppBytes();
      }
      /**
       * <pre>
       * The package of the app making the query.
       * </pre>
       *
       * <code>string requesting_app = 3;</code>
       */
      public Builder setRequestingApp(
          String value) {
        copyOnWrite();
        instance.setRequestingApp(value);
        return this;
      }
      /**
       * <pre>
       * The package of the app making the query.
       * </pre>
       *
       * <code>string requesting_app = 3;</code>
       */
      public Builder clearRequestingApp() {
        copyOnWrite();
        instance.clearRequestingApp();
        return this;
      }
      /**
       * <pre>
       * The package of the app making the query.
       * </pre>
       *
       * <code>string requesting_app = 3;</code>
       */
      public Builder setRequestingAppBytes(
          com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setRequestingAppBytes(value);
        return this;
      }

      /**
       * <pre>
       * A unique ID for this request
       * </pre>
       *
       * <code>sfixed64 request_id = 4;</code>
       */
      public long getRequestId() {
        return instance.getRequestId();
      }
      /**
       * <pre>
       * A unique ID for this request
       * </pre>
       *
       * <code>sfixed64 request_id = 4;</code>
       */
      public Builder setRequestId(long value) {
        copyOnWrite();
        instance.setRequestId(value);
        return this;
      }
      /**
       * <pre>
       * A unique ID for this request
       * </pre>
       *
       * <code>sfixed64 request_id = 4;</code>
       */
      public Builder clearRequestId() {
        copyOnWrite();
        instance.clearRequestId();
        return this;
      }

      /**
       * <pre>
       * A unique ID for this set of responses (which should all have the same ID).
       * </pre>
       *
       * <code>sfixed64 response_id = 5;</code>
       */
      public long getResponseId() {
        return instance.getResponseId();
      }
      /**
       * <pre>
       * A unique ID for this set of responses (which should all have the same ID).
       * </pre>
       *
       * <code>sfixed64 response_id = 5;</code>
       */
      public Builder setResponseId(long value) {
        copyOnWrite();
        instance.setResponseId(value);
        return this;
      }
      /**
       * <pre>
       * A unique ID for this set of responses (which should all have the same ID).
       * </pre>
       *
       * <code>sfixed64 response_id = 5;</code>
       */
      public Builder clearResponseId() {
        copyOnWrite();
        instance.clearResponseId();
        return this;
      }

      /**
       * <pre>
       * The actual query message
       * </pre>
       *
       * <code>bytes query_message = 6;</code>
       */
      public com.google.protobuf.ByteString getQueryMessage() {
        return instance.getQueryMessage();
      }
      /**
       * <pre>
       * The actual query message
       * </pre>
       *
       * <code>bytes query_message = 6;</code>
       */
      public Builder setQueryMessage(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setQueryMessage(value);
        return this;
      }
      /**
       * <pre>
       * The actual query message
       * </pre>
       *
       * <code>bytes query_message = 6;</code>
       */
      public Builder clearQueryMessage() {
        copyOnWrite();
        instance.clearQueryMessage();
        return this;
      }

      public int getAdditionalPropsCount() {
        // Reads through to the current instance without copying it.
        return instance.getAdditionalPropsMap().size();
      }
      /**
       * <pre>
       * Any optional, additional properties of the request that are not describe in this message's other fields.
       * </pre>
       *
       * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
       */

      public boolean containsAdditionalProps(
          String key) {
        if (key == null) {
    throw new NullPointerException();
  }
        // Reading does not trigger copyOnWrite, so it never changes the builder's instance.
        return instance.getAdditionalPropsMap().containsKey(key);
      }

      /**
       * copyOnWrite first, so a message already built keeps its entries.
       */
      public Builder clearAdditionalProps() {
        copyOnWrite();
        instance.getMutableAdditionalPropsMap().clear();
        return this;
      }
      /**
       * <pre>
       * Any optional, additional properties of the request that are not describe in this message's other fields.
       * </pre>
       *
       * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
       */

      public Builder removeAdditionalProps(
          String key) {
        // The null check comes before copyOnWrite, so a rejected call leaves the builder as it
        // was.
        if (key == null) {
    throw new NullPointerException();
  }
        copyOnWrite();
        // Removing a key that is not present does nothing.
        instance.getMutableAdditionalPropsMap().remove(key);
        return this;
      }
      /**
       * Use {@link #getAdditionalPropsMap()} instead.
       */
      @Deprecated
      public java.util.Map<String, com.google.protobuf.ByteString> getAdditionalProps() {
        return getAdditionalPropsMap();
      }
      /**
       * <pre>
       * Any optional, additional properties of the request that are not describe in this message's other fields.
       * </pre>
       *
       * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
       */

      public java.util.Map<String, com.google.protobuf.ByteString> getAdditionalPropsMap() {
        return java.util.Collections.unmodifiableMap(
            instance.getAdditionalPropsMap());
      }
      /**
       * <pre>
       * Any optional, additional properties of the request that are not describe in this message's other fields.
       * </pre>
       *
       * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
       */

      public com.google.protobuf.ByteString getAdditionalPropsOrDefault(
          String key,
          com.google.protobuf.ByteString defaultValue) {
        if (key == null) {
    throw new NullPointerException();
  }
        java.util.Map<String, com.google.protobuf.ByteString> map =
            instance.getAdditionalPropsMap();
        return map.containsKey(key) ? map.get(key) : defaultValue;
      }
      /**
       * <pre>
       * Any optional, additional properties of the request that are not describe in this message's other fields.
       * </pre>
       *
       * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
       */

      public com.google.protobuf.ByteString getAdditionalPropsOrThrow(
          String key) {
        if (key == null) {
    throw new NullPointerException();
  }
        java.util.Map<String, com.google.protobuf.ByteString> map =
            instance.getAdditionalPropsMap();
        if (!map.containsKey(key)) {
          throw new IllegalArgumentException();
        }
        return map.get(key);
      }

      public Builder putAdditionalProps(
          String key,
          com.google.protobuf.ByteString value) {
        // Both checks run before copyOnWrite, so a null key or value throws without touching the
        // builder. Putting the same key again replaces the earlier value.
        if (key == null) { throw new NullPointerException(); }
        if (value == null) { throw new NullPointerException(); }
        copyOnWrite();
        instance.getMutableAdditionalPropsMap().put(key, value);
        return this;
      }

      public Builder putAllAdditionalProps(
          java.util.Map<String, com.google.protobuf.ByteString> values) {
        copyOnWrite();
        // Entries in values replace any existing entries with the same key.
        instance.getMutableAdditionalPropsMap().putAll(values);
        return this;
      }
    }
    @Override
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new BroadcastQuery();
        }
        // A non-null result means initialized. Nothing in this message is required.
        case IS_INITIALIZED: {
          return DEFAULT_INSTANCE;
        }
        case MAKE_IMMUTABLE: {
          // Freezes the map, so a built message cannot be changed through a reference to it that
          // was kept. The next builder change copies it first.
          additionalProps_.makeImmutable();
          return null;
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case VISIT: {
          Visitor visitor = (Visitor) arg0;
          BroadcastQuery other = (BroadcastQuery) arg1;
          // When merging, two present ClientVersions are merged recursively. If only one side is
          // present, that one is kept.
          clientVersion_ = visitor.visitMessage(clientVersion_, other.clientVersion_);
          dataType_ = visitor.visitString(!dataType_.isEmpty(), dataType_,
              !other.dataType_.isEmpty(), other.dataType_);
          requestingApp_ = visitor.visitString(!requestingApp_.isEmpty(), requestingApp_,
              !other.requestingApp_.isEmpty(), other.requestingApp_);
          requestId_ = visitor.visitLong(requestId_ != 0L, requestId_,
              other.requestId_ != 0L, other.requestId_);
          responseId_ = visitor.visitLong(responseId_ != 0L, responseId_,
              other.responseId_ != 0L, other.responseId_);
          queryMessage_ = visitor.visitByteString(
              queryMessage_ != com.google.protobuf.ByteString.EMPTY, queryMessage_,
              other.queryMessage_ != com.google.protobuf.ByteString.EMPTY, other.queryMessage_);
          // When merging, the entries of other are added to this map and win on equal keys.
          additionalProps_ = visitor.visitMap(
              additionalProps_, other.internalGetAdditionalProps());
          if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor
              .INSTANCE) {
            bitField0_ |= other.bitField0_;
          }
          return this;
        }
        case MERGE_FROM_STREAM: {
          com.google.protobuf.CodedInputStream input =
              (com.google.protobuf.CodedInputStream) arg0;
          com.google.protobuf.ExtensionRegistryLite extensionRegistry =
              (com.google.protobuf.ExtensionRegistryLite) arg1;
          boolean done = false;
          while (!done) {
            try {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                default: {
                  if (!input.skipField(tag)) {
                    done = true;
                  }
                  break;
                }
                // Tag 10 is field 1, length-delimited. When client_version appears more than once,
                // each occurrence is merged into the one before instead of replacing it. For
                // example, {major 1} followed by {minor 2} gives {major 1, minor 2}.
                case 10: {
                  ClientVersion.Builder subBuilder = null;
                  if (clientVersion_ != null) {
                    subBuilder = clientVersion_.toBuilder();
                  }
                  // Reads a length prefix and parses exactly that many bytes as a ClientVersion,
                  // so the nested read cannot run past its own data.
                  clientVersion_ = input.readMessage(ClientVersion.parser(), extensionRegistry);
                  if (subBuilder != null) {
                    subBuilder.mergeFrom(clientVersion_);
                    // buildPartial is used because the merged value is only an intermediate result
                    // of the parse.
                    clientVersion_ = subBuilder.buildPartial();
                  }

                  break;
                }
                // Tag 18 is field 2 (2 << 3 | 2), a UTF-8 string checked while reading.
                case 18: {
                  String s = input.readStringRequireUtf8();

                  dataType_ = s;
                  break;
                }
                // Tag 26 is field 3 (3 << 3 | 2), a UTF-8 string checked while reading.
                case 26: {
                  String s = input.readStringRequireUtf8();

                  requestingApp_ = s;
                  break;
                }
                // Tag 33 is field 4 with wire type 1 (4 << 3 | 1), a fixed eight-byte
                // little-endian value.
                case 33: {

                  requestId_ = input.readSFixed64();
                  break;
                }
                // Tag 41 is field 5 (5 << 3 | 1), a fixed eight-byte value.
                case 41: {

                  responseId_ = input.readSFixed64();
                  break;
                }
                // Tag 50 is field 6 (6 << 3 | 2). The bytes are kept as given, with no UTF-8
                // check.
                case 50: {

                  queryMessage_ = input.readBytes();
                  break;
                }
                // Tag 58 is field 7 (7 << 3 | 2), one map entry per occurrence. The map has to be
                // made mutable first because the starting map is the shared empty one. A key that
                // repeats overwrites its earlier value.
                case 58: {
                  if (!additionalProps_.isMutable()) {
                    additionalProps_ = additionalProps_.mutableCopy();
                  }
                  AdditionalPropsDefaultEntryHolder.defaultEntry.parseInto(
                      additionalProps_, input, extensionRegistry);
                  break;
                }
              }
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
              throw new RuntimeException(e.setUnfinishedMessage(this));
            } catch (java.io.IOException e) {
              throw new RuntimeException(
                  new com.google.protobuf.InvalidProtocolBufferException(
                      e.getMessage()).setUnfinishedMessage(this));
            } finally {
            }
          }
        }
        // No return in the parse case above: once its loop ends, control falls into this case, so
        // the parse call receives the default instance. The parsed values already live in this.
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        // Same lazy single-parser creation as ClientVersion: a volatile field plus a second check
        // under the class lock.
        case GET_PARSER: {
          com.google.protobuf.Parser<BroadcastQuery> parser = PARSER;
          if (parser == null) {
            synchronized (BroadcastQuery.class) {
              parser = PARSER;
              if (parser == null) {
                PARSER = parser = 
                    new DefaultInstanceBasedParser<BroadcastQuery>(
                        DEFAULT_INSTANCE);

              }
            }
          }
          return parser;
        }
      }
      throw new UnsupportedOperationException();
    }


    private static final BroadcastQuery DEFAULT_INSTANCE;
    static {
      // Shared, frozen instance with no client_version, empty strings, zero IDs and an empty map.
      DEFAULT_INSTANCE = new BroadcastQuery();
      DEFAULT_INSTANCE.makeImmutable();
    }

    public static BroadcastQuery getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<BroadcastQuery> PARSER;

    public static com.google.protobuf.Parser<BroadcastQuery> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  /**
   * Read-only view shared by BroadcastQuery and its Builder.
   */
  public interface BroadcastQueryOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <pre>
     * The info of the client making the query.
     * </pre>
     *
     * <code>ClientVersion client_version = 1;</code>
     */
    boolean hasClientVersion();
    /**
     * <pre>
     * The info of the client making the query.
     * </pre>
     *
     * <code>ClientVersion client_version = 1;</code>
     */
    ClientVersion getClientVersion();

    /**
     * <pre>
     * The type of the data that is being queried.
     * </pre>
     *
     * <code>string data_type = 2;</code>
     */
    String getDataType();
    /**
     * <pre>
     * The type of the data that is being queried.
     * </pre>
     *
     * <code>string data_type = 2;</code>
     */
    com.google.protobuf.ByteString
        getDataTypeBytes();

    /**
     * <pre>
     * The package of the app making the query.
     * </pre>
     *
     * <code>string requesting_app = 3;</code>
     */
    String getRequestingApp();
    /**
     * <pre>
     * The package of the app making the query.
     * </pre>
     *
     * <code>string requesting_app = 3;</code>
     */
    com.google.protobuf.ByteString
        getRequestingAppBytes();

    /**
     * <pre>
     * A unique ID for this request
     * </pre>
     *
     * <code>sfixed64 request_id = 4;</code>
     */
    long getRequestId();

    /**
     * <pre>
     * A unique ID for this set of responses (which should all have the same ID).
     * </pre>
     *
     * <code>sfixed64 response_id = 5;</code>
     */
    long getResponseId();

    /**
     * <pre>
     * The actual query message
     * </pre>
     *
     * <code>bytes query_message = 6;</code>
     */
    com.google.protobuf.ByteString getQueryMessage();

    /**
     * Number of entries in additional_props. Keys are unique, so a repeated key counts once.
     */
    int getAdditionalPropsCount();
    /**
     * <pre>
     * Any optional, additional properties of the request that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
     */
    boolean containsAdditionalProps(
        String key);
    /**
     * Use {@link #getAdditionalPropsMap()} instead.
     */
    @Deprecated
    java.util.Map<String, com.google.protobuf.ByteString>
    getAdditionalProps();
    /**
     * <pre>
     * Any optional, additional properties of the request that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
     */
    java.util.Map<String, com.google.protobuf.ByteString>
    getAdditionalPropsMap();
    /**
     * <pre>
     * Any optional, additional properties of the request that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
     */

    com.google.protobuf.ByteString getAdditionalPropsOrDefault(
        String key,
        com.google.protobuf.ByteString defaultValue);
    /**
     * <pre>
     * Any optional, additional properties of the request that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 7;</code>
     */

    com.google.protobuf.ByteString getAdditionalPropsOrThrow(
        String key);
  }
  /**
   * <pre>
   * A BBQ-formatted response to a broadcast request.
   * </pre>
   */
  public  static final class BroadcastQueryResponse extends
      com.google.protobuf.GeneratedMessageLite<
          BroadcastQueryResponse, BroadcastQueryResponse.Builder> implements
      BroadcastQueryResponseOrBuilder {
    /**
     * The IDs start at 0 and the message bytes as empty, so an unset response writes nothing.
     */
    private BroadcastQueryResponse() {
      responseMessage_ = com.google.protobuf.ByteString.EMPTY;
    }
    private int bitField0_;
    public static final int REQUEST_ID_FIELD_NUMBER = 1;
    /**
     * Field numbers are this message's own: request_id is 1 here but 4 in BroadcastQuery. Values
     * must be moved between the two types field by field; re-parsing one's bytes as the other will
     * not work.
     */
    private long requestId_;
    /**
     * <pre>
     * A unique ID for the request that firstly generated this response
     * </pre>
     *
     * <code>sfixed64 request_id = 1;</code>
     */
    public long getRequestId() {
      return requestId_;
    }
    /**
     * <pre>
     * A unique ID for the request that firstly generated this response
     * </pre>
     *
     * <code>sfixed64 request_id = 1;</code>
     */
    private void setRequestId(long value) {
      
      requestId_ = value;
    }
    /**
     * <pre>
     * A unique ID for the request that firstly generated this response
     * </pre>
     *
     * <code>sfixed64 request_id = 1;</code>
     */
    private void clearRequestId() {
      
      requestId_ = 0L;
    }

    public static final int RESPONSE_ID_FIELD_NUMBER = 2;
    private long responseId_;
    /**
     * <pre>
     * A unique ID for this response
     * </pre>
     *
     * <code>sfixed64 response_id = 2;</code>
     */
    public long getResponseId() {
      return responseId_;
    }
    /**
     * <pre>
     * A unique ID for this response
     * </pre>
     *
     * <code>sfixed64 response_id = 2;</code>
     */
    private void setResponseId(long value) {
      
      responseId_ = value;
    }
    /**
     * <pre>
     * A unique ID for this response
     * </pre>
     *
     * <code>sfixed64 response_id = 2;</code>
     */
    private void clearResponseId() {
      
      responseId_ = 0L;
    }

    public static final int RESPONSE_MESSAGE_FIELD_NUMBER = 3;
    private com.google.protobuf.ByteString responseMessage_;
    /**
     * <pre>
     * The actual response data
     * </pre>
     *
     * <code>bytes response_message = 3;</code>
     */
    public com.google.protobuf.ByteString getResponseMessage() {
      return responseMessage_;
    }
    /**
     * <pre>
     * The actual response data
     * </pre>
     *
     * <code>bytes response_message = 3;</code>
     */
    private void setResponseMessage(com.google.protobuf.ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  
      responseMessage_ = value;
    }
    /**
     * <pre>
     * The actual response data
     * </pre>
     *
     * <code>bytes response_message = 3;</code>
     */
    private void clearResponseMessage() {
      
      responseMessage_ = getDefaultInstance().getResponseMessage();
    }

    public static final int ADDITIONAL_PROPS_FIELD_NUMBER = 4;
    private static final class AdditionalPropsDefaultEntryHolder {
      static final com.google.protobuf.MapEntryLite<
          String, com.google.protobuf.ByteString> defaultEntry =
              com.google.protobuf.MapEntryLite
              .<String, com.google.protobuf.ByteString>newDefaultInstance(
                  com.google.protobuf.WireFormat.FieldType.STRING,
                  "",
                  com.google.protobuf.WireFormat.FieldType.BYTES,
                  com.google.protobuf.ByteString.EMPTY);
    }
    private com.google.protobuf.MapFieldLite<
        String, com.google.protobuf.ByteString> additionalProps_ =
          com.google.protobuf.MapFieldLite.emptyMapField();
    private com.google.protobuf.MapFieldLite<String, com.google.protobuf.ByteString>
    internalGetAdditionalProps() {
      return additionalProps_;
    }
    private com.google.protobuf.MapFieldLite<String, com.google.protobuf.ByteString>
    internalGetMutableAdditionalProps() {
      if (!additionalProps_.isMutable()) {
        additionalProps_ = additionalProps_.mutableCopy();
       }
      return additionalProps_;
    }

    public int getAdditionalPropsCount() {
      return internalGetAdditionalProps().size();
    }
    /**
     * <pre>
     * Any optional, additional properties of the response that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
     */

    public boolean containsAdditionalProps(
        String key) {
      if (key == null) {
    throw new NullPointerException();
  }
      return internalGetAdditionalProps().containsKey(key);
    }
    /**
     * Use {@link #getAdditionalPropsMap()} instead.
     */
    @Deprecated
    public java.util.Map<String, com.google.protobuf.ByteString> getAdditionalProps() {
      return getAdditionalPropsMap();
    }
    /**
     * <pre>
     * Any optional, additional properties of the response that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
     */

    public java.util.Map<String, com.google.protobuf.ByteString> getAdditionalPropsMap() {
      // Read-only view of the backing map; it is not a snapshot.
      return java.util.Collections.unmodifiableMap(
          internalGetAdditionalProps());
    }
    /**
     * <pre>
     * Any optional, additional properties of the response that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
     */

    public com.google.protobuf.ByteString getAdditionalPropsOrDefault(
        String key,
        com.google.protobuf.ByteString defaultValue) {
      if (key == null) {
    throw new NullPointerException();
  }
      java.util.Map<String, com.google.protobuf.ByteString> map =
          internalGetAdditionalProps();
      // Returns defaultValue, which may be null, only for an absent key.
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <pre>
     * Any optional, additional properties of the response that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
     */

    public com.google.protobuf.ByteString getAdditionalPropsOrThrow(
        String key) {
      if (key == null) {
    throw new NullPointerException();
  }
      java.util.Map<String, com.google.protobuf.ByteString> map =
          internalGetAdditionalProps();
      // A missing key throws IllegalArgumentException rather than returning null.
      if (!map.containsKey(key)) {
        throw new IllegalArgumentException();
      }
      return map.get(key);
    }

      /**
       * Only the builder calls this, after copyOnWrite, so a built message's map stays unchanged.
       */
      private java.util.Map<String, com.google.protobuf.ByteString>
      getMutableAdditionalPropsMap() {
        return internalGetMutableAdditionalProps();
      }



    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Same rules as the other messages: zero IDs and empty bytes are left out, and the map is
      // written entry by entry afterwards.
      if (requestId_ != 0L) {
        output.writeSFixed64(1, requestId_);
      }
      if (responseId_ != 0L) {
        output.writeSFixed64(2, responseId_);
      }
      if (!responseMessage_.isEmpty()) {
        output.writeBytes(3, responseMessage_);
      }
      for (java.util.Map.Entry<String, com.google.protobuf.ByteString> entry
           : internalGetAdditionalProps().entrySet()) {
        // One field-4 record per entry, in the map's iteration order.
        AdditionalPropsDefaultEntryHolder.defaultEntry.serializeTo(
            output, 4, entry.getKey(), entry.getValue());
      }
    }

    /**
     * Must match writeTo exactly, including the map loop. The cached value is never cleared.
     */
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      size = 0;
      if (requestId_ != 0L) {
        size += com.google.protobuf.CodedOutputStream
          .computeSFixed64Size(1, requestId_);
      }
      if (responseId_ != 0L) {
        size += com.google.protobuf.CodedOutputStream
          .computeSFixed64Size(2, responseId_);
      }
      if (!responseMessage_.isEmpty()) {
        size += com.google.protobuf.CodedOutputStream
          .computeBytesSize(3, responseMessage_);
      }
      for (java.util.Map.Entry<String, com.google.protobuf.ByteString> entry
           : internalGetAdditionalProps().entrySet()) {
        // Mirrors the loop in writeTo, using the same field number 4 for every entry.
        size += AdditionalPropsDefaultEntryHolder.defaultEntry.computeMessageSize(
            4, entry.getKey(), entry.getValue());
      }
      memoizedSerializedSize = size;
      return size;
    }

    public static BroadcastQueryResponse parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static BroadcastQueryResponse parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static BroadcastQueryResponse parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static BroadcastQueryResponse parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static BroadcastQueryResponse parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static BroadcastQueryResponse parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static BroadcastQueryResponse parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static BroadcastQueryResponse parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static BroadcastQueryResponse parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static BroadcastQueryResponse parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(BroadcastQueryResponse prototype) {
      return (Builder) DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    /**
     * <pre>
     * A BBQ-formatted response to a broadcast request.
     * </pre>
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          BroadcastQueryResponse, Builder> implements
        BroadcastQueryResponseOrBuilder {
      // Construct using org.solsalin.bbq.Protobufs.BroadcastQueryResponse.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * <pre>
       * A unique ID for the request that firstly generated this response
       * </pre>
       *
       * <code>sfixed64 request_id = 1;</code>
       */
      public long getRequestId() {
        return instance.getRequestId();
      }
      /**
       * <pre>
       * A unique ID for the request that firstly generated this response
       * </pre>
       *
       * <code>sfixed64 request_id = 1;</code>
       */
      public Builder setRequestId(long value) {
        copyOnWrite();
        instance.setRequestId(value);
        return this;
      }
      /**
       * <pre>
       * A unique ID for the request that firstly generated this response
       * </pre>
       *
       * <code>sfixed64 request_id = 1;</code>
       */
      public Builder clearRequestId() {
        copyOnWrite();
        instance.clearRequestId();
        return this;
      }

      /**
       * <pre>
       * A unique ID for this response
       * </pre>
       *
       * <code>sfixed64 response_id = 2;</code>
       */
      public long getResponseId() {
        return instance.getResponseId();
      }
      /**
       * <pre>
       * A unique ID for this response
       * </pre>
       *
       * <code>sfixed64 response_id = 2;</code>
       */
      public Builder setResponseId(long value) {
        copyOnWrite();
        instance.setResponseId(value);
        return this;
      }
      /**
       * <pre>
       * A unique ID for this response
       * </pre>
       *
       * <code>sfixed64 response_id = 2;</code>
       */
      public Builder clearResponseId() {
        copyOnWrite();
        instance.clearResponseId();
        return this;
      }

      /**
       * <pre>
       * The actual response data
       * </pre>
       *
       * <code>bytes response_message = 3;</code>
       */
      public com.google.protobuf.ByteString getResponseMessage() {
        return instance.getResponseMessage();
      }
      /**
       * <pre>
       * The actual response data
       * </pre>
       *
       * <code>bytes response_message = 3;</code>
       */
      public Builder setResponseMessage(com.google.protobuf.ByteString value) {
        copyOnWrite();
        instance.setResponseMessage(value);
        return this;
      }
      /**
       * <pre>
       * The actual response data
       * </pre>
       *
       * <code>bytes response_message = 3;</code>
       */
      public Builder clearResponseMessage() {
        copyOnWrite();
        instance.clearResponseMessage();
        return this;
      }

      public int getAdditionalPropsCount() {
        return instance.getAdditionalPropsMap().size();
      }
      /**
       * <pre>
       * Any optional, additional properties of the response that are not describe in this message's other fields.
       * </pre>
       *
       * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
       */

      public boolean containsAdditionalProps(
          String key) {
        if (key == null) {
    throw new NullPointerException();
  }
        return instance.getAdditionalPropsMap().containsKey(key);
      }

      public Builder clearAdditionalProps() {
        copyOnWrite();
        instance.getMutableAdditionalPropsMap().clear();
        return this;
      }
      /**
       * <pre>
       * Any optional, additional properties of the response that are not describe in this message's other fields.
       * </pre>
       *
       * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
       */

      public Builder removeAdditionalProps(
          String key) {
        // The null check precedes copyOnWrite, so a rejected call changes nothing.
        if (key == null) {
    throw new NullPointerException();
  }
        copyOnWrite();
        instance.getMutableAdditionalPropsMap().remove(key);
        return this;
      }
      /**
       * Use {@link #getAdditionalPropsMap()} instead.
       */
      @Deprecated
      public java.util.Map<String, com.google.protobuf.ByteString> getAdditionalProps() {
        return getAdditionalPropsMap();
      }
      /**
       * <pre>
       * Any optional, additional properties of the response that are not describe in this message's other fields.
       * </pre>
       *
       * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
       */

      public java.util.Map<String, com.google.protobuf.ByteString> getAdditionalPropsMap() {
        return java.util.Collections.unmodifiableMap(
            instance.getAdditionalPropsMap());
      }
      /**
       * <pre>
       * Any optional, additional properties of the response that are not describe in this message's other fields.
       * </pre>
       *
       * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
       */

      public com.google.protobuf.ByteString getAdditionalPropsOrDefault(
          String key,
          com.google.protobuf.ByteString defaultValue) {
        if (key == null) {
    throw new NullPointerException();
  }
        java.util.Map<String, com.google.protobuf.ByteString> map =
            instance.getAdditionalPropsMap();
        return map.containsKey(key) ? map.get(key) : defaultValue;
      }
      /**
       * <pre>
       * Any optional, additional properties of the response that are not describe in this message's other fields.
       * </pre>
       *
       * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
       */

      public com.google.protobuf.ByteString getAdditionalPropsOrThrow(
          String key) {
        if (key == null) {
    throw new NullPointerException();
  }
        java.util.Map<String, com.google.protobuf.ByteString> map =
            instance.getAdditionalPropsMap();
        if (!map.containsKey(key)) {
          throw new IllegalArgumentException();
        }
        return map.get(key);
      }

      public Builder putAdditionalProps(
          String key,
          com.google.protobuf.ByteString value) {
        // Both checks run before copyOnWrite, so a null key or value throws without touching the
        // builder.
        if (key == null) { throw new NullPointerException(); }
        if (value == null) { throw new NullPointerException(); }
        copyOnWrite();
        instance.getMutableAdditionalPropsMap().put(key, value);
        return this;
      }

      public Builder putAllAdditionalProps(
          java.util.Map<String, com.google.protobuf.ByteString> values) {
        copyOnWrite();
        instance.getMutableAdditionalPropsMap().putAll(values);
        return this;
      }
    }
    @Override
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new BroadcastQueryResponse();
        }
        // A non-null result means initialized. Nothing in this message is required.
        case IS_INITIALIZED: {
          return DEFAULT_INSTANCE;
        }
        case MAKE_IMMUTABLE: {
          // Freezes the map, so the built message cannot be changed through a reference that was
          // kept.
          additionalProps_.makeImmutable();
          return null;
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case VISIT: {
          Visitor visitor = (Visitor) arg0;
          BroadcastQueryResponse other = (BroadcastQueryResponse) arg1;
          requestId_ = visitor.visitLong(requestId_ != 0L, requestId_,
              other.requestId_ != 0L, other.requestId_);
          responseId_ = visitor.visitLong(responseId_ != 0L, responseId_,
              other.responseId_ != 0L, other.responseId_);
          responseMessage_ = visitor.visitByteString(
              responseMessage_ != com.google.protobuf.ByteString.EMPTY, responseMessage_,
              other.responseMessage_ != com.google.protobuf.ByteString.EMPTY, other.responseMessage_);
          // When merging, the entries of other are added and win on equal keys.
          additionalProps_ = visitor.visitMap(
              additionalProps_, other.internalGetAdditionalProps());
          if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor
              .INSTANCE) {
            bitField0_ |= other.bitField0_;
          }
          return this;
        }
        case MERGE_FROM_STREAM: {
          com.google.protobuf.CodedInputStream input =
              (com.google.protobuf.CodedInputStream) arg0;
          com.google.protobuf.ExtensionRegistryLite extensionRegistry =
              (com.google.protobuf.ExtensionRegistryLite) arg1;
          boolean done = false;
          while (!done) {
            try {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                default: {
                  if (!input.skipField(tag)) {
                    done = true;
                  }
                  break;
                }
                // Tag 9 is field 1 with wire type 1 (1 << 3 | 1), a fixed eight-byte value.
                case 9: {

                  requestId_ = input.readSFixed64();
                  break;
                }
                // Tag 17 is field 2 (2 << 3 | 1), a fixed eight-byte value.
                case 17: {

                  responseId_ = input.readSFixed64();
                  break;
                }
                // Tag 26 is field 3 (3 << 3 | 2). In BroadcastQuery the same tag is a checked
                // string; here the bytes are taken without any UTF-8 check.
                case 26: {

                  responseMessage_ = input.readBytes();
                  break;
                }
                // Tag 34 is field 4 (4 << 3 | 2), one map entry per occurrence. The map is copied
                // to a mutable one before the first entry, and a repeated key overwrites its
                // earlier value.
                case 34: {
                  if (!additionalProps_.isMutable()) {
                    additionalProps_ = additionalProps_.mutableCopy();
                  }
                  AdditionalPropsDefaultEntryHolder.defaultEntry.parseInto(
                      additionalProps_, input, extensionRegistry);
                  break;
                }
              }
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
              throw new RuntimeException(e.setUnfinishedMessage(this));
            } catch (java.io.IOException e) {
              throw new RuntimeException(
                  new com.google.protobuf.InvalidProtocolBufferException(
                      e.getMessage()).setUnfinishedMessage(this));
            } finally {
            }
          }
        }
        // No return in the parse case above: after its loop, control falls into this case and the
        // default instance is returned. The parsed values are already stored in this.
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        // Same lazy single-parser creation: a volatile field plus a second check under the class
        // lock.
        case GET_PARSER: {
          com.google.protobuf.Parser<BroadcastQueryResponse> parser = PARSER;
          if (parser == null) {
            synchronized (BroadcastQueryResponse.class) {
              parser = PARSER;
              if (parser == null) {
                PARSER = parser = 
                    new DefaultInstanceBasedParser<BroadcastQueryResponse>(
                        DEFAULT_INSTANCE);

              }
            }
          }
          return parser;
        }
      }
      throw new UnsupportedOperationException();
    }


    private static final BroadcastQueryResponse DEFAULT_INSTANCE;
    static {
      // Shared, frozen instance with zero IDs, empty bytes and an empty map.
      DEFAULT_INSTANCE = new BroadcastQueryResponse();
      DEFAULT_INSTANCE.makeImmutable();
    }

    public static BroadcastQueryResponse getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<BroadcastQueryResponse> PARSER;

    public static com.google.protobuf.Parser<BroadcastQueryResponse> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  /**
   * Read-only view shared by BroadcastQueryResponse and its Builder.
   */
  public interface BroadcastQueryResponseOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {

    /**
     * <pre>
     * A unique ID for the request that firstly generated this response
     * </pre>
     *
     * <code>sfixed64 request_id = 1;</code>
     */
    long getRequestId();

    /**
     * <pre>
     * A unique ID for this response
     * </pre>
     *
     * <code>sfixed64 response_id = 2;</code>
     */
    long getResponseId();

    /**
     * <pre>
     * The actual response data
     * </pre>
     *
     * <code>bytes response_message = 3;</code>
     */
    com.google.protobuf.ByteString getResponseMessage();

    /**
     * Number of entries in additional_props. Keys are unique, so a repeated key counts once.
     */
    int getAdditionalPropsCount();
    /**
     * <pre>
     * Any optional, additional properties of the response that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
     */
    boolean containsAdditionalProps(
        String key);
    /**
     * Use {@link #getAdditionalPropsMap()} instead.
     */
    @Deprecated
    java.util.Map<String, com.google.protobuf.ByteString>
    getAdditionalProps();
    /**
     * <pre>
     * Any optional, additional properties of the response that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
     */
    java.util.Map<String, com.google.protobuf.ByteString>
    getAdditionalPropsMap();
    /**
     * <pre>
     * Any optional, additional properties of the response that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
     */

    com.google.protobuf.ByteString getAdditionalPropsOrDefault(
        String key,
        com.google.protobuf.ByteString defaultValue);
    /**
     * <pre>
     * Any optional, additional properties of the response that are not describe in this message's other fields.
     * </pre>
     *
     * <code>map&lt;string, bytes&gt; additional_props = 4;</code>
     */

    com.google.protobuf.ByteString getAdditionalPropsOrThrow(
        String key);
  }
}
