/*
 * Jackson serializer that ignores its value and always writes an empty JSON object. A null
 * property of any type routed to it appears as {} instead of null. INSTANCE is a shared stateless
 * instance.
 */
package com.garsadex.lrasp.worker.zmq.message;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes a null property of any other type as an empty object {}.
 */
public class NullObjectJsonSerializer extends JsonSerializer<Object> {
    public static final NullObjectJsonSerializer INSTANCE = new NullObjectJsonSerializer();

    @Override
    public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        gen.writeEndObject();
    }
}
