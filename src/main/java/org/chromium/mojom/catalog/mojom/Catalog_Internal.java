/*
 * Binds a Catalog interface with a single request/response call: it sends an array of names and
 * gets back a map from name to CatalogEntry. On the calling side, Proxy serializes a
 * CatalogGetEntriesParams struct under a header that expects a response, and hands the pipe a
 * receiver that decodes the reply and invokes the caller's callback. On the serving side, Stub
 * validates each incoming header, routes interface-control messages to
 * InterfaceControlMessagesHelper, and decodes the params for the implementation. Stub passes the
 * implementation a responder that serializes the reply with the request's id. The two Struct
 * classes fix the wire layout that both sides encode and decode.
 */
package org.chromium.mojom.catalog.mojom;

import org.chromium.mojo.bindings.DataHeader;
import org.chromium.mojo.bindings.Decoder;
import org.chromium.mojo.bindings.DeserializationException;
import org.chromium.mojo.bindings.Encoder;
import org.chromium.mojo.bindings.Interface;
import org.chromium.mojo.bindings.InterfaceControlMessagesHelper;
import org.chromium.mojo.bindings.Message;
import org.chromium.mojo.bindings.MessageHeader;
import org.chromium.mojo.bindings.MessageReceiver;
import org.chromium.mojo.bindings.MessageReceiverWithResponder;
import org.chromium.mojo.bindings.ServiceMessage;
import org.chromium.mojo.bindings.SideEffectFreeCloseable;
import org.chromium.mojo.bindings.Struct;
import org.chromium.mojo.system.Core;

/* package */
class Catalog_Internal {
    /**
     * Factory the bindings use to create proxies, stubs and arrays for Catalog; the stub also
     * passes it to InterfaceControlMessagesHelper when handling control messages.
     */
    public static final Interface.Manager<Catalog, Catalog.Proxy> MANAGER = new Interface.Manager<Catalog, Catalog.Proxy>() {
        @Override
        public Catalog[] buildArray(int size) {
            return new Catalog[size];
        }
        @Override
        public Catalog.Proxy buildProxy(Core core, MessageReceiverWithResponder messageReceiver) {
            return new Proxy(core, messageReceiver);
        }
        @Override
        public Interface.Stub<Catalog> buildStub(Core core, Catalog impl) {
            return new Stub(core, impl);
        }

        @Override
        public int getVersion() {
            // Reports interface version 0, with no versioned additions to the interface.
            return 0;
        }
        @Override
        public String getName() {
            return "catalog::mojom::Catalog";
        }
    };

    /**
     * Message type shared by the request and its response: Proxy writes it, Stub's switch matches
     * it, and the response receiver checks that a reply carries it.
     */
    private static final int GET_ENTRIES_ORDINAL = 0;

    static final class Proxy extends Interface.AbstractProxy implements Catalog.Proxy {
        Proxy(Core core, MessageReceiverWithResponder messageReceiver) {
            super(core, messageReceiver);
        }
        @Override
        public void getEntries(String[] names, Catalog.GetEntriesResponse callback) {
            CatalogGetEntriesParams _message = new CatalogGetEntriesParams();
            _message.names = names;
            // The header passes 0 as its request id, and the callback wrapper is handed to the
            // receiver alongside the message. The Stub later copies whatever request id the header
            // carries when it arrives into the reply.
            getProxyHandler().getMessageReceiver().acceptWithResponder(
                    _message.serializeWithHeader(
                            getProxyHandler().getCore(),
                            new MessageHeader(GET_ENTRIES_ORDINAL, MessageHeader.MESSAGE_EXPECTS_RESPONSE_FLAG, 0)),
                    new CatalogGetEntriesResponseParamsForwardToCallback(callback));
        }
    }

    /**
     * Server-side callback given to the implementation; it keeps the core, the reply receiver and
     * the request id captured when the request was dispatched, so a later call can address its
     * reply.
     */
    static class CatalogGetEntriesResponseParamsProxyToResponder implements Catalog.GetEntriesResponse {
        private final Core mCore;
        private final MessageReceiver mMessageReceiver;
        private final long mRequestId;
        CatalogGetEntriesResponseParamsProxyToResponder(
                Core core,
                MessageReceiver messageReceiver,
                long requestId) {
            mCore = core;
            mMessageReceiver = messageReceiver;
            mRequestId = requestId;
        }

