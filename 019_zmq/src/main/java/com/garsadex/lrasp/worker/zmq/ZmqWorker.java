/*
 * Runs a ZeroMQ transport worker that connects a SUB socket for incoming messages and a PUB socket
 * for outgoing ones to a configured remote host. init reads ports, buffer sizes and the watchdog
 * interval from ConfigInfo and builds the two ZmqChannel objects. start sets the shared runnable
 * flag and launches a daemon watchdog thread, which starts one receiving and one sending thread
 * and restarts either when it dies. The receiver passes each message to every registered read
 * callback, and the sender drains sendMessageQueue, the same queue given to the ZmqNotifier from
 * getNotifier. shutdown clears runnable and wakes the threads, and destroy then waits for the
 * watchdog and closes the ZContext.
 */
package com.garsadex.lrasp.worker.zmq;

import com.fasterxml.jackson.databind.JsonNode;
import com.garsadex.lrasp.api.ApplicationModel;
import com.garsadex.lrasp.api.Resource;
import com.garsadex.lrasp.api.resource.ConfigInfo;
import com.garsadex.lrasp.worker.api.Message;
import com.garsadex.lrasp.worker.api.Worker;
import com.garsadex.lrasp.worker.api.annotion.WorkerInfo;
import com.garsadex.lrasp.worker.api.channel.GlobalCallback;
import com.garsadex.lrasp.worker.api.channel.ReadChannelCallback;
import com.garsadex.lrasp.worker.api.notifier.Notifier;
import com.garsadex.lrasp.worker.api.util.JsonUtils;
import com.garsadex.lrasp.worker.zmq.channel.ZmqChannel;
import com.garsadex.lrasp.worker.zmq.notifier.ZmqNotifier;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;
import org.zeromq.ZMQException;

import zmq.util.Z85;

@WorkerInfo(id = "zmq")
public class ZmqWorker implements Worker {
    /**
     * Configuration keys read by init and prepareRecvSocket; the recv and send keys hold port
     * numbers, not full addresses.
     */
    private final String RECV_ADDRESS_KEY = "zmq.recv";
    private final String SEND_ADDRESS_KEY = "zmq.send";
    private final String RECV_BUFFER_SIZE_KEY = "zmq.recv_buffer_size";
    private final String SEND_BUFFER_SIZE_KEY = "zmq.send_buffer_size";
    private final String PRIVATE_KEY_KEY = "zmq.private_key";
    private final String WATCHDOG_INTERVAL_KEY = "zmq.watchdog_interval";
    private final String REMOTE_IP_KEY = "zmq.remote_ip";
    /**
     * Socket cap applied to every context built by prepareContext, including contexts rebuilt
     * after a close.
     */
    private static final int maxSockets = 12;
    /**
     * Built when the instance is constructed, and replaced by prepareSocket if it has since been
     * closed; volatile so the worker threads see the replacement.
     */
    private volatile ZContext context = prepareContext();
    private final int recvType = ZMQ.SUB;
    private final int sendType = ZMQ.PUB;
    private int recvPort;
    private int sendPort;
    private String remoteIp;
    private ZmqChannel recvChannel;
    private ZmqChannel sendChannel;
    /**
     * Static, so it is shared by every instance; all three thread loops poll it, and clearing it
     * is how shutdown stops them.
     */
    public static volatile boolean runnable = false;
    private Notifier notifier;
    private Thread watchdogThread;
    /**
     * Used as both queue and monitor: the send thread waits on it while it is empty, so anything
     * that adds to it must notify on this same object or the sender keeps sleeping.
     */
    private final LinkedList<Message<?>> sendMessageQueue = new LinkedList<>();
    /**
     * Synchronized TreeMaps keyed by name, so callbacks are visited in key order; the read map is
     * iterated by the receive thread and the global map by the watchdog.
     */
    private final Map<String, ReadChannelCallback<JsonNode>> readCallbackMap =
            Collections.synchronizedMap(new TreeMap<>());
    private final Map<String, GlobalCallback> globalCallbackMap =
            Collections.synchronizedMap(new TreeMap<>());
    /**
     * Passed unchanged to ZmqNotifier.
     */
    private final int cacheSize = 1000;
    private int recvBufferSize;
    private int sendBufferSize;
    private final int sendTimeout = 5;// 拒绝执行写操作，超时退出。
    private static int watchDogInterval = 60000;// 核心线程监控和全局回调相关线程的间隔时间，单位毫秒
    @Resource
    private ConfigInfo configInfo;

