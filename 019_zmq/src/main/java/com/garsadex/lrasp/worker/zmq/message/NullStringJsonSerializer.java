/*
 * Jackson serializer that ignores its value and always writes an empty JSON string. A String
 * property routed to it for null appears as "" instead of null. INSTANCE is shared and stateless.
 */
package com.garsadex.lrasp.worker.zmq.message;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes a null String property as an empty string "".
 */
public class NullStringJsonSerializer extends JsonSerializer<Object> {
    public static final NullStringJsonSerializer INSTANCE = new NullStringJsonSerializer();

    @Override
    public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString("");
    }
}