        @Override
        public void call(java.util.Map<String, CatalogEntry> entries) {
            CatalogGetEntriesResponseParams _response = new CatalogGetEntriesResponseParams();
            _response.entries = entries;
            // The reply reuses GET_ENTRIES_ORDINAL and is marked as a response with the stored
            // request id; this is what the proxy-side receiver validates.
            ServiceMessage _message = _response.serializeWithHeader(
                    mCore,
                    new MessageHeader(
                            GET_ENTRIES_ORDINAL,
                            MessageHeader.MESSAGE_IS_RESPONSE_FLAG,
                            mRequestId));
            mMessageReceiver.accept(_message);
        }
   }

    /**
     * Client-side receiver for the reply to one getEntries request; it turns the raw message back
     * into the map and hands it to the caller's callback.
     */
    static class CatalogGetEntriesResponseParamsForwardToCallback extends SideEffectFreeCloseable
            implements MessageReceiver {
        private final Catalog.GetEntriesResponse mCallback;

        CatalogGetEntriesResponseParamsForwardToCallback(
                Catalog.GetEntriesResponse callback) {
            mCallback = callback;
        }

        @Override
        public boolean accept(Message message) {
            try {
                ServiceMessage messageWithHeader =
                        message.asServiceMessage();
                org.chromium.mojo.bindings.MessageHeader header =
                        messageWithHeader.getHeader();
                // A message with the wrong type or without the response flag is rejected with
                // false, and the callback is not invoked.
                if (!header.validateHeader(GET_ENTRIES_ORDINAL,
                                           MessageHeader.MESSAGE_IS_RESPONSE_FLAG)) {
                    return false;
                }
                CatalogGetEntriesResponseParams response =
                        CatalogGetEntriesResponseParams.deserialize(messageWithHeader.getPayload());
                // On success, the map is delivered as decoded.
                mCallback.call(response.entries);
                return true;
            } catch (DeserializationException e) {
                // A malformed payload is reported as false rather than thrown, and the callback is
                // never called for it.
                return false;
            }
        }

    }

    /**
     * Server side: turns incoming messages into calls on the Catalog implementation returned by
     * getImpl().
     */
    static final class Stub
            extends Interface.Stub<Catalog> {
        Stub(Core core, Catalog impl) {
            super(core, impl);
        }
        @Override
        public boolean accept(Message message) {
            try {
                ServiceMessage messageWithHeader =
                        message.asServiceMessage();
                MessageHeader header = messageWithHeader.getHeader();
                // Only messages that carry no flags are accepted on this path. So getEntries,
                // which needs a responder, never matches here, and type -2 is the only type
                // handled.
                if (!header.validateHeader(MessageHeader.NO_FLAG)) {
                    return false;
                }
                switch(header.getType()) {
                    // Interface control: run or close pipe.
                    case -2:
                        return InterfaceControlMessagesHelper.handleRunOrClosePipe(
                                Catalog_Internal.MANAGER, messageWithHeader);
                    default:
                        return false;
                }
            } catch (DeserializationException e) {
                // Decoding errors are printed to standard error and reported as an unhandled
                // message.
                System.err.println(e.toString());
                return false;
            }
        }
        @Override
        public boolean acceptWithResponder(
                Message message, final MessageReceiver responder) {
            try {
                ServiceMessage messageWithHeader =
                        message.asServiceMessage();
                MessageHeader header = messageWithHeader.getHeader();
                // The message must ask for a response; the header's type then selects between the
                // control-message helper and getEntries.
                if (!header.validateHeader(
                        MessageHeader.MESSAGE_EXPECTS_RESPONSE_FLAG)) {
                    return false;
                }
                switch(header.getType()) {
                    // Interface control: run.
                    case -1:
                        return InterfaceControlMessagesHelper
                                .handleRun(getCore(), Catalog_Internal.MANAGER,
                                        messageWithHeader, responder);
                    case GET_ENTRIES_ORDINAL: {

                        CatalogGetEntriesParams data =
                                CatalogGetEntriesParams.deserialize(messageWithHeader.getPayload());

                        // The call returns true once the implementation method returns, whether or
                        // not it has called the responder yet. Replying is left to the
                        // implementation through the responder, which carries this request's id.
                        getImpl().getEntries(data.names, new CatalogGetEntriesResponseParamsProxyToResponder(getCore(), responder, header.getRequestId()));
                        return true;
                    }
                    default:
                        return false;
                }
            } catch (DeserializationException e) {
                System.err.println(e.toString());
                return false;
            }
        }
    }

    /**
     * Request payload: an 8-byte struct header followed by one 8-byte pointer to the names array,
     * giving the 16-byte size in VERSION_ARRAY.
     */
    static final class CatalogGetEntriesParams extends Struct {

