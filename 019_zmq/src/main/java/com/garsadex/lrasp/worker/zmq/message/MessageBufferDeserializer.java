/*
 * Rebuilds a ZmqMessage from the JSON that ZmqChannel reads, keeping the data field as a raw
 * JsonNode tree.
 */
package com.garsadex.lrasp.worker.zmq.message;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.garsadex.lrasp.worker.api.Message;

import java.io.IOException;

public class MessageBufferDeserializer extends StdDeserializer<ZmqMessage<JsonNode>> {
    protected MessageBufferDeserializer() {
        super(ZmqMessage.class);
    }

    protected MessageBufferDeserializer(Class<?> valueClass) {
        super(valueClass);
    }

    @Override
    public ZmqMessage<JsonNode> deserialize(JsonParser p, DeserializationContext ctx) throws IOException {
        JsonNode node = p.getCodec().readTree(p);
        ZmqMessage<JsonNode> message = new ZmqMessage<JsonNode>();
        if (node != null) {
            try {
                // message_type is an ordinal into MESSAGE_TYPE.values(), matching what the
                // serializer writes. Any exception here, such as a missing field or an ordinal out
                // of range, is swallowed, and the message keeps only the fields set before it.
                message.setMessageType(Message.MESSAGE_TYPE.values()[node.get("message_type").asInt()]);
                message.setModuleId(node.get("module_id").textValue());
                // task_id is optional. When it is absent, the task id stays null.
                message.setTaskId(null);
                if (null != node.get("task_id")) {
                    message.setTaskId(node.get("task_id").asText());
                }

                message.setData(node.get("data"));
            } catch (Exception e) {
                // ignore
            }
        }
        return message;
    }
}
