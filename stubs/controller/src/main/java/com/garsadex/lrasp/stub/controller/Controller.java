package com.garsadex.lrasp.stub.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.tools.attach.VirtualMachine;

import java.util.ArrayList;
import java.util.List;

import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * A stand-in for the LRASP management controller, used to run the agent's controller jobs
 * (heartbeat, command dispatch, module-mgr/monitor/policy commands) and to attach the agent to a
 * running JVM. It is written from the agent's side of the protocol (ZmqWorker, ZmqChannel,
 * MessageBufferDeserializer, Message.MESSAGE_TYPE): it sends only the command it is given and
 * prints whatever the agent sends; it has no canned answers.
 *
 * <pre>
 * java -jar lrasp-controller.jar [options] [&lt;module_id&gt; &lt;command&gt; [&lt;parameter-json&gt;]]
 * java -jar lrasp-controller.jar attach &lt;pid&gt; &lt;path-to-lrasp-agent.jar&gt; [&lt;k=v;...&gt;]
 *
 * options:
 *   --recv &lt;port&gt;     the agent's zmq.recv; a PUB socket is bound on 127.0.0.1:port (default 7581)
 *   --send &lt;port&gt;     the agent's zmq.send; a SUB socket (all topics) is bound on 127.0.0.1:port
 *                     (default 7582)
 *   --agent-id &lt;id&gt;   send the command on topic [&lt;id&gt;] instead of [00000000]
 *   --task-id &lt;id&gt;    task_id of the command (default task-&lt;millis&gt;)
 *   --seconds &lt;n&gt;     print received messages for n seconds, then exit (default 10)
 *   --until-reply     exit as soon as the [task] reply with the command's task_id is printed
 *   an empty &lt;parameter-json&gt; ('') leaves "parameter" out of the command
 *
 * examples:
 *   java -jar lrasp-controller.jar --seconds 20
 *   java -jar lrasp-controller.jar --until-reply module-mgr state
 *   java -jar lrasp-controller.jar --task-id t1 --until-reply module-mgr frozen '["demo-*","jet*"]'
 *   java -jar lrasp-controller.jar attach 12345 /opt/lrasp/lib/lrasp-agent.jar 'namespace=demo;zmq.recv=7581;zmq.send=7582;'
 * </pre>
 *
 * A command goes out as one frame, topic and JSON together, because ZmqChannel.read takes one
 * frame and cuts the topic at its first ']':
 * {@code [00000000]{"message_type":1,"module_id":"module-mgr","task_id":"t1","data":{"command":"state","parameter":{}}}}.
 * A PUB socket drops what it sends before the agent's SUB has connected, so the command is sent
 * again every 500 ms until its reply arrives. Each received frame is printed on one line as it
 * came, e.g. {@code [beat]{...}} or {@code [task]{...}}. The exit status is 1 when a command got
 * no reply in time, otherwise 0.
 */
public class Controller {
    private static final String HOST = "127.0.0.1";
    private static final int DEFAULT_RECV_PORT = 7581;
    private static final int DEFAULT_SEND_PORT = 7582;
    private static final String DEFAULT_TOPIC = "[00000000]";
    private static final String TASK_TOPIC = "[task]";
    // ordinal of Message.MESSAGE_TYPE.COMMAND_MESSAGE
    private static final int COMMAND_MESSAGE = 1;
    private static final long RESEND_INTERVAL = 500;

    public static void main(String[] args) throws Exception {
        int recvPort = DEFAULT_RECV_PORT;
        int sendPort = DEFAULT_SEND_PORT;
        String agentId = null;
        String taskId = "task-" + System.currentTimeMillis();
        int seconds = 10;
        boolean untilReply = false;
        List<String> positional = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if ("--recv".equals(args[i])) {
                recvPort = Integer.parseInt(args[++i]);
            } else if ("--send".equals(args[i])) {
                sendPort = Integer.parseInt(args[++i]);
            } else if ("--agent-id".equals(args[i])) {
                agentId = args[++i];
            } else if ("--task-id".equals(args[i])) {
                taskId = args[++i];
            } else if ("--seconds".equals(args[i])) {
                seconds = Integer.parseInt(args[++i]);
            } else if ("--until-reply".equals(args[i])) {
                untilReply = true;
            } else {
                positional.add(args[i]);
            }
        }

