/*
 * Decorates another Notifier for one module. Messages it creates get a fixed module id and message
 * type. Each write first runs every locally registered write callback and then forwards the
 * message to the wrapped notifier. Read and global callbacks are not kept here but passed through
 * to the wrapped notifier.
 */
package com.garsadex.lrasp.worker.api.notifier;

import com.fasterxml.jackson.databind.JsonNode;
import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.channel.ReadChannelCallback;
import com.garsadex.lrasp.worker.api.channel.WriteChannelCallback;

import java.util.concurrent.ConcurrentHashMap;

public class ModuleNotifier extends CustomNotifier {
    private final String moduleId;
    private final Message.MESSAGE_TYPE messageType;
    /**
     * Keyed by uniqueId; adding under an existing id replaces the earlier callback, and null ids
     * or callbacks make the map throw.
     */
    private final ConcurrentHashMap<String, WriteChannelCallback> callbackMap;

    public ModuleNotifier(Message.MESSAGE_TYPE msgType, String moduleId, Notifier notifier) {
        super(notifier);
        callbackMap = new ConcurrentHashMap<String, WriteChannelCallback>();
        this.messageType = msgType;
        this.moduleId = moduleId;
    }

    @Override
    public <Q> void write(Message<Q> msg) {
        // The values view is weakly consistent, so a callback added or removed during a write may
        // or may not run, in no set order. An exception from a callback stops the loop and skips
        // the forward.
        for (WriteChannelCallback callback : callbackMap.values()) {
            callback.onWrite(msg);
        }
        notifier.write(msg);
    }

    @Override
    public void addReadCallback(String uniqueId, ReadChannelCallback<JsonNode> callback) {
        notifier.addReadCallback(uniqueId, callback);
    }

    @Override
    public void removeReadCallback(String uniqueId) {
        notifier.removeReadCallback(uniqueId);
    }

    @Override
    public void addWriteCallback(String uniqueId, WriteChannelCallback callback) {
        callbackMap.put(uniqueId, callback);
    }

    @Override
    public void removeWriteCallback(String uniqueId) {
        callbackMap.remove(uniqueId);
    }

    @Override
    public <Q> Message<Q> createMessage() {
        // The base message comes from the wrapped notifier, and type and module id are then
        // overwritten, so this layer's values win over any the wrapped notifier set.
        final Message<Q> msg = notifier.createMessage();
        msg.setMessageType(this.messageType);
        msg.setModuleId(this.moduleId);
        return msg;
    }
}