        private static final int STRUCT_SIZE = 16;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[]{new DataHeader(16, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public String[] names;

        private CatalogGetEntriesParams(int version) {
            super(STRUCT_SIZE, version);
        }

        public CatalogGetEntriesParams() {
            this(0);
        }
        public static CatalogGetEntriesParams deserialize(Message message) {
            return decode(new Decoder(message));
        }
        public static CatalogGetEntriesParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            // The header is checked against the known versions; elementsOrVersion holds the struct
            // version here, and fields added at version 0 are read whenever it is 0 or greater.
            CatalogGetEntriesParams result = new CatalogGetEntriesParams(decoder0.readAndValidateDataHeader(VERSION_ARRAY).elementsOrVersion);
            if (result.mVersion >= 0) {
                {
                    // The names pointer is nullable (true), so a null pointer decodes to a null
                    // array rather than an error.
                    Decoder decoder1 = decoder0.readPointer(8, true);
                    if (decoder1 == null) {
                        result.names = null;
                    } else {
                        // The array length comes from the array's own header, with no expected
                        // length required. Element i is a string pointer at 8 + POINTER_SIZE * i,
                        // past the 8-byte array header; with 8-byte pointers, index 2 sits at
                        // offset 24.
                        org.chromium.mojo.bindings.DataHeader si1 = decoder1.readDataHeaderForPointerArray(org.chromium.mojo.bindings.BindingsHelper.UNSPECIFIED_ARRAY_LENGTH);
                        result.names = new String[si1.elementsOrVersion];
                        for (int i1 = 0; i1 < si1.elementsOrVersion; ++i1) {
                            
                            // Individual strings are read as non-nullable (false).
                            result.names[i1] = decoder1.readString(8 + org.chromium.mojo.bindings.BindingsHelper.POINTER_SIZE * i1, false);
                        }
                    }
                }
            }
            return result;
        }
    
        @Override
        protected final void encode(Encoder encoder0) {
            // Opens the struct body using the version-0 header, so field offsets here match those
            // read in decode.
            Encoder encoder1 = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
            
            if (names == null) {
                
                encoder1.encodeNullPointer(8, true);
            } else {
                
                // The array is written at offset 8, the same slot decode reads, with each string
                // placed at the same per-index offset that decode uses.
                Encoder encoder2 = encoder1.encodePointerArray(names.length, 8, org.chromium.mojo.bindings.BindingsHelper.UNSPECIFIED_ARRAY_LENGTH);
                for (int i0 = 0; i0 < names.length; ++i0) {
                    

                    encoder2.encode(names[i0], 8 + org.chromium.mojo.bindings.BindingsHelper.POINTER_SIZE * i0, false);
                }
            }
        }



        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            CatalogGetEntriesParams other = (CatalogGetEntriesParams) object;
                // deepEquals compares the arrays element by element and treats two null arrays as
                // equal.
                if (!java.util.Arrays.deepEquals(this.names, other.names)) {
                    return false;
                }

            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Mixing in the class hash keeps this struct's hashes apart from those of other
            // structs with equal field contents.
            result = prime * result + getClass().hashCode();
            result = prime * result + (java.util.Arrays.deepHashCode(this.names));
            return result;
        }

    }

    /**
     * Response payload: the same 16-byte layout, with its one pointer at offset 8 referring to a
     * map of names to catalog entries.
     */
    static final class CatalogGetEntriesResponseParams extends Struct {

        private static final int STRUCT_SIZE = 16;
        private static final DataHeader[] VERSION_ARRAY = new DataHeader[]{new DataHeader(16, 0)};
        private static final DataHeader DEFAULT_STRUCT_INFO = VERSION_ARRAY[0];

        public java.util.Map<String, CatalogEntry> entries;

        private CatalogGetEntriesResponseParams(int version) {
            super(STRUCT_SIZE, version);
        }

