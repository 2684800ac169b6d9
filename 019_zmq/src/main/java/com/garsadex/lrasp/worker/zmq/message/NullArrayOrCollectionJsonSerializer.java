/*
 * Jackson serializer that ignores the value it is given and always writes an empty JSON array. A
 * property routed to it as its null serializer therefore appears as [] instead of null. INSTANCE
 * is a shared stateless instance.
 */
package com.garsadex.lrasp.worker.zmq.message;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Writes a null array or collection property as an empty array [].
 */
public class NullArrayOrCollectionJsonSerializer extends JsonSerializer<Object> {
    public static final NullArrayOrCollectionJsonSerializer INSTANCE = new NullArrayOrCollectionJsonSerializer();

    @Override
    public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartArray();
        gen.writeEndArray();
    }
}
