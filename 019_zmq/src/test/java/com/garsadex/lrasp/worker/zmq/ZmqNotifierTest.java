/*
 * Tests the queuing rules of ZmqNotifier by giving it a LinkedList as its queue and a buffer size
 * of 2. The first two constructor arguments are null and the callback maps are empty, so written
 * messages can be inspected without any socket.
 */
package com.garsadex.lrasp.worker.zmq;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.channel.GlobalCallback;
import com.garsadex.lrasp.worker.api.channel.ReadChannelCallback;
import com.garsadex.lrasp.worker.zmq.notifier.ZmqNotifier;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.TreeMap;

import org.junit.Test;

public class ZmqNotifierTest {

    /**
     * Creates a message through the notifier, sets its type and writes it. The message is returned
     * so the test can compare identities in the queue.
     */
    private static Message<?> message(ZmqNotifier notifier, Message.MESSAGE_TYPE type) {
        final Message<?> msg = notifier.createMessage();
        msg.setMessageType(type);
        notifier.write(msg);
        return msg;
    }

    @Test
    public void heartbeatsGoToTheHeadAndReplaceAPendingOne() {
        final LinkedList<Message<?>> queue = new LinkedList<Message<?>>();
        final ZmqNotifier notifier = new ZmqNotifier(null, null, queue, 2,
                new TreeMap<String, ReadChannelCallback<JsonNode>>(), new TreeMap<String, GlobalCallback>());
        final Message<?> data = message(notifier, Message.MESSAGE_TYPE.DATA_MESSAGE);
        final Message<?> task = message(notifier, Message.MESSAGE_TYPE.TASK_MESSAGE);
        // the buffer holds 2: this one is dropped, heartbeats are not
        message(notifier, Message.MESSAGE_TYPE.DATA_MESSAGE);
        message(notifier, Message.MESSAGE_TYPE.HEARTBEAT_MESSAGE);
        final Message<?> beat = message(notifier, Message.MESSAGE_TYPE.HEARTBEAT_MESSAGE);
        // Trace: data and task fill the two places, and the third data message is dropped. The
        // first heartbeat goes to the head and the second replaces it, leaving [beat, data, task].
        assertEquals(Arrays.asList(beat, data, task), queue);
    }
}