        if (!positional.isEmpty() && "attach".equals(positional.get(0))) {
            if (positional.size() < 3) {
                usage();
            }
            attach(positional.get(1), positional.get(2), positional.size() > 3 ? positional.get(3) : "");
            return;
        }
        if (positional.size() == 1 || positional.size() > 3) {
            usage();
        }

        final ObjectMapper mapper = new ObjectMapper();
        String command = null;
        if (positional.size() >= 2) {
            ObjectNode data = mapper.createObjectNode();
            data.put("command", positional.get(1));
            JsonNode parameter = mapper.readTree(positional.size() == 3 ? positional.get(2) : "{}");
            // an empty <parameter-json> ('') sends the command without "parameter"
            if (!parameter.isMissingNode()) {
                data.set("parameter", parameter);
            }
            ObjectNode msg = mapper.createObjectNode();
            msg.put("message_type", COMMAND_MESSAGE);
            msg.put("module_id", positional.get(0));
            msg.put("task_id", taskId);
            msg.set("data", data);
            command = (null == agentId ? DEFAULT_TOPIC : "[" + agentId + "]") + mapper.writeValueAsString(msg);
        }

        boolean replied = false;
        final ZContext context = new ZContext();
        try {
            ZMQ.Socket pub = context.createSocket(ZMQ.PUB);
            pub.setLinger(0);
            pub.bind("tcp://" + HOST + ":" + recvPort);
            ZMQ.Socket sub = context.createSocket(ZMQ.SUB);
            sub.setLinger(0);
            sub.subscribe(ZMQ.SUBSCRIPTION_ALL);
            sub.setReceiveTimeOut(100);
            sub.bind("tcp://" + HOST + ":" + sendPort);
            System.err.println("listening: PUB " + HOST + ":" + recvPort + ", SUB " + HOST + ":" + sendPort);
            if (null != command) {
                System.err.println("command: " + command);
            }

            final long deadline = System.currentTimeMillis() + seconds * 1000L;
            long nextSend = 0;
            while (System.currentTimeMillis() < deadline && !(untilReply && replied)) {
                if (null != command && !replied && System.currentTimeMillis() >= nextSend) {
                    pub.send(command);
                    nextSend = System.currentTimeMillis() + RESEND_INTERVAL;
                }
                String received = sub.recvStr();
                if (null == received) {
                    continue;
                }
                System.out.println(received);
                if (null != command && !replied && received.startsWith(TASK_TOPIC)) {
                    try {
                        JsonNode replyTaskId = mapper.readTree(received.substring(TASK_TOPIC.length())).get("task_id");
                        replied = null != replyTaskId && taskId.equals(replyTaskId.asText());
                    } catch (Exception e) {
                        // not JSON: printed above, not a reply
                    }
                }
            }
        } finally {
            // closed on a daemon thread for at most 2 s: ZContext.close can wait forever on a
            // connection the agent is still setting up, and System.exit below ends the rest
            Thread closer = new Thread(new Runnable() {
                @Override
                public void run() {
                    context.close();
                }
            });
            closer.setDaemon(true);
            closer.start();
            closer.join(2000);
        }
        System.exit(null == command || replied ? 0 : 1);
    }

    /**
     * Loads the agent jar into the JVM with the given pid through the Attach API; the options reach
     * AgentLauncher.agentmain as its feature string.
     */
    private static void attach(String pid, String agentJar, String options) throws Exception {
        VirtualMachine vm = VirtualMachine.attach(pid);
        try {
            vm.loadAgent(agentJar, options);
        } finally {
            vm.detach();
        }
        System.out.println("attached " + agentJar + " to " + pid + " with '" + options + "'");
    }

    private static void usage() {
        System.err.println("usage: java -jar lrasp-controller.jar [--recv port] [--send port] [--agent-id id]"
                + " [--task-id id] [--seconds n] [--until-reply] [<module_id> <command> [<parameter-json>]]");
        System.err.println("       java -jar lrasp-controller.jar attach <pid> <path-to-lrasp-agent.jar> [<k=v;...>]");
        System.exit(2);
    }
}
