/*
 * Two-way message link: read yields messages with JSON payloads, write accepts any payload type.
 */
package com.garsadex.lrasp.worker.api.channel;

import com.fasterxml.jackson.databind.JsonNode;
import com.garsadex.lrasp.worker.api.Message;

public interface Channel {
    Message<JsonNode> read() throws Exception;

    <T> void write(Message<T> msg) throws Exception;

    boolean isReady();

    void close();

    void reconnect();
}
