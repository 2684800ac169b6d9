/*
 * Frames JSON messages for a ZeroMQ socket by adding a six-byte topic tag in front on send and
 * removing it on receive. write serializes a message with the shared ObjectMapper, picks the tag
 * from its message type and sends the joined bytes. read blocks on recv, cuts off everything up to
 * and including the first ']' and parses the rest as a ZmqMessage. The socket comes in through
 * setSocket and must be set before connect, read or write are called. close clears the volatile
 * opened flag, which ends the read loop and makes write drop messages.
 */
package com.garsadex.lrasp.worker.zmq.channel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.channel.Channel;
import com.garsadex.lrasp.worker.zmq.message.CustomBeanSerializerModifier;
import com.garsadex.lrasp.worker.zmq.message.ZmqMessage;

import org.zeromq.ZMQ;

public class ZmqChannel implements Channel {

    private volatile ZMQ.Socket socket;

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Each tag is six bytes. Subscribers filter on this prefix, and subTopic removes it by
     * scanning for its closing ']'.
     */
    private final byte[] traceTopic = "[trac]".getBytes(ZMQ.CHARSET);
    private final byte[] taskTopic = "[task]".getBytes(ZMQ.CHARSET);
    private final byte[] dataTopic = "[data]".getBytes(ZMQ.CHARSET);
    private final byte[] beatTopic = "[beat]".getBytes(ZMQ.CHARSET);
    private final byte[] logsTopic = "[logs]".getBytes(ZMQ.CHARSET);
    private final byte[] noneTopic = "[none]".getBytes(ZMQ.CHARSET);
    private final byte[] telemetryTopic = "[tele]".getBytes(ZMQ.CHARSET);

    private volatile boolean opened = true;

    private String addr;

    /**
     * A topic to add to the socket's subscriptions. The socket is not thread-safe, so the thread
     * that reads takes it up between two polls.
     */
    private volatile String subscription;

    public ZmqChannel(String addr) {
        this.addr = addr;
        // Null bean properties met while writing, such as those inside a message's data, get a
        // null serializer chosen by their declared type.
        objectMapper.setSerializerFactory(objectMapper.getSerializerFactory().withSerializerModifier(new CustomBeanSerializerModifier()));
    }

    @Override
    public void close() {
        opened = false;
    }

    @Override
    public Message<JsonNode> read() throws Exception {
        byte[] data = null;
        //poll
        while (opened && null == data) {
            // Reading the field once and then clearing it hands the pending topic to this thread.
            // Because recv(0) blocks, a topic set in the meantime is subscribed only after the
            // next message arrives.
            final String topic = subscription;
            if (null != topic) {
                subscription = null;
                socket.subscribe(topic);
            }
            // A null result leaves data null, so the loop tries again for as long as the channel
            // is open.
            data = socket.recv(0);
        }
        // This is reached only after close, and then the caller gets null instead of a message.
        if (null == data) {
            return null;
        }
        //drop channel info
        byte[] msgData = subTopic(data);
        return objectMapper.readValue(msgData, ZmqMessage.class);
    }

    @Override
    public <T> void write(Message<T> msg) throws Exception {
        if (!isReady()) {
            return;
        }
        // For example, a heartbeat whose JSON is 20 bytes leaves as 26 bytes starting with [beat].
        // Types without a case of their own get [none].
        byte[] data = objectMapper.writeValueAsBytes(msg);
        byte[] topic;
        switch (msg.getMessageType()) {
            case TRACE_MESSAGE:
                topic = traceTopic;
                data = combine(topic, data);
                break;
            case TASK_MESSAGE:
                topic = taskTopic;
                data = combine(topic, data);
                break;
            case DATA_MESSAGE:
                topic = dataTopic;
                data = combine(topic, data);
                break;
            case HEARTBEAT_MESSAGE:
                topic = beatTopic;
                data = combine(topic, data);
                break;
            case LOG_MESSAGE:
                topic = logsTopic;
                data = combine(topic, data);
                break;
            case TELEMETRY_MESSAGE:
                topic = telemetryTopic;
                data = combine(topic, data);
                break;
            default:
                topic = noneTopic;
                data = combine(topic, data);
                break;
        }
        socket.send(data);
    }

    @Override
    public boolean isReady() {
        return opened;
    }

    //channel|jsondata
    private byte[] combine(byte[] topic, byte[] payload) {
        byte[] ret = new byte[topic.length + payload.length];
        System.arraycopy(topic, 0, ret, 0, topic.length);
        System.arraycopy(payload, 0, ret, topic.length, payload.length);

        return ret;
    }

    private byte[] subTopic(byte[] data) {
        // If no ']' byte is present, topicLength stays 0 and the whole array is parsed as JSON.
        int topicLength = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == ']') {
                topicLength = i + 1;
                break;
            }
        }
        int length = data.length - topicLength;
        byte[] ret = new byte[length];
        System.arraycopy(data, topicLength, ret, 0, length);
        return ret;
    }

    @Override
    public void reconnect() {
        // Calls connect on the existing socket with the same stored address.
        connect();
    }

    public void subscribe(String topic) {
        subscription = topic;
    }

    public void connect() {
        socket.connect(addr);
    }

    public ZMQ.Socket getSocket() {
        return socket;
    }

    public void setSocket(ZMQ.Socket socket) {
        this.socket = socket;
    }
}
