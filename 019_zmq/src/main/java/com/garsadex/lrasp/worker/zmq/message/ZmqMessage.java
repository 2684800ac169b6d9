/*
 * Message subtype that binds the custom serializer and deserializer, so ObjectMapper reads and
 * writes it in this JSON form.
 */
package com.garsadex.lrasp.worker.zmq.message;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.garsadex.lrasp.worker.api.Message;

@JsonSerialize(using = MessageBufferSerializer.class)
@JsonDeserialize(using = MessageBufferDeserializer.class)
public class ZmqMessage<T> extends Message<T> {
}
