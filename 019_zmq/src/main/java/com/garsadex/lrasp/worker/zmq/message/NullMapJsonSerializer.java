/*
 * Jackson serializer that ignores its value and always writes an empty JSON object. A map property
 * routed to it for null appears as {} instead of null. INSTANCE is shared, since the serializer
 * keeps no state.
 */
package com.garsadex.lrasp.worker.zmq.message;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes a null map property as an empty object {}.
 */
public class NullMapJsonSerializer extends JsonSerializer<Object> {
    public static final NullMapJsonSerializer INSTANCE = new NullMapJsonSerializer();

    @Override
    public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        gen.writeEndObject();
    }
}
