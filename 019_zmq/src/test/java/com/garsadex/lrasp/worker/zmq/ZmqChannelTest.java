/*
 * Drives ZmqChannel over an in-process PAIR socket pair. The channel writes through the bound
 * agent socket and the test reads the framed text from the connected controller socket; the test
 * then sends framed text back for the channel to parse. The context is closed in finally, so both
 * sockets are released even when an assertion fails.
 */
package com.garsadex.lrasp.worker.zmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.data.TaskData;
import com.garsadex.lrasp.worker.zmq.channel.ZmqChannel;
import com.garsadex.lrasp.worker.zmq.message.ZmqMessage;

import org.junit.Test;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * The wire form: "[topic]" then the JSON of a message, written and read through a socket pair.
 */
public class ZmqChannelTest {

    @Test
    public void framesAndReadsMessages() throws Exception {
        final ZContext context = new ZContext();
        try {
            final ZMQ.Socket agent = context.createSocket(SocketType.PAIR);
            agent.bind("inproc://channel");
            final ZMQ.Socket controller = context.createSocket(SocketType.PAIR);
            controller.connect("inproc://channel");
            // The two-second receive timeout keeps recvStr from blocking forever if the channel
            // writes nothing.
            controller.setReceiveTimeOut(2000);
            final ZmqChannel channel = new ZmqChannel("inproc://channel");
            // The channel is handed the already bound socket instead of opening its own, so both
            // ends share this context.
            channel.setSocket(agent);

            final ZmqMessage<TaskData> reply = new ZmqMessage<TaskData>();
            reply.setMessageType(Message.MESSAGE_TYPE.TASK_MESSAGE);
            reply.setModuleId("module-mgr");
            final TaskData taskData = new TaskData();
            taskData.setStatus(TaskData.STATUS.FAIL);
            reply.setData(taskData);
            channel.write(reply);
            final String sent = controller.recvStr();
            // The frame is the topic in brackets ("task" for a task message) followed by JSON with
            // snake_case keys and a numeric message_type, here 7. task_id defaults to
            // "default-task-id" and pid varies, so only this prefix is compared.
            assertTrue(sent, sent.startsWith("[task]{\"message_type\":7,\"module_id\":\"module-mgr\","
                    + "\"task_id\":\"default-task-id\",\"pid\":"));
            // TaskData fields left unset come out as empty values, "" for info and {} for data,
            // rather than null.
            assertTrue(sent, sent.endsWith("\"data\":{\"status\":\"FAIL\",\"info\":\"\",\"data\":{}}}"));

            // The bracketed prefix is dropped and the JSON after it is parsed. This JSON has no
            // task_id, so the task id of the read message stays null.
            controller.send("[c-1-2-3]{\"message_type\":1,\"module_id\":\"monitor\",\"data\":{\"command\":\"state\"}}");
            final Message<JsonNode> command = channel.read();
            assertEquals(Message.MESSAGE_TYPE.COMMAND_MESSAGE, command.getMessageType());
            assertEquals("monitor", command.getModuleId());
            assertNull(command.getTaskId());
            assertEquals("state", command.getData().get("command").asText());

            // an unknown type ends the reading: nothing is set
            controller.send("[00000000]{\"message_type\":99,\"module_id\":\"monitor\"}");
            final Message<JsonNode> unknown = channel.read();
            assertNull(unknown.getMessageType());
            assertNull(unknown.getModuleId());

            channel.close();
            channel.write(reply);
            // After close, write is expected to send nothing, so the non-blocking receive returns
            // null.
            assertNull(controller.recvStr(ZMQ.DONTWAIT));
        } finally {
            context.close();
        }
    }
}
