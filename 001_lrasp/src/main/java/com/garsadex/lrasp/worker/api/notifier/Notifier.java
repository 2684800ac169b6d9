/*
 * Contract for a message hub. createMessage builds messages and write hands them on. Read, write
 * and global callbacks are each registered and removed under a unique id chosen by the caller.
 */
package com.garsadex.lrasp.worker.api.notifier;

import com.fasterxml.jackson.databind.JsonNode;
import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.channel.GlobalCallback;
import com.garsadex.lrasp.worker.api.channel.ReadChannelCallback;
import com.garsadex.lrasp.worker.api.channel.WriteChannelCallback;

public interface Notifier {
    <Q> void write(Message<Q> msg);

    <Q> Message<Q> createMessage();

    void addReadCallback(String uniqueId, ReadChannelCallback<JsonNode> callback);

    void removeReadCallback(String uniqueId);

    void addWriteCallback(String uniqueId, WriteChannelCallback callback);

    void removeWriteCallback(String uniqueId);

    void addGlobalCallback(String uniqueId, GlobalCallback callback);

    void removeGlobalCallback(String uniqueId);
}