        public CatalogGetEntriesResponseParams() {
            this(0);
        }
        public static CatalogGetEntriesResponseParams deserialize(Message message) {
            return decode(new Decoder(message));
        }
        public static CatalogGetEntriesResponseParams decode(Decoder decoder0) {
            if (decoder0 == null) {
                return null;
            }
            CatalogGetEntriesResponseParams result = new CatalogGetEntriesResponseParams(decoder0.readAndValidateDataHeader(VERSION_ARRAY).elementsOrVersion);
            if (result.mVersion >= 0) {
                {
                    // The map pointer is read as non-nullable, and entries is allocated before its
                    // contents are read, so a successful decode always yields a map, possibly
                    // empty.
                    Decoder decoder1 = decoder0.readPointer(8, false);
                    result.entries = new java.util.HashMap<String, CatalogEntry>();
                    // A map body holds two pointers: the keys array at offset 8 and the values
                    // array at offset 16.
                    org.chromium.mojo.bindings.DataHeader si1 = decoder1.readDataHeaderForMap();
                    {
                        String[] keys = null;
                        Decoder decoder2 = decoder1.readPointer(8, false);
                        {
                            org.chromium.mojo.bindings.DataHeader si2 = decoder2.readDataHeaderForPointerArray(org.chromium.mojo.bindings.BindingsHelper.UNSPECIFIED_ARRAY_LENGTH);
                            keys = new String[si2.elementsOrVersion];
                            for (int i2 = 0; i2 < si2.elementsOrVersion; ++i2) {
                                
                                keys[i2] = decoder2.readString(8 + org.chromium.mojo.bindings.BindingsHelper.POINTER_SIZE * i2, false);
                            }
                        }
                        CatalogEntry[] values = null;
                        decoder2 = decoder1.readPointer(16, false);
                        {
                            // The values array must have the same length as the keys array, so key
                            // i and value i pair up by index below.
                            org.chromium.mojo.bindings.DataHeader si2 = decoder2.readDataHeaderForPointerArray(keys.length);
                            values = new CatalogEntry[si2.elementsOrVersion];
                            for (int i2 = 0; i2 < si2.elementsOrVersion; ++i2) {
                                
                                Decoder decoder3 = decoder2.readPointer(8 + org.chromium.mojo.bindings.BindingsHelper.POINTER_SIZE * i2, false);
                                // Each value is a non-nullable pointer to a CatalogEntry struct,
                                // decoded by that struct's own decode.
                                values[i2] = CatalogEntry.decode(decoder3);
                            }
                        }
                        // If a key occurs more than once, HashMap.put keeps the value of its last
                        // occurrence.
                        for (int mapIndex = 0; mapIndex < keys.length; ++mapIndex) {
                            result.entries.put(keys[mapIndex], values[mapIndex]);
                        }
                    }
                }
            }
            return result;
        }
    
        @Override
        protected final void encode(Encoder encoder0) {
            Encoder encoder1 = encoder0.getEncoderAtDataOffset(DEFAULT_STRUCT_INFO);
            
            if (entries == null) {
                
                // The decoder reads this slot as a non-nullable map pointer.
                encoder1.encodeNullPointer(8, false);
            } else {
                
                // Starts the map body at offset 8; keys and values are then written as two arrays
                // inside it.
                Encoder encoder2 = encoder1.encoderForMap(8);
                {
                    // Splits the map into two arrays filled together in entrySet order, so index i
                    // holds one entry's key and its value. The order between entries follows the
                    // map's iteration and carries no meaning.
                    String[] keys = new String[entries.size()];
                    CatalogEntry[] values = new CatalogEntry[entries.size()];
                    int mapIndex = 0;
                    for (java.util.Map.Entry<String, CatalogEntry> entry : entries.entrySet()) {
                        keys[mapIndex] = entry.getKey();
                        values[mapIndex] = entry.getValue();
                        ++mapIndex;
                    }
                    {
                        // Keys go into the pointer array at map offset 8, each string
                        // non-nullable, matching what decode expects.
                        Encoder encoder3 = encoder2.encodePointerArray(keys.length, 8, org.chromium.mojo.bindings.BindingsHelper.UNSPECIFIED_ARRAY_LENGTH);
                        for (int i2 = 0; i2 < keys.length; ++i2) {
                            
                            encoder3.encode(keys[i2], 8 + org.chromium.mojo.bindings.BindingsHelper.POINTER_SIZE * i2, false);
                        }
                    }
                    {
                        // Values go into the pointer array at map offset 16, each CatalogEntry
                        // written as a non-nullable struct pointer at the same per-index offsets
                        // as the keys.
                        Encoder encoder3 = encoder2.encodePointerArray(values.length, 16, org.chromium.mojo.bindings.BindingsHelper.UNSPECIFIED_ARRAY_LENGTH);
                        for (int i2 = 0; i2 < values.length; ++i2) {
                            
                            encoder3.encode(values[i2], 8 + org.chromium.mojo.bindings.BindingsHelper.POINTER_SIZE * i2, false);
                        }
                    }
                }
            }
        }



        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            CatalogGetEntriesResponseParams other = (CatalogGetEntriesResponseParams) object;
                // The map comparison is delegated to BindingsHelper.equals.
                if (!org.chromium.mojo.bindings.BindingsHelper.equals(this.entries, other.entries)) {
                    return false;
                }

            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getClass().hashCode();
            // Uses the same prime-31 scheme as the request struct, with the map's hash taken from
            // BindingsHelper.hashCode.
            result = prime * result + (org.chromium.mojo.bindings.BindingsHelper.hashCode(this.entries));
            return result;
        }

    }
}
