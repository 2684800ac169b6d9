/*
 * Queues outgoing messages and keeps read and global callbacks keyed by unique id in maps supplied
 * by the constructor. write shares sendQueue with other holders of that list, locking on it and
 * calling notifyAll after every call. A heartbeat goes to the head and replaces a heartbeat
 * already there. Other messages go to the tail until bufferSize is reached, then are dropped with
 * a warning. Write-callback registration does nothing, and the two channels are only stored.
 */
package com.garsadex.lrasp.worker.zmq.notifier;

import com.fasterxml.jackson.databind.JsonNode;
import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.channel.GlobalCallback;
import com.garsadex.lrasp.worker.api.channel.ReadChannelCallback;
import com.garsadex.lrasp.worker.api.channel.WriteChannelCallback;
import com.garsadex.lrasp.worker.api.notifier.Notifier;
import com.garsadex.lrasp.worker.zmq.ZmqWorker;
import com.garsadex.lrasp.worker.zmq.channel.ZmqChannel;
import com.garsadex.lrasp.worker.zmq.message.ZmqMessage;

import java.util.LinkedList;
import java.util.Map;

public class ZmqNotifier implements Notifier {
    private final ZmqChannel recvChannel;
    private final ZmqChannel sendChannel;
    private final LinkedList<Message<?>> sendQueue;
    private final int bufferSize;
    private final Map<String, ReadChannelCallback<JsonNode>> callbackMap;
    private final Map<String, GlobalCallback> globalCallbackMap;

    public ZmqNotifier(ZmqChannel recvChannel,
                       ZmqChannel sendChannel,
                       LinkedList<Message<?>> sendQueue,
                       int bufferSize,
                       Map<String, ReadChannelCallback<JsonNode>> callbackMap,
                       Map<String, GlobalCallback> globalCallbackMap) {
        this.recvChannel = recvChannel;
        this.sendChannel = sendChannel;
        this.sendQueue = sendQueue;
        this.bufferSize = bufferSize;
        this.callbackMap = callbackMap;
        this.globalCallbackMap = globalCallbackMap;
    }

    @Override
    public <Q> void write(Message<Q> msg) {
        // notifyAll below requires holding the queue's monitor, so every branch runs inside this
        // lock.
        synchronized (sendQueue) {
            if (msg.getMessageType() == Message.MESSAGE_TYPE.HEARTBEAT_MESSAGE) {
                // Heartbeats skip the bufferSize check: [HB1, A] plus HB2 becomes [HB2, A],
                // keeping the size the same.
                if (sendQueue.peek() != null && sendQueue.peek().getMessageType() == Message.MESSAGE_TYPE.HEARTBEAT_MESSAGE) {
                    sendQueue.poll();
                }
                sendQueue.addFirst(msg);
            } else if (sendQueue.size() < bufferSize) {
                sendQueue.offer(msg);
            } else {
                ZmqWorker.logger.warn("send buffer full, Message will be drop.");
            }
            // Waiters are woken even when the message was dropped.
            sendQueue.notifyAll();
        }
    }

    @Override
    public void addReadCallback(String uniqueId, ReadChannelCallback<JsonNode> callback) {
        // A second registration under the same id replaces the first.
        callbackMap.put(uniqueId, callback);
    }

    @Override
    public void removeReadCallback(String uniqueId) {
        callbackMap.remove(uniqueId);
    }

    /**
     * Write callbacks are accepted but never stored.
     */
    @Override
    public void addWriteCallback(String uniqueId, WriteChannelCallback callback) {
    }

    @Override
    public void removeWriteCallback(String uniqueId) {
    }

    @Override
    public void addGlobalCallback(String uniqueId, GlobalCallback callback) {
        globalCallbackMap.put(uniqueId, callback);
    }

    @Override
    public void removeGlobalCallback(String uniqueId) {
        globalCallbackMap.remove(uniqueId);
    }

    @Override
    public <Q> Message<Q> createMessage() {
        // Each call returns a new, empty ZmqMessage.
        return new ZmqMessage<Q>();
    }
}