    public static final Logger logger = LoggerFactory.getLogger(ZmqWorker.class);

    /**
     * Linger 0 makes closing the context drop unsent messages instead of blocking on them.
     */
    private synchronized ZContext prepareContext() {
        ZContext context = new ZContext();
        context.setLinger(0);
        context.getContext().setMaxSockets(maxSockets);
        return context;
    }

    /**
     * Returns null when the worker is not running or socket creation throws, and callers treat
     * null as a failed start for that thread.
     */
    private synchronized ZMQ.Socket prepareSocket(int type) {
        ZMQ.Socket socket = null;
        try {
            if (runnable) {
                if (context.isClosed()) {
                    context = prepareContext();
                }
                socket = context.createSocket(type);
            }
        } catch (Exception ctxE) {
            logger.warn("error when creating socket.", ctxE);
        }
        return socket;
    }

    /**
     * Builds the SUB socket with a one-second receive timeout, so a blocked read returns at least
     * once a second and the loop can notice runnable going false.
     */
    public synchronized ZMQ.Socket prepareRecvSocket(String agentId) {
        ZMQ.Socket recvSocket = prepareSocket(recvType);
        if (null == recvSocket) {
            return null;
        }
        recvSocket.setLinger(0);
        recvSocket.setRcvHWM(recvBufferSize);
        // This fixed bracketed prefix is always subscribed; the agent-id prefix is added below
        // only when one is known.
        recvSocket.subscribe("[" + "00000000" + "]");
        recvSocket.setReceiveTimeOut(1000);

        String privateKey = configInfo.getValueWithDefault(PRIVATE_KEY_KEY, null);
        // The CURVE server key is set only for a 40-character value that Z85.decode accepts;
        // otherwise the socket stays unencrypted.
        if (null != privateKey && privateKey.length() == 40) {
            byte[] secretKey = Z85.decode(privateKey);
            if (null != secretKey) {
                // Each decoded byte is XORed with a fixed byte before use as the secret key, so
                // the configured value is not the raw key.
                for (int i = 0; i < secretKey.length; i++) {
                    secretKey[i] = (byte) (secretKey[i] ^ 0xCD);
                }
                recvSocket.setCurveServer(true);
                recvSocket.setCurveSecretKey(secretKey);
            }
        }

        // 如果agentId不为空，有可能是之前的已经存在的agentId，增加以这个agentId进行订阅
        if (null != agentId) {
            recvSocket.subscribe("[" + agentId + "]");
        }
        return recvSocket;
    }

    /**
     * Builds the PUB socket; as with the receive socket, null means the worker is not running or
     * creation failed.
     */
    public synchronized ZMQ.Socket prepareSendSocket() {
        ZMQ.Socket sendSocket = prepareSocket(sendType);
        if (null == sendSocket) {
            return null;
        }
        sendSocket.setSendTimeOut(sendTimeout);
        sendSocket.setLinger(0);
        sendSocket.setSndHWM(sendBufferSize);
        return sendSocket;
    }

    /**
     * Must run before start and getNotifier, because both use the channels built here.
     */
    public void init() {
        recvPort = configInfo.getIntValueWithDefault(RECV_ADDRESS_KEY, 7592);
        sendPort = configInfo.getIntValueWithDefault(SEND_ADDRESS_KEY, 7591);
        // Buffer sizes have floors: a configured receive size of 5 becomes 10 and a send size of
        // 50 becomes 100.
        recvBufferSize = configInfo.getIntValueWithDefault(RECV_BUFFER_SIZE_KEY, 10);
        if (recvBufferSize < 10) {
            recvBufferSize = 10;
        }
        sendBufferSize = configInfo.getIntValueWithDefault(SEND_BUFFER_SIZE_KEY, 1000);
        if (sendBufferSize < 100) {
            sendBufferSize = 100;
        }
        // Clamped to 1000–600000 ms: 500 becomes 1000 and 900000 becomes 600000, with 10000 when
        // the key is absent.
        watchDogInterval = configInfo.getIntValueWithDefault(WATCHDOG_INTERVAL_KEY, 10000);
        if (watchDogInterval < 1000) {
            watchDogInterval = 1000;
        } else if (watchDogInterval > 600000) {
            watchDogInterval = 600000;
        }
        remoteIp = configInfo.getValueWithDefault(REMOTE_IP_KEY, "127.0.0.1");
        String address = "tcp://";
        address += remoteIp + ":";
        recvChannel = new ZmqChannel(address + recvPort);
        sendChannel = new ZmqChannel(address + sendPort);
        JsonUtils.init();
        logger.info("zmq worker init.");
    }

    /**
     * Sets runnable first, because prepareSocket returns null and the thread loops exit at once
     * while it is false.
     */
    public void start() {
        runnable = true;
        run();
    }

    /**
     * Clears runnable before notifyAll, so the woken sender sees false and returns instead of
     * waiting again; queued messages are discarded.
     */
    public void shutdown() {
        runnable = false;
        synchronized (sendMessageQueue) {
            sendMessageQueue.notifyAll();
            sendMessageQueue.clear();
        }
        if (null != recvChannel) {
            recvChannel.close();
        }
        if (null != sendChannel) {
            sendChannel.close();
        }
        if (null != watchdogThread) {
            // Wakes the watchdog from its sleep so it can see runnable is false and leave its
            // loop.
            watchdogThread.interrupt();
        }
    }

    /**
     * Meant to follow shutdown: if runnable were still true, the join below would wait on a
     * watchdog that keeps looping.
     */
    public void destroy() {
        JsonUtils.clean();
        if (null != watchdogThread) {
            try {
                watchdogThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Closed after the join, because the watchdog in turn joins the worker threads, whose
        // finally blocks destroy sockets on this context.
        destroyContext();
    }

    private synchronized void destroyContext() {
        logger.info("destroy context.");
        try {
            if (!context.isClosed()) {
                context.close();
            }
        } catch (Exception e) {
            logger.warn("error when closing context.", e);
        }
    }

    /**
     * Synchronized on the worker, like the other socket helpers, so reading a channel's socket
     * does not interleave with creating or destroying one.
     */
    private synchronized ZMQ.Socket getChannelSocket(ZmqChannel channel) {
        return channel.getSocket();
    }

    /**
     * Does nothing once the context is closed; a failure to destroy is logged and rethrown as a
     * RuntimeException.
     */
    private synchronized void destroySocket(ZmqChannel channel) {
        if (!context.isClosed()) {
            try {
                ZMQ.Socket socket = getChannelSocket(channel);
                if (null != socket) {
                    context.destroySocket(socket);
                }
            } catch (Exception e) {
                logger.warn("error when destroy socket.", e);
                throw new RuntimeException("error when destroy socket.", e);
            }
        }
    }

    /**
     * Created on first call and then reused, so it shares the queue and callback maps the worker
     * threads use.
     */
    public Notifier getNotifier() {
        if (null == notifier) {
            notifier =
                    new ZmqNotifier(recvChannel, sendChannel, sendMessageQueue, cacheSize,
                            readCallbackMap, globalCallbackMap);
        }
        return notifier;
    }

    private void run() {
        // Building WatchDogRunnable already starts the receive and send threads, on the caller's
        // thread, before the watchdog thread starts.
        watchdogThread = new Thread(new WatchDogRunnable(globalCallbackMap), "lrasp-zmqWatchDog");
        watchdogThread.setDaemon(true);
        watchdogThread.start();
    }

    /**
     * The watchdog reuses a single instance for every restarted receive thread, so agentId set
     * once stays in effect for later sockets.
     */
    class RecvRunnable implements Runnable {
        private final ZmqChannel channel;
        private final Map<String, ReadChannelCallback<JsonNode>> callbackMap;
        private boolean interrupted = false;
        private String agentId = null;

        public RecvRunnable(ZmqChannel channel,
                Map<String, ReadChannelCallback<JsonNode>> callbackMap) {
            this.channel = channel;
            this.callbackMap = callbackMap;
        }

        public void setAgentId(String agentId) {
            this.agentId = agentId;
        }

        @Override
        public void run() {
            logger.info("recv thread {} running", Thread.currentThread().getId());
            // Reset on each run because this object is reused after a thread dies.
            interrupted = false;
            try {
                // A failed socket setup sets interrupted, so the loop is skipped, the finally
                // destroys the socket and the watchdog retries on its next check.
                ZMQ.Socket recvSocket = prepareRecvSocket(agentId);
                if (null == recvSocket) {
                    logger.warn("init recv socket failed.");
                    interrupted = true;
                    channel.setSocket(null);
                } else {
                    channel.setSocket(recvSocket);
                    channel.connect();
                }
            } catch (Exception e) {
                logger.warn("error when creating socket.", e);
                interrupted = true;
            }
            try {
                while (runnable && !Thread.interrupted() && !interrupted) {
                    try {
                        Message<JsonNode> msg = channel.read();
                        // A null read ends this thread; the watchdog starts a new one on its next
                        // cycle while runnable is still true.
                        if (null == msg) {
                            return;
                        }
                        // A failing callback is logged and does not stop the others or the read
                        // loop.
                        for (ReadChannelCallback<JsonNode> callback : callbackMap.values()) {
                            try {
                                callback.onRead(msg);
                            } catch (Throwable e) {
                                logger.warn("exception when executing read callback.", e);
                            }
                        }
                    } catch (InterruptedException ite) {
                        interrupted = true;
                        logger.warn("interrupt exception when reading.", ite);
                        return;
                    } catch (ZMQException ze) {
                        // ETERM means the context was terminated, so the thread quits quietly; any
                        // other ZMQ error ends the loop after a warning.
                        if (ze.getErrorCode() == ZMQ.Error.ETERM.getCode()) {
                            logger.info("zmq already terminated.");
                            return;
                        }
                        logger.warn("exception when running.", ze);
                        break;
                    } catch (Exception e) {
                        if (runnable) {
                            logger.warn("exception when reading.", e);
                        } else {
                            break;
                        }
                    }
                }
            } finally {
                logger.info("close recv channel by default.");
                // Runs on every exit path, so each thread's socket is released before the watchdog
                // makes a replacement.
                destroySocket(channel);
            }
        }
    }

    /**
     * Like RecvRunnable, one instance is reused across sender restarts.
     */
    class SendRunnable implements Runnable {
        private final ZmqChannel channel;
        private final Queue<Message<?>> sendMessageQueue;
        private boolean interrupted = false;

        public SendRunnable(ZmqChannel channel, Queue<Message<?>> sendMessageQueue) {
            this.channel = channel;
            this.sendMessageQueue = sendMessageQueue;
        }

        @Override
        public void run() {
            logger.info("send thread {} running", Thread.currentThread().getId());
            interrupted = false;
            try {
                ZMQ.Socket sendSocket = prepareSendSocket();
                if (null == sendSocket) {
                    logger.warn("init send socket failed.");
                    channel.setSocket(null);
                    interrupted = true;
                } else {
                    channel.setSocket(sendSocket);
                    channel.connect();
                }
            } catch (Exception e) {
                logger.warn("error when creating socket.", e);
                interrupted = true;
            }
            try {
                while (runnable && !Thread.interrupted() && !interrupted) {
                    try {
                        // The queue lock is held during the write as well, so producers block
                        // until that message is handed to the socket or the 5 ms send timeout
                        // hits.
                        synchronized (sendMessageQueue) {
                            while (sendMessageQueue.isEmpty() && runnable) {
                                sendMessageQueue.wait();
                            }
                            // Reached after shutdown's notifyAll: runnable is false, so the thread
                            // returns without polling.
                            if (!runnable) {
                                return;
                            }
                            Message<?> msg = sendMessageQueue.poll();
                            if (null != msg) {
                                channel.write(msg);
                            }
                        }
                    } catch (InterruptedException ite) {
                        interrupted = true;
                        logger.warn("interrupt exception when writing.", ite);
                        return;
                    } catch (ZMQException ze) {
                        if (ze.getErrorCode() == ZMQ.Error.ETERM.getCode()) {
                            logger.info("zmq already terminated.");
                            return;
                        }
                        logger.warn("exception when running.", ze);
                        break;
                    } catch (Exception e) {
                        if (runnable) {
                            logger.warn("exception when writing.", e);
                        } else {
                            break;
                        }
                    }
                }
            } finally {
                logger.info("close send channel by default.");
                destroySocket(channel);
            }
        }
    }

    /**
     * Starts the two worker threads, restarts dead ones, runs global callbacks and waits for the
     * agent id, all on its own thread.
     */
    class WatchDogRunnable implements Runnable {
        private Thread recvThread;
        private Thread sendThread;
        private final RecvRunnable recvRunnable;
        private final SendRunnable sendRunnable;
        private final Map<String, GlobalCallback> globalCallbackMap;
        private boolean hasAgentId = false; // 只有OK一次就不会再执行了，没有从OK——>fail的分支，所以不需要任何线程安全机制保证。
        private String agentId;

        /**
         * Creates the receive and send runnables over the worker's channels and queue, then starts
         * both threads right away.
         */
        public WatchDogRunnable(Map<String, GlobalCallback> globalCallbackMap) {
            this.recvRunnable = new RecvRunnable(recvChannel, readCallbackMap);
            this.sendRunnable = new SendRunnable(sendChannel, sendMessageQueue);
            this.globalCallbackMap = globalCallbackMap;
            checkThreads();
        }

        /**
         * The first call always creates both threads; later calls replace a thread only if it has
         * ended while runnable is still true.
         */
        private void checkThreads() {
            if (null != recvThread) {
                if (!recvThread.isAlive() && runnable) {
                    logger.info("{} recv thread {} died, restarting.",
                            Thread.currentThread().getId(), recvThread.getId());
                    recvThread = new Thread(recvRunnable, "lrasp-zmqReceiver");
                    recvThread.setDaemon(true);
                    recvThread.start();
                }
            } else {
                recvThread = new Thread(recvRunnable, "lrasp-zmqReceiver");
                recvThread.setDaemon(true);
                recvThread.start();
            }
            if (null != sendThread) {
                if (!sendThread.isAlive() && runnable) {
                    logger.info("{} send thread {} died, restarting.",
                            Thread.currentThread().getId(), sendThread.getId());
                    sendThread = new Thread(sendRunnable, "lrasp-zmqSender");
                    sendThread.setDaemon(true);
                    sendThread.start();
                }
            } else {
                sendThread = new Thread(sendRunnable, "lrasp-zmqSender");
                sendThread.setDaemon(true);
                sendThread.start();
            }
        }

        @Override
        public void run() {
            // Each pass checks threads, runs every global callback in key order and, until an
            // agent id exists, polls for it.
            while (runnable) {
                try {
                    checkThreads();
                    for (Map.Entry<String, GlobalCallback> callbackEntry : globalCallbackMap.entrySet()) {
                        String name = callbackEntry.getKey();
                        GlobalCallback callback = callbackEntry.getValue();
                        try {
                            // A throwing global callback is logged by name and the rest still run
                            // in this pass.
                            callback.run();
                        } catch (Exception e) {
                            logger.warn("error when executing global callback. name={}", name, e);
                        }
                    }
                    // 等待agent-id设置好
                    if (!hasAgentId) {
                        // Polled once a second until non-null; after that the check is never
                        // repeated.
                        agentId = ApplicationModel.getAgentId();
                        if (null != agentId) {
                            hasAgentId = true;
                            // The live socket subscribes on its own reading thread, and
                            // setAgentId() makes sockets built by later restarts subscribe as well.
                            recvChannel.subscribe("[" + agentId + "]");
                            recvRunnable.setAgentId(agentId);
                        }
                    }
                } catch (Exception e) {
                    logger.warn("error in watch dog.", e);
                }
                // Sleeps 1 s while no agent id is known, then the configured interval; an
                // interrupt only cuts the sleep short and the loop re-checks runnable.
                if (runnable) {
                    try {
                        if (!hasAgentId) {
                            Thread.sleep(1000l);
                            continue;
                        }
                        Thread.sleep(watchDogInterval);
                    } catch (InterruptedException e) {
                        logger.warn("watch dog interrupted.");
                    }
                }
            }
            // Waits up to 1.5 s for each worker thread so their finally blocks can release sockets
            // before destroy closes the context.
            try {
                recvThread.join(1500l);
            } catch (InterruptedException e) {
            }
            try {
                sendThread.join(1500l);
            } catch (InterruptedException e) {
            }
        }

    }
}
